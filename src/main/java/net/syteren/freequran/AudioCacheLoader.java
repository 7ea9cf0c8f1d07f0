package net.syteren.freequran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files into a new map and broadcasts it with LOADED,
 * or ERROR when the file can't be read. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("net.example.freequran.extra.FILENAME", file);
		final AudioCacheMap cache = new AudioCacheMap();
		try {
			if(getFileStreamPath(file).exists()) {
				try(DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
					cache.read(in);
				}
			}
			result.setAction("net.example.freequran.AudioCacheLoader.broadcast.LOADED");
			result.putExtra("net.example.freequran.extra.AUDIO_CACHE", cache);
		}
		catch(IOException | IllegalArgumentException e) {
			result.setAction("net.example.freequran.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
