package net.syteren.freequran;

/**
 * The audio cache: items kept by source URI, with the file that holds each.
 */
public interface CacheStore {
	void updateItem(String from, int size, CacheStatus status);
	void setProgress(String from, int progressInPercents);
	boolean isCached(String uri);
	String getFilePath(String uri);
	String cacheDirectory();
	String getSourceUri(String path);
	String generatePath(String uri);
	boolean hasItem(String from);
	CacheItem getItem(String from);
	void setItemFlag(String from, boolean inCache);
	void setStatus(String from, CacheStatus status);
	void setPath(String from, String path);
	CacheStatus getStatus(String from);
	void setListener(CacheEventListener listener);
}
