/*
 * Hears each status change that a cache map records for a URI.
 */
package net.syteren.freequran;

public interface CacheEventListener {
	void onStatusChanged(String uri, CacheStatus status);
}
