package net.syteren.freequran;

/**
 * The listener of a map that the loader brought back: it reports to the receiver's service.
 */
public class LoaderCacheListener extends ServiceCacheListener {
	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
