/*
 * Robolectric tests drive the audio cache service through commands, direct calls and faked
 * broadcasts, then check the result lines recorded in example.lines and the items the service
 * holds. Each test works on its own example, started before the test runs. After any call that
 * starts loading or saving, the test calls settle before it asserts anything.
 */
package net.syteren.freequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
	/**
	 * JUnit builds a new test instance for each test method, so no test sees another test's lines
	 * or items.
	 */
	final AudioCacheServiceExample example = new AudioCacheServiceExample();

	@Before
	public void start() {
		example.start();
	}

	/**
	 * Sends a loader or saver result broadcast that carries a file name and a newly built
	 * AudioCacheMap, then settles so the checks see how the service reacted.
	 */
	private void send(String action, String file) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.example.freequran.extra.FILENAME", file);
		intent.putExtra("net.example.freequran.extra.AUDIO_CACHE", new AudioCacheMap());
		example.application.sendBroadcast(intent);
		example.settle();
	}

	@Test
	public void aFileNotWrittenYetLoadsEmptyUnderTheDefaultName() {
		example.service.setPath("http://host/a.mp3", "/a.mp3");
		example.command("LOAD_CACHE");
		// A LOAD_CACHE with no name reports the default file, and a file that does not exist yet
		// loads as an empty map instead of giving an error.
		assertEquals(List.of("LOADED FILENAME=net.example.freequran_cache.dat"), example.lines);
		assertFalse(example.service.hasItem("http://host/a.mp3"));
	}

	@Test
	public void aSavedFileLoadsTheSameItems() {
		example.service.setPath("http://host/a.mp3", "/a.mp3");
		example.service.setItemFlag("http://host/a.mp3", true);
		example.command("SAVE_CACHE=a.dat");
		// Clearing the flag after the save shows that the flag checked below comes back from the
		// file, not from memory.
		example.service.setItemFlag("http://host/a.mp3", false);
		example.command("LOAD_CACHE=a.dat");
		assertEquals(List.of("SAVED FILENAME=a.dat", "LOADED FILENAME=a.dat"), example.lines);
		assertTrue(example.service.isCached("http://host/a.mp3"));
		assertEquals("/a.mp3", example.service.getItem("http://host/a.mp3").path);
	}

	@Test
	public void aSwitchSavesTheLoadedFileThenLoadsTheNewOne() {
		final AudioCacheService service = ((ServiceBinder)example.service.onBind(new Intent())).getService();
		// A switch saves the file that is loaded now before it loads the next one, so the entry
		// for a.dat survives in the file while b.dat is empty.
		service.switchCache("a.dat");
		example.settle();
		service.setPath("http://host/a.mp3", "/a.mp3");
		service.switchCache("b.dat");
		example.settle();
		assertEquals(List.of("LOADED FILENAME=a.dat", "SAVED FILENAME=a.dat", "LOADED FILENAME=b.dat"), example.lines);
		assertFalse(service.hasItem("http://host/a.mp3"));
		service.switchCache("a.dat");
		example.settle();
		assertEquals("/a.mp3", service.getFilePath("http://host/a.mp3"));
	}

	@Test
	public void aSaveThatFailsOrIsCancelledStillGoesOnToThePendingLoad() {
		example.command("LOAD_CACHE=a.dat");
		// A directory at a.dat's path makes the save fail, and the expected lines show that the
		// load of b.dat still follows the error.
		example.application.getFileStreamPath("a.dat").mkdirs();
		example.service.switchCache("b.dat");
		example.settle();
		assertEquals(List.of("LOADED FILENAME=a.dat", "ERROR FILE=", "LOADED FILENAME=b.dat"), example.lines);

		example.service.switchCache("c.dat");
		send("net.example.freequran.AudioCacheSaver.broadcast.CANCELLED", "b.dat");
		// The subList skips the three lines from the first switch.
		assertEquals(List.of("CANCELLED FILENAME=b.dat", "LOADED FILENAME=c.dat"), example.lines.subList(3, 5));
	}

	@Test
	public void aLoadedMapForAnotherFileIsDropped() {
		example.command("LOAD_CACHE=a.dat");
		example.service.setPath("http://host/a.mp3", "/a.mp3");
		// A result for a file that is not the current one adds no line and leaves the current
		// items in place.
		send("net.example.freequran.AudioCacheLoader.broadcast.LOADED", "other.dat");
		assertEquals(List.of("LOADED FILENAME=a.dat"), example.lines);
		assertTrue(example.service.hasItem("http://host/a.mp3"));
	}

	@Test
	public void anUnreadableFileGivesAnErrorAndKeepsTheMap() throws Exception {
		try(FileOutputStream out = example.application.openFileOutput("bad.dat", 0)) {
			// The loader cannot parse these bytes, so it reports an error and the item set before
			// the load is kept.
			out.write(new byte[] {0, 0, 0, 1, 0});
		}
		example.service.setPath("http://host/a.mp3", "/a.mp3");
		example.command("LOAD_CACHE=bad.dat");
		assertEquals(List.of("ERROR FILE="), example.lines);
		assertTrue(example.service.hasItem("http://host/a.mp3"));
	}
}
