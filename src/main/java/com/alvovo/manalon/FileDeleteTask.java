package com.alvovo.manalon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and reports to its listener on the main thread whether
 * every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	/**
	 * Told the result once the files have been deleted.
	 */
	public interface Listener {
		void onComplete(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	} // FileDeleteTask

	/**
	 * A path whose file is already missing counts as deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	} // doInBackground

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	} // onPostExecute
}
