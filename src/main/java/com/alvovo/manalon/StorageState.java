package com.alvovo.manalon;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be written.
 */
public final class StorageState {

	private StorageState() {
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	} // isAvailable
}
