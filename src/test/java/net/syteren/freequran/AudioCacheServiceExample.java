/*
 * The start: plays Android's part for AudioCacheService under Robolectric, which starts no
 * service by itself. It creates the service, gives it START and one intent per word of the
 * system property "commands" (ACTION or ACTION=value), runs each helper service that is started,
 * prints every broadcast of the service and destroys it at the end.
 *
 *   mvn -q test -Dtest=AudioCacheServiceExample -Dcommands="LOAD_CACHE DOWNLOAD=http://127.0.0.1:8000/a.mp3"
 */
package net.syteren.freequran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
	final Application application = RuntimeEnvironment.getApplication();
	/**
	 * One instance of each service class, created on first use, as Android keeps them.
	 */
	final HashMap<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/**
	 * Every broadcast of the service as printed, in the order it arrived.
	 */
	final List<String> lines = new ArrayList<String>();
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	int startId;

	@Test
	public void run() {
		start();
		for(String command : System.getProperty("commands", "").trim().split("\\s+")) {
			if(command.length()>0)
				command(command);
		}
		stop();
	}

	void start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final IntentFilter filter = new IntentFilter();
		for(String action : new String[] {"ERROR", "SAVED", "CANCELLED", "LOADED", "DOWNLOADING",
				"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
			filter.addAction("net.example.freequran.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				final StringBuilder line = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
				final Bundle extras = intent.getExtras();
				for(String key : new TreeSet<String>(extras.keySet())) {
					line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
				}
				lines.add(line.toString());
				System.out.println(line);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		services.put(AudioCacheService.class, service);
		deliver(new Intent("net.example.freequran.AudioCache.action.START", null, application, AudioCacheService.class));
		settle();
	}

	/**
	 * Hands the service "net.example.freequran.AudioCache.action." + ACTION, with the value in
	 * FILENAME for LOAD_CACHE and SAVE_CACHE and in FROM_URI otherwise, then settles.
	 */
	void command(String command) {
		final String[] words = command.split("=", 2);
		final Intent intent = new Intent("net.example.freequran.AudioCache.action." + words[0], null, application, AudioCacheService.class);
		if(words.length > 1) {
			intent.putExtra(words[0].endsWith("_CACHE") ? "net.example.freequran.extra.FILENAME" : "net.example.freequran.extra.FROM_URI", words[1]);
		}
		deliver(intent);
		settle();
	}

	void stop() {
		controller.destroy();
		settle();
	}

	/**
	 * Gives a parcelled copy of the intent to the one instance of its service class.
	 */
	@SuppressWarnings("unchecked")
	void deliver(Intent intent) {
		try {
			final Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Service target = services.get(type);
			if(target == null) {
				target = Robolectric.buildService(type).create().get();
				services.put(type, target);
			}
			final Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			copy.setExtrasClassLoader(type.getClassLoader());
			target.onStartCommand(copy, 0, ++startId);
		}
		catch(ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hands each started intent to its service; returns whether there was any.
	 */
	boolean deliverStarted() {
		boolean started = false;
		for(Intent next; (next = shadowOf(application).getNextStartedService()) != null; started = true) {
			deliver(next);
		}
		return started;
	}

	/**
	 * Runs everything that was started until nothing new starts: helper work ends and its
	 * broadcasts arrive.
	 */
	void settle() {
		boolean started;
		do {
			started = deliverStarted();
			for(Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while(started);
	}
}
