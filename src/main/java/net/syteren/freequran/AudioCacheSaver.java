package net.syteren.freequran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that it is given to a file in the app's private files and broadcasts SAVED, or
 * ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String file = intent.getStringExtra("net.example.freequran.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("net.example.freequran.extra.AUDIO_CACHE");
		final Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("net.example.freequran.extra.FILENAME", file);
		try(DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
			cache.write(out);
			result.setAction("net.example.freequran.AudioCacheSaver.broadcast.SAVED");
		}
		catch(IOException | IllegalArgumentException e) {
			result.setAction("net.example.freequran.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(result);
	}
}
