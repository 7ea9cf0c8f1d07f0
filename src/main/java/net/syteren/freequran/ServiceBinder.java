package net.syteren.freequran;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {
	final AudioCacheService service;
	public ServiceBinder(AudioCacheService svc) {
		service = svc;
	}

	public AudioCacheService getService() {
		return service;
	}
}
