package net.syteren.freequran;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time to the path that it is given, broadcasting DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED. A CANCEL intent is noted as it arrives, while a download may be
 * running, and that download stops before its next read; a partial file is deleted.
 */
public class FileDownloader extends IntentService {
	/**
	 * URIs whose cancel has arrived; a download takes its URI out when it stops, and the CANCEL
	 * intent itself takes it out when its turn comes, so a late cancel leaves nothing behind.
	 */
	final Set<String> cancels = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "net.example.freequran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancels.add(intent.getStringExtra("net.example.freequran.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String from = intent.getStringExtra("net.example.freequran.extra.FROM_URI");
		if("net.example.freequran.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancels.remove(from);
			return;
		}
		final String to = intent.getStringExtra("net.example.freequran.extra.TO_PATH");
		final Intent downloading = broadcast("net.example.freequran.FileDownloader.broadcast.DOWNLOADING", from);
		downloading.putExtra("net.example.freequran.extra.TO_PATH", to);
		sendBroadcast(downloading);
		final File file = new File(to);
		Intent result;
		try {
			final URLConnection connection = (new URL(from)).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("net.example.freequran.extra.ACCEPT_HEADER"));
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.example.freequran.extra.UNACCEPTABLE_MIME_TYPES");
			if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type: " + type);
			}
			boolean cancelled = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for(int n; !(cancelled = cancels.remove(from)) && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			if(cancelled) {
				file.delete();
				result = broadcast("net.example.freequran.FileDownloader.broadcast.CANCELLED", from);
			}
			else {
				result = broadcast("net.example.freequran.FileDownloader.broadcast.DOWNLOADED", from);
				result.putExtra("net.example.freequran.extra.TO_PATH", to);
				result.putExtra("net.example.freequran.extra.AUTOPLAY", intent.getBooleanExtra("net.example.freequran.extra.AUTOPLAY", false));
			}
		}
		catch(IOException e) {
			file.delete();
			result = broadcast("net.example.freequran.FileDownloader.broadcast.ERROR", from);
			result.putExtra("net.example.freequran.extra.ERROR_MESSAGE", e.toString());
		}
		sendBroadcast(result);
	}

	private static Intent broadcast(String action, String from) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.example.freequran.extra.FROM_URI", from);
		return intent;
	}
}
