package net.syteren.freequran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then marks its item as not cached and READY and
 * broadcasts DELETED; a file that could not be deleted gives an error broadcast instead.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteRequest request;
	public FileDeleteTask(DeleteRequest request) {
		this.request = request;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if(deleted) {
			request.service.setItemFlag(request.from, false);
			request.service.setStatus(request.from, CacheStatus.READY);
			request.service.broadcastDeleted(request.from, request.path);
		}
		else {
			request.service.broadcastErrorMessage(request.path, "The file could not be deleted");
		}
	}
}
