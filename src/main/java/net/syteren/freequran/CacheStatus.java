package net.syteren.freequran;

/**
 * Where an audio file stands in the cache.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
