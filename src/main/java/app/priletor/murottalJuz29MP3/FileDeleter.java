/*
 * Deletes every given path on a worker thread, not stopping at the first failure, then reports on
 * the main thread whether all succeeded.
 */
package app.priletor.murottalJuz29MP3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				// A missing file counts as a failure too, since File.delete returns false for it;
				// the loop still tries the rest.
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// With no callback the result is simply dropped.
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
