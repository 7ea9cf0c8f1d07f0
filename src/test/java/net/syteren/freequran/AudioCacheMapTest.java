/*
 * Robolectric tests of AudioCacheMap on its own. They cover creation of items through setters,
 * neutral answers for unknown URIs, which calls notify the listener, distinct file names, and a
 * parcel round trip.
 */
package net.syteren.freequran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	/**
	 * JUnit builds a new test object for each method, so every test starts from an empty map.
	 */
	final AudioCacheMap cache = new AudioCacheMap();

	@Test
	public void settersCreateTheItemOfANewUri() {
		cache.setStatus("a", CacheStatus.QUEUED);
		cache.setPath("b", "/b");
		cache.setItemFlag("c", true);
		cache.setProgress("d", 5);
		cache.updateItem("e", 7, CacheStatus.READY);
		for(String uri : new String[] {"a", "b", "c", "d", "e"})
			assertTrue(uri, cache.hasItem(uri));
		assertEquals(CacheStatus.QUEUED, cache.getStatus("a"));
		assertEquals("/b", cache.getFilePath("b"));
		assertTrue(cache.isCached("c"));
		assertEquals(5, cache.getItem("d").progress);
		assertEquals(7, cache.getItem("e").size);
	}

	@Test
	public void gettersAnswerNeutrallyForAnUnknownUri() {
		cache.setPath("a", "/a");
		assertFalse(cache.isCached("x"));
		assertEquals("", cache.getFilePath("x"));
		assertEquals(CacheStatus.NONE, cache.getStatus("x"));
		// getItem on an unknown URI returns a default item, so its status reads NONE.
		assertEquals(CacheStatus.NONE, cache.getItem("x").status);
		assertFalse(cache.hasItem("x"));
		assertEquals("a", cache.getSourceUri("/a"));
		assertEquals("", cache.getSourceUri("/x"));
	}

	@Test
	public void theListenerHearsEachStatusChange() {
		final List<String> heard = new ArrayList<String>();
		cache.setListener((uri, status) -> heard.add(uri + " " + status));
		cache.setStatus("a", CacheStatus.DOWNLOADING);
		cache.updateItem("a", 3, CacheStatus.DOWNLOADED);
		cache.setPath("a", "/a");
		// Only setStatus and updateItem notify; setPath adds nothing, so two lines are heard.
		assertEquals(List.of("a DOWNLOADING", "a DOWNLOADED"), heard);
	}

	@Test
	public void urisThatEndAlikeGetDifferentFiles() {
		// The names become "http___one_1.mp3" and "http___two_1.mp3" because the host stays in the
		// name.
		assertNotEquals(cache.generatePath("http://one/1.mp3"), cache.generatePath("http://two/1.mp3"));
	}

	@Test
	public void aParcelKeepsEveryField() {
		cache.updateItem("a", 42, CacheStatus.DOWNLOADED);
		cache.setPath("a", "/a.mp3");
		cache.setProgress("a", 100);
		cache.setItemFlag("a", true);
		// Item "b" holds only a status, so the round trip also carries an item that otherwise has
		// its defaults.
		cache.setStatus("b", CacheStatus.ERROR);
		final Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		// Writing moves the parcel's position to the end; reading must start again from zero.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		final CacheItem item = copy.getItem("a");
		assertEquals("/a.mp3", item.path);
		assertEquals(42, item.size);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals(100, item.progress);
		assertTrue(item.cached);
		assertEquals(CacheStatus.ERROR, copy.getStatus("b"));
	}
}
