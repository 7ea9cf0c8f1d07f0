package net.syteren.freequran;

/**
 * One entry of the cache map, kept under its source URI.
 */
public class CacheItem {
	public String path = "";
	public int size;
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean cached;

	/**
	 * A new item with the defaults; also the answer for a URI that the map doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
