package com.alvovo.manalon;

import android.app.PendingIntent;

/**
 * What the audio cache offers to its clients: the cached state of each track (keyed by the
 * track's uri), and the downloading and deleting of cached copies.
 */
public interface AudioCacheManager {
	/**
	 * Told each time a track's status changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/** The path of the track's cached copy, or "" when it has none. */
	String getFilePath(String key);

	/** A copy of the track's entry, or CacheItem.empty() when it has none. */
	CacheItem getItem(String key);

	/** True when the cache holds an entry for the track. */
	boolean isSaved(String key);

	/** True when the track's cached copy is complete. */
	boolean isCached(String key);

	/** Downloads the track unless a cached copy exists. */
	boolean downloadFile(String url);

	/** Deletes the track's cached copy. */
	boolean deleteFile(String url);

	void setCached(String key, boolean cached);

	void setStatus(String key, CacheItem.Status status);

	/** Stores the track's playback progress in percent. */
	void updateProgress(String key, int percent);

	/**
	 * Downloads the track into the cache; with autoplay, on_download is sent once it is there.
	 */
	boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent on_download);
}
