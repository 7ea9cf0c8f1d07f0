/*
 * Runs downloads end to end against an HTTP server on a free loopback port. The server answers by
 * path: /missing.mp3 gets a 404 with no body and /page.mp3 gets an HTML content type. /slow.mp3
 * sends 100 bytes and then waits on a latch. Any other path gets the full 20000-byte body as
 * audio/mpeg. The tests check the order of broadcasts, the stored bytes, a second fetch only on
 * request, errors, cancel and delete.
 */
package net.syteren.freequran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {
	final AudioCacheServiceExample example = new AudioCacheServiceExample();
	final byte[] audio = new byte[20000];
	final CountDownLatch cancelled = new CountDownLatch(1);
	HttpServer server;
	/**
	 * Incremented on the server's threads and read on the test thread.
	 */
	volatile int requests;

	@Before
	public void start() throws Exception {
		// A varying byte pattern, so a wrong or shifted copy fails the compare; e.g. i=9 gives
		// 279, stored as 23.
		for(int i = 0; i < audio.length; i++)
			audio[i] = (byte)(i * 31);
		// Port 0 lets the system choose a free port; uri() reads the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			final String path = exchange.getRequestURI().getPath();
			if(path.equals("/missing.mp3")) {
				// A length of -1 means no body; HttpURLConnection then throws
				// FileNotFoundException naming the URL when the input stream is opened.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			final int head = path.equals("/slow.mp3") ? 100 : 0;
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(audio, 0, head);
				out.flush();
				// For /slow.mp3 the first 100 bytes are flushed, and the handler blocks so the
				// download stays in progress.
				if(head > 0)
					cancelled.await();
				out.write(audio, head, audio.length - head);
			}
			catch(InterruptedException e) {
			}
		});
		server.start();
		example.start();
	}

	@After
	public void stop() {
		// Releases a handler that is still blocked, so it can finish before the server stops.
		cancelled.countDown();
		server.stop(0);
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	public void aDownloadStoresTheServersBytes() throws Exception {
		example.command("DOWNLOAD=" + uri("a.mp3"));
		final String path = example.service.getFilePath(uri("a.mp3"));
		// The expected five broadcasts: QUEUED, DOWNLOADING status, the downloader's DOWNLOADING,
		// DOWNLOADED status, then DOWNLOADED.
		assertEquals(List.of("STATUS_CHANGE FILE=" + uri("a.mp3") + " STATUS=QUEUED",
				"STATUS_CHANGE FILE=" + uri("a.mp3") + " STATUS=DOWNLOADING",
				"DOWNLOADING FROM_URI=" + uri("a.mp3") + " TO_PATH=" + path,
				"STATUS_CHANGE FILE=" + uri("a.mp3") + " STATUS=DOWNLOADED",
				"DOWNLOADED AUTOPLAY=false FROM_URI=" + uri("a.mp3") + " TO_PATH=" + path), example.lines);
		// The stored file must hold exactly the 20000 bytes served.
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(example.service.isCached(uri("a.mp3")));
	}

	@Test
	public void aCachedFileIsOnlyFetchedAgainWithOverwrite() {
		example.command("DOWNLOAD=" + uri("a.mp3"));
		example.command("DOWNLOAD=" + uri("a.mp3"));
		// The second DOWNLOAD command is expected to make no request.
		assertEquals(1, requests);
		// The seventh broadcast is expected to report ALREADY_IN_CACHE for the URI.
		assertTrue(example.lines.get(6).startsWith("ALREADY_IN_CACHE AUTOPLAY=false FROM_URI=" + uri("a.mp3")));
		assertEquals(CacheStatus.READY, example.service.getStatus(uri("a.mp3")));
		// The call with both flags set is expected to start a new fetch, which the request count
		// and the AUTOPLAY=true result then show.
		assertTrue(example.service.downloadAudio(uri("a.mp3"), true, true));
		example.settle();
		assertEquals(2, requests);
		assertTrue(example.lines.get(example.lines.size() - 1).startsWith("DOWNLOADED AUTOPLAY=true"));
	}

	@Test
	public void anHtmlAnswerOrAnHttpErrorEndsInError() {
		example.command("DOWNLOAD=" + uri("page.mp3"));
		// The downloader compares only the media type before ';', but its message carries the
		// whole header, charset included.
		assertEquals("ERROR FILE=java.io.IOException: Unacceptable MIME type: text/html; charset=utf-8", example.lines.get(example.lines.size() - 1));
		assertEquals(CacheStatus.ERROR, example.service.getStatus(uri("page.mp3")));
		example.command("DOWNLOAD=" + uri("missing.mp3"));
		assertEquals("ERROR FILE=java.io.FileNotFoundException: " + uri("missing.mp3"), example.lines.get(example.lines.size() - 1));
		// A failed transfer deletes the target file.
		assertFalse(new File(example.service.getFilePath(uri("missing.mp3"))).exists());
	}

	@Test
	public void anEmptyUriStartsNothing() {
		assertFalse(example.service.downloadAudio("", false, false));
		// No service start may be queued for an empty URI.
		assertEquals(null, shadowOf(example.application).getNextStartedService());
	}

	@Test
	public void aCancelStopsTheRunningTransfer() throws Exception {
		final String uri = uri("slow.mp3");
		example.service.downloadAudio(uri, false, false);
		example.deliverStarted();
		// Waits up to 10 seconds, idling the main looper every 10 ms so broadcasts arrive, until
		// the status turns DOWNLOADING.
		for(long end = System.currentTimeMillis() + 10000; example.service.getStatus(uri) != CacheStatus.DOWNLOADING && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		example.service.cancelDownload(uri);
		// Hands CANCEL to FileDownloader's onStartCommand, which records the URI while the
		// transfer is blocked.
		example.deliverStarted();
		// Releasing the server lets the next read happen; the loop checks the cancel before it,
		// stops, and deletes the partial file.
		cancelled.countDown();
		example.settle();
		assertEquals(CacheStatus.CANCELLED, example.service.getStatus(uri));
		assertFalse(new File(example.service.getFilePath(uri)).exists());
		// A new download of the same URI must finish, so no cancel may be left behind.
		example.command("DOWNLOAD=" + uri);
		assertTrue(example.service.isCached(uri));
	}

	@Test
	public void aDeleteRemovesTheFile() {
		example.command("DOWNLOAD=" + uri("a.mp3"));
		final String path = example.service.getFilePath(uri("a.mp3"));
		example.command("DELETE=" + uri("a.mp3"));
		assertFalse(new File(path).exists());
		// The last broadcast must be DELETED, with the URI and the former path.
		assertEquals("DELETED FROM_URI=" + uri("a.mp3") + " TO_PATH=" + path, example.lines.get(example.lines.size() - 1));
		assertFalse(example.service.isCached(uri("a.mp3")));
		assertEquals(CacheStatus.READY, example.service.getStatus(uri("a.mp3")));
	}

	@Test
	public void aFileAlreadyGoneIsOnlyMarkedNotCached() {
		example.command("DOWNLOAD=" + uri("a.mp3"));
		new File(example.service.getFilePath(uri("a.mp3"))).delete();
		example.lines.clear();
		example.command("DELETE=" + uri("a.mp3"));
		// With the file already gone, only a READY status change is expected; there is neither a
		// DELETED broadcast nor an error.
		assertEquals(List.of("STATUS_CHANGE FILE=" + uri("a.mp3") + " STATUS=READY"), example.lines);
		assertFalse(example.service.isCached(uri("a.mp3")));
	}
}
