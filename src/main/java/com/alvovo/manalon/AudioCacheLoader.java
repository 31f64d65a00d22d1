package com.alvovo.manalon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file from the app's private storage on a worker thread, registers the map
 * with AudioCacheService under the file's name and broadcasts the outcome locally. The
 * MERGE_AND_DELETE flag is only echoed; AudioCacheService decides what to do with the map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.alvovo.manalon.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.alvovo.manalon.extra.MERGE_AND_DELETE";

	private static final String BROADCAST_PREFIX = "com.alvovo.manalon.AudioCacheLoader.broadcast.";
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

	/**
	 * Set on the main thread by onDestroy while onHandleIntent may still run on the worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	} // AudioCacheLoader

	/**
	 * Reads the named private file into a new map with no listeners.
	 *
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException {
		InputStream in = new BufferedInputStream(context.openFileInput(fileName));
		try {
			return AudioCacheMap.read(in, null);
		} finally {
			in.close();
		}
	} // readFile

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		String result;
		try {
			AudioCacheMap map = readFile(this, fileName);
			// A map read after the service was told to stop is dropped, not registered.
			if (cancelled) {
				result = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.registerCacheMap(fileName, map);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	} // onHandleIntent

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
