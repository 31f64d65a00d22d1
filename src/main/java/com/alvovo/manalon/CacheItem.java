package com.alvovo.manalon;

/**
 * One entry of an audio cache map: a track's uri (the key), the path of its cached copy, whether
 * that copy is complete, the track's download or playback status, and its playback progress.
 */
public class CacheItem {
	/**
	 * Download and playback states of a cached track. READY is the state of a track with nothing
	 * going on.
	 */
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	public String key;
	/** Path of the cached copy; "" when none has been chosen. */
	public String filename;
	public boolean cached;
	public Status status;
	/** Playback progress in percent. */
	public int progress;

	CacheItem(String key) {
		this.key = key;
		this.filename = "";
		this.cached = false;
		this.status = Status.READY;
		this.progress = 0;
	} // CacheItem

	CacheItem(CacheItem other) {
		this.key = other.key;
		this.filename = other.filename;
		this.cached = other.cached;
		this.status = other.status;
		this.progress = other.progress;
	} // CacheItem

	/**
	 * The shared item returned for a key that has no entry: no file, not cached, READY.
	 */
	public static CacheItem empty() {
		return EMPTY;
	} // empty
}
