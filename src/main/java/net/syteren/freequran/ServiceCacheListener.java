package net.syteren.freequran;

/**
 * Broadcasts each status change of the service's map and passes it on to the listener set
 * through the service.
 */
public class ServiceCacheListener implements CacheEventListener {
	final AudioCacheService service;
	public ServiceCacheListener(AudioCacheService svc) {
		service = svc;
	}

	@Override
	public void onStatusChanged(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
		if(service.listener != null)
			service.listener.onStatusChanged(uri, status);
	}
}
