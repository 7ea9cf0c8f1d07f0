/*
 * Tests AudioCacheService through the AudioCacheServiceExample harness, calling its start, command
 * and stop steps directly instead of its run test. They check the state after START, use by a
 * bound client on the current map, and a save on destroy that a new service can load again.
 */
package net.syteren.freequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	final AudioCacheServiceExample example = new AudioCacheServiceExample();

	/**
	 * Counts the registered receivers whose class is nested in AudioCacheService, ignoring the
	 * harness's own printing receiver.
	 */
	private int serviceReceivers() {
		int count = 0;
		for(ShadowApplication.Wrapper wrapper : shadowOf(example.application).getRegisteredReceivers()) {
			if(wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == AudioCacheService.class)
				count++;
		}
		return count;
	}

	@Test
	public void startCreatesAnEmptyCacheAndRegistersTheReceivers() {
		example.start();
		assertTrue(example.service.cache instanceof AudioCacheMap);
		assertFalse(example.service.hasItem("http://host/a.mp3"));
		// START is expected to leave exactly three of the service's receivers registered.
		assertEquals(3, serviceReceivers());
		// A further START is expected to return START_NOT_STICKY.
		assertEquals(Service.START_NOT_STICKY, example.service.onStartCommand(
				new Intent("net.example.freequran.AudioCache.action.START"), 0, 1));
	}

	@Test
	public void aBoundClientUsesTheCurrentMap() {
		example.start();
		// The binder hands back the very service object, not a copy.
		final AudioCacheService service = ((ServiceBinder)example.service.onBind(new Intent())).getService();
		assertSame(example.service, service);
		final List<String> heard = new ArrayList<String>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		final String uri = "http://host/sura/1.mp3";
		final String path = service.generatePath(uri);
		assertTrue(path.startsWith(service.cacheDirectory()));
		service.setPath(uri, path);
		service.updateItem(uri, 1200, CacheStatus.DOWNLOADED);
		service.setProgress(uri, 100);
		service.setItemFlag(uri, true);
		service.setStatus(uri, CacheStatus.READY);
		// Settling lets the queued broadcasts reach the harness receiver before the lines are
		// checked.
		example.settle();
		// Of the five calls, only updateItem and setStatus are expected to reach the client's
		// listener.
		assertEquals(List.of(uri + " DOWNLOADED", uri + " READY"), heard);
		// The harness prints the last part of the action, then each extra key's last part with its
		// value, with the keys sorted.
		assertTrue(example.lines.contains("STATUS_CHANGE FILE=" + uri + " STATUS=READY"));
		final CacheItem item = service.getItem(uri);
		assertEquals(1200, item.size);
		assertEquals(100, item.progress);
		assertTrue(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(uri, service.getSourceUri(path));
	}

	/**
	 * The map loaded from stop.dat is changed, and destroying the service is expected to save it
	 * there.
	 */
	@Test
	public void stopSavesTheLoadedFileAndLeavesNeutralAnswers() {
		example.start();
		example.command("LOAD_CACHE=stop.dat");
		example.service.setPath("http://host/a.mp3", "/sdcard/a.mp3");
		example.stop();
		// After destroy, none of the service's receivers are expected to remain registered.
		assertEquals(0, serviceReceivers());
		assertFalse(example.service.hasItem("http://host/a.mp3"));
		assertEquals("", example.service.getFilePath("http://host/a.mp3"));
		assertEquals(CacheStatus.NONE, example.service.getStatus("http://host/a.mp3"));
		assertEquals("", example.service.getItem("http://host/a.mp3").path);

		// A second harness in the same test sees the same app files, so loading stop.dat shows the
		// path saved at stop.
		final AudioCacheServiceExample again = new AudioCacheServiceExample();
		again.start();
		again.command("LOAD_CACHE=stop.dat");
		assertEquals("/sdcard/a.mp3", again.service.getFilePath("http://host/a.mp3"));
	}
}
