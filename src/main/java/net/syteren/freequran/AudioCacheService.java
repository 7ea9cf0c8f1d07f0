/*
 * Keeps an in-memory audio cache map and turns start commands and calls into work for three helper
 * services: a loader, a saver and a file downloader. The service never waits for that work; it
 * learns the outcome from their broadcasts, caught by three inner receivers that update the map
 * and send the service's own broadcasts. The flags and file names for loading, saving and pending
 * state tie these steps together. A cache switch saves the current file first and then loads the
 * pending one. This service also implements CacheStore by forwarding to the current map.
 */
package net.syteren.freequran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * True from the moment a load or save is started until its result broadcast arrives.
	 */
	boolean loading;
	boolean saving;
	/**
	 * Empty means no cache file has been loaded yet, so switchCache loads directly instead of
	 * saving first.
	 */
	String loadedFileName = "";
	String loadingFileName;
	String savingFileName;
	/**
	 * File to load once the running save finishes; empty when nothing is queued.
	 */
	String pendingFileName = "";
	CacheEventListener listener;
	/**
	 * Replaced by the map that the loader sends back, and set to null in onDestroy, so every
	 * forwarding method checks for null.
	 */
	CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	

	/**
	 * Mirrors the downloader's progress into the cache map for URIs the map already holds;
	 * broadcasts for any other URI are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService svc) {
			super();
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This check is a separate if rather than part of the else-if chain, but the action
			// strings differ, so at most one branch runs.
			if("net.example.freequran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
				if(uri != null && uri.length()>0) {
					if(service.cache.hasItem(uri)) {
						final String path = intent.getStringExtra("net.example.freequran.extra.TO_PATH");
						service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
						service.broadcastDownloading(uri, path);						
					}
				}
			}
			if("net.example.freequran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
				if(uri != null && uri.length()>0) {
					if(service.cache.hasItem(uri)) {
						final String path = intent.getStringExtra("net.example.freequran.extra.TO_PATH");
						// The item is marked as present in the cache before the status changes, so
						// a listener reacting to DOWNLOADED already sees it as cached.
						service.cache.setItemFlag(uri, true);
						service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra("net.example.freequran.extra.AUTOPLAY", false);
						service.broadcastDownloaded(uri, path, autoPlay);
					}
				}
			}
			else if("net.example.freequran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
				if(uri != null && uri.length()>0) {
					if(service.cache.hasItem(uri)) {
						service.cache.setStatus(uri, CacheStatus.CANCELLED);
					}
				}
			}
			else if("net.example.freequran.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
				if(uri != null && uri.length()>0) {
					if(service.cache.hasItem(uri)) {
						service.cache.setStatus(uri, CacheStatus.ERROR);
						final String errorMessage = intent.getStringExtra("net.example.freequran.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is passed on; without one a
						// generic error broadcast goes out.
						if(errorMessage !=null && errorMessage.length()>0)
							service.broadcastFileError(errorMessage);
						else
							service.broadcastError();
					}
				}
			}
		}
	}	

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService svc) {
			super();
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.example.freequran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				// Results for any file other than the one being loaded are stale and are dropped,
				// so a newer loadCache call wins.
				if(file != null && file.equals(service.loadingFileName)) {
					service.loadedFileName = file;
					// The whole map is swapped for the unparcelled one, so items held in memory
					// before the load are no longer visible through this service.
					service.cache = intent.getParcelableExtra("net.example.freequran.extra.AUDIO_CACHE");
					if(file.equals(service.pendingFileName)) {
						service.pendingFileName = "";
					}
					// The new map is a fresh object with no listener, so one is attached before
					// anyone is told the load finished.
					service.cache.setListener(new LoaderCacheListener(this));
					service.broadcastLoaded(file);
					service.loading = false;
					// The flags are cleared only after the LOADED broadcast is sent.
					service.loadingFileName = "";
				}
			}
			else if("net.example.freequran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				if(file != null && file.equals(service.loadingFileName)) {
					service.broadcastCancelled(file);
					service.loading = false;
					service.loadingFileName = "";
				}
			}
			else if("net.example.freequran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				if(file != null && file.equals(service.loadingFileName)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFileName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService svc) {
			super();
			service = svc;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("net.example.freequran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				// As with loading, only the file currently being saved counts.
				if(file != null && file.equals(service.savingFileName)) {
					service.broadcastSaved(file);
					service.saving = false;
					service.savingFileName = "";
					// Whatever the outcome, a finished save releases a queued switch: the pending
					// file is loaded now.
					if(service.pendingFileName != null && service.pendingFileName.length()>0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
			else if("net.example.freequran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				if(file != null && file.equals(service.savingFileName)) {
					service.broadcastCancelled(file);
					service.saving = false;
					service.savingFileName = "";
					// A cancelled save still unblocks the pending load; the old cache was not
					// written.
					if(service.pendingFileName != null && service.pendingFileName.length()>0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
			else if("net.example.freequran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
				if(file != null && file.equals(service.savingFileName)) {
					service.broadcastError();
					service.saving = false;
					service.savingFileName = "";
					// A failed save also goes on to the pending load, so the switch completes even
					// though the previous cache was not stored.
					if(service.pendingFileName != null && service.pendingFileName.length()>0) {
						service.loadCache(service.pendingFileName);
						service.pendingFileName = "";
					}
				}
			}
				
		}
	}	

	/**
	 * Does nothing when a save of the same file name is already in progress. The map goes to the
	 * saver service as a parcel in the intent, so that service writes a snapshot taken now.
	 */
	private void saveCache(String file) {
		if(file != null && file.length()>0 && cache != null) {
			if(!file.equals(savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("net.example.freequran.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("net.example.freequran.extra.FILENAME", file);
				// The flags are set before startService so that the saver's result broadcast can
				// be matched against savingFileName.
				saving = true;
				savingFileName = file;
				startService(intent);
			}
		}
	}
	
	
	/**
	 * Sends an empty FILE extra, so receivers can tell a general error from one tied to a file.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.ERROR");
        // CATEGORY_DEFAULT is added to every outgoing broadcast so it matches filters that declare
        // that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastFileError(String file) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String file) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	final void broadcastCancelled(String file) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FILENAME", file);
		sendBroadcast(intent);		
	}
	final void broadcastLoaded(String file) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FILENAME", file);
		sendBroadcast(intent);		
	}
	final void broadcastDownloading(String from, String to) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FROM_URI", from);
        intent.putExtra("net.example.freequran.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	/**
	 * The status is sent as its enum name, so a receiver can turn it back with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String from, CacheStatus status) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.STATUS", status.name());
        intent.putExtra("net.example.freequran.extra.FILE", from);
		sendBroadcast(intent);
	}
	final void broadcastDownloaded(String from, String to, boolean autoPlay) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FROM_URI", from);
        intent.putExtra("net.example.freequran.extra.TO_PATH", to);
        intent.putExtra("net.example.freequran.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String file, String errorMessage) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.example.freequran.extra.FILE", file);
		sendBroadcast(intent);
	}
	final void broadcastDeleted(String from, String path) {
		final Intent intent = new Intent();
        intent.setAction("net.example.freequran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.freequran.extra.FROM_URI", from);
        intent.putExtra("net.example.freequran.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	/**
	 * Starts the loader service for a file unless that same file is already loading. A call for a
	 * different file replaces loadingFileName, so the earlier load's result will later be ignored.
	 */
	final void loadCache(String file) {
		if(file != null && file.length()>0) {
			if(cache != null) {
				if(!file.equals(loadingFileName) ) {
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("net.example.freequran.extra.FILENAME", file);
					loading = true;
					loadingFileName = file;
					startService(intent);
					// Starting the pending file directly also settles the queued switch.
					if(file.equals(pendingFileName)) {
						pendingFileName = "";
					}
				}
			}
		}
	}
	
	// Saves the currently loaded cache first; the pending file is loaded once saving finishes.
	public final void switchCache(String file) {
		// Example: with a.dat loaded, switchCache("b.dat") sets pending to b.dat and saves a.dat.
		// When the SAVED, CANCELLED or ERROR broadcast for a.dat arrives, loadCache("b.dat") runs.
		// Calling switchCache("a.dat") instead only drops any pending switch.
		if(file == null || file.length()<1)
			return;
		if(loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(file);
		}
		else if(file.equals(loadedFileName)) {
			pendingFileName = "";
		}
		else {
			pendingFileName = file;
			saveCache(loadedFileName);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}
	@Override
	public boolean onUnbind(Intent i) {
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}
	
	@Override
	public void onCreate() {
		// EMPTY_CACHE is a shared placeholder and gets a fresh private map, so the listener set
		// below never lands on the shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));

		// Each receiver is registered only once, and the matching flags are reset when it is, so
		// no load or save appears to be running after a restart.
		if(downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.example.freequran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.example.freequran.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.example.freequran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.example.freequran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.example.freequran.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.example.freequran.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.example.freequran.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("net.example.freequran.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.example.freequran.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.example.freequran.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
		
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Tiramisu on, an export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // The save state is cleared here, so the saveCache call below cannot be skipped as a
        // duplicate of a save still marked as running.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save starts after the saver receiver is unregistered, so this service never
        // sees its result. It does nothing if no file was ever loaded.
        saveCache(loadedFileName);
		if(cache != null) {
			cache.setListener(null);
		}
		// From here on the forwarding methods return their defaults, such as false, empty strings
		// or CacheStatus.NONE.
		cache = null;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	final String action = intent.getAction();
        
        // START only creates or keeps the service running; every other action is handled in this
        // block.
        if(!action.equals("net.example.freequran.AudioCache.action.START")) {
        	if(action.equals("net.example.freequran.AudioCache.action.SAVE_CACHE")) {
        		String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
        		// A missing or empty file name falls back to the default cache file name;
        		// LOAD_CACHE below does the same.
        		if(file == null || file.length()==0)
        			file = "net.example.freequran_cache.dat";
        		saveCache(file);
        	}
        	else if(action.equals("net.example.freequran.AudioCache.action.LOAD_CACHE")) {
        		String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
        		if(file == null || file.length()==0)
        			file = "net.example.freequran_cache.dat";
        		loadCache(file);
	        }
        	else if(action.equals("net.example.freequran.AudioCache.action.SET_ITEM")) {
	        	
	        }
        	else if(action.equals("net.example.freequran.AudioCache.action.DOWNLOAD")) {
            	final String from = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
            	final boolean overwrite = intent.getBooleanExtra("net.example.freequran.extra.OVERWRITE", false);
            	final boolean autoPlay = intent.getBooleanExtra("net.example.freequran.extra.AUTOPLAY", false);
	            downloadAudio(from, overwrite, autoPlay);
	        }
	        else if(action.equals("net.example.freequran.AudioCache.action.DELETE")) {
	        	final String from = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
	        	deleteAudio(from);
	        }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return Service.START_NOT_STICKY;
    }
	
	/**
	 * Returns true if the file is already present or a download was handed to FileDownloader. It
	 * returns false for bad input, when the map is null, or when the network is down and the file
	 * is not usable from the cache.
	 */
	public final boolean downloadAudio(String from, boolean overwrite, boolean autoPlay) {
		if(cache != null && from != null && from.length()>0) {
				if(!overwrite && cache.isCached(from)) {
					final String path = cache.getFilePath(from);
					// A cached entry whose file is missing on disk falls through and is downloaded
					// again.
					if((new File(path)).exists()) {
						cache.setStatus(from, CacheStatus.READY);
						final Intent intent = new Intent();
				        intent.setAction("net.example.freequran.AudioCache.broadcast.ALREADY_IN_CACHE");
				        intent.addCategory(Intent.CATEGORY_DEFAULT);
				        intent.putExtra("net.example.freequran.extra.FROM_URI", from);
				        intent.putExtra("net.example.freequran.extra.TO_PATH", path);
				        intent.putExtra("net.example.freequran.extra.AUTOPLAY", autoPlay);
						sendBroadcast(intent);
						return true;
					}
				}
				if(NetworkUtils.isNetworkAvailable()) {
					cache.setStatus(from, CacheStatus.QUEUED);
					(new File(cache.cacheDirectory())).mkdirs();
					final String path = cache.generatePath(from);
					cache.setPath(from, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("net.example.freequran.extra.FROM_URI", from);
					intent.putExtra("net.example.freequran.extra.TO_PATH", cache.getFilePath(from));
					intent.putExtra("net.example.freequran.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("net.example.freequran.extra.AUTOPLAY", autoPlay);
					// The overwrite choice was already made above, so the downloader is always
					// told not to overwrite.
					intent.putExtra("net.example.freequran.extra.OVERWRITE", false);
					final ArrayList<String> forbidden = new ArrayList<String>();
					// HTML responses are rejected, so an error page is not saved as audio.
					forbidden.add("text/html");
					intent.putStringArrayListExtra("net.example.freequran.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
					startService(intent);
					return true;
				}
		}
		return false;
	}
	/**
	 * Only a download in the DOWNLOADING state is cancelled; a QUEUED one is left alone. The
	 * status becomes CANCELLED later, when the downloader's CANCELLED broadcast reaches
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from) {
		if(cache == null || from == null || from.length()<1)
			return;
		if(cache.getStatus(from) == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("net.example.freequran.FileDownloader.action.CANCEL", null, 
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.example.freequran.extra.FROM_URI", from);
			startService(intent);
		}
	}
	public final boolean deleteAudio(String from) {
		if(cache == null || from == null || from.length()<1)
			return false;
		if(cache.isCached(from)) {
			final String path = cache.getFilePath(from);
			if(path != null && path.length()>0 ) {
				if((new File(path)).exists()) {
					// When the file exists, deleting it and updating the map are handed to
					// FileDeleteTask, which gets this service and the URI through DeleteRequest.
					new FileDeleteTask(new DeleteRequest(this, from, path)).execute(path);
				}
				else {
					// When the file is already gone, the entry is only marked as not cached and
					// set back to READY, with no DELETED broadcast.
					cache.setItemFlag(from, false);
					cache.setStatus(from, CacheStatus.READY);
				}
			}
			// True means the URI was cached, even when its path was empty and nothing was done.
			return true;
		}
		return false;
	}
	
	/**
	 * This and the CacheStore methods below forward to the current map and return a neutral
	 * default when it is null after onDestroy.
	 */
	@Override
	public final void updateItem(String from, int size, CacheStatus status) {
		if(cache != null)
			cache.updateItem(from, size, status);
	}
	@Override
	public final void setProgress(String from, int progressInPercents) {
		if(cache != null)
			cache.setProgress(from, progressInPercents);
	}
	@Override
	public final boolean isCached(String uri) {
		return (cache != null ? cache.isCached(uri) : false);
	}
	@Override
	public final String getFilePath(String uri) {
		return  (cache != null ? cache.getFilePath(uri) : "");
	}
	@Override
	public final String cacheDirectory() {
		return  (cache != null ? cache.cacheDirectory() : "");
	}
	@Override
	public final String getSourceUri(String path) {
		return  (cache != null ? cache.getSourceUri(path) : "");
	}
	@Override
	public final String generatePath(String uri) {
		return  (cache != null ? cache.generatePath(uri) : "");
	}
	@Override
	public final boolean hasItem(String from) {
		return  (cache != null ? cache.hasItem(from) : false);
	}
	@Override
	public final CacheItem getItem(String from) {
		return  (cache != null ? cache.getItem(from) : CacheItem.empty());
	}
	@Override
	public final void setItemFlag(String from, boolean inCache) {
		if(cache != null)
			cache.setItemFlag(from, inCache);
	}
	@Override
	public final void setStatus(String from, CacheStatus status) {
		if(cache != null)
			cache.setStatus(from, status);
	}
	@Override
	public final void setPath(String from, String path) {
		if(cache != null)
			cache.setPath(from, path);
	}
	@Override
	public final CacheStatus getStatus(String from) {
		return (cache != null ? cache.getStatus(from) : CacheStatus.NONE);
	}

	/**
	 * The listener is kept in the service's field only and is not passed to the map, whose own
	 * listener is set in onCreate and after a load.
	 */
	@Override
	public final void setListener(CacheEventListener listener) {
		this.listener = listener;		
	}

}
