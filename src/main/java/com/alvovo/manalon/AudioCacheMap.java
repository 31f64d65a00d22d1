package com.alvovo.manalon;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track uri. All methods may be called from any thread; the
 * listeners are called outside the map's lock, on the thread that made the change.
 *
 * Stored form (read and write): a DataOutputStream holding the int FORMAT_VERSION, the int number
 * of entries, then for each entry key (UTF), filename (UTF), cached (boolean), status name (UTF)
 * and progress (int).
 */
public class AudioCacheMap {
	/**
	 * Told the outcome when merge deletes a file that another entry duplicated.
	 */
	public interface DeleteListener {
		void onFileDeleted(String key, String file_path, boolean success);
	}

	/** A shared map that stands for "no map yet"; the service replaces it with its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FORMAT_VERSION = 1;
	private static final String FOLDER = "Android/data/com.alvovo.manalon/cache/audio";

	public volatile DeleteListener deleteListener;
	public volatile AudioCacheManager.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	} // AudioCacheMap

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	} // contains

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.cached;
	} // isCached

	/**
	 * Marking a track not cached when it has no entry changes nothing; marking it cached creates
	 * the entry.
	 */
	public synchronized void setCached(String key, boolean cached) {
		if (cached || items.containsKey(key)) {
			entry(key).cached = cached;
		}
	} // setCached

	/**
	 * Creates the entry when missing. The status listener hears of it only when the status differs
	 * from the one before (READY for a new entry).
	 */
	public void setStatus(String key, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(key);
			changed = (item.status != status);
			item.status = status;
		}
		if (changed) {
			notifyStatus(key, status);
		}
	} // setStatus

	/**
	 * Stores the track's playback progress in percent, creating the entry when missing.
	 */
	public synchronized void setProgress(String key, int percent) {
		CacheItem item = entry(key);
		item.progress = percent;
	} // setProgress

	/**
	 * The path of the track's cached copy, or "" when it has none.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		if ((item == null) || (item.filename == null)) {
			return "";
		}
		return item.filename;
	} // getFilePath

	/**
	 * Creates the entry when missing.
	 */
	public synchronized void setFilePath(String key, String file_path) {
		CacheItem item = entry(key);
		item.filename = file_path;
	} // setFilePath

	/**
	 * A path in getFolder() named after the uri's last path segment, with a short hash of the
	 * whole uri before the extension so that two uris ending alike get different files. Example:
	 * "http://host/a/song.mp3" gives ".../cache/audio/song-1f3a9c2e.mp3" (the hash is
	 * String.hashCode in hex, the same on every run).
	 */
	public String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String hash = Integer.toHexString(key.hashCode());
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot) + "-" + hash + name.substring(dot);
		} else {
			name = name + "-" + hash;
		}
		return new File(getFolder(), name).getAbsolutePath();
	} // createFilePath

	/**
	 * The cache folder on external storage. It is spelled out because the map has no Context to
	 * ask for the app's external cache folder.
	 */
	public String getFolder() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER).getAbsolutePath();
	} // getFolder

	/**
	 * A copy of the track's entry, or CacheItem.empty() when it has none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			return CacheItem.empty();
		}
		return new CacheItem(item);
	} // getItem

	/**
	 * Brings the other map's entries into this one. An entry this map lacks is added; where both
	 * hold the track, a cached entry wins over an uncached one, and when both are cached with
	 * different files this map's entry is kept and the other's file is deleted, which is reported
	 * to deleteListener. The other map is left as it was.
	 */
	public void merge(AudioCacheMap other) {
		List<CacheItem> incoming = other.copyItems();
		List<CacheItem> changedStatus = new ArrayList<>();
		List<CacheItem> duplicates = new ArrayList<>();
		synchronized (this) {
			for (CacheItem theirs : incoming) {
				CacheItem ours = items.get(theirs.key);
				if (ours == null) {
					items.put(theirs.key, theirs);
					if (theirs.status != CacheItem.Status.READY) {
						changedStatus.add(theirs);
					}
				} else if (theirs.cached && !ours.cached) {
					items.put(theirs.key, theirs);
					if (theirs.status != ours.status) {
						changedStatus.add(theirs);
					}
				} else if (theirs.cached && !sameFile(ours.filename, theirs.filename)) {
					duplicates.add(theirs);
				}
			}
		}
		for (CacheItem item : changedStatus) {
			notifyStatus(item.key, item.status);
		}
		for (CacheItem item : duplicates) {
			File file = new File(item.filename);
			boolean success = file.delete() || !file.exists();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onFileDeleted(item.key, item.filename, success);
			}
		}
	} // merge

	/**
	 * Reads a map stored by write.
	 */
	public static AudioCacheMap read(InputStream in, DeleteListener deleteListener) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int version = data.readInt();
		if (version != FORMAT_VERSION) {
			throw new IOException("Unknown audio cache format " + version);
		}
		AudioCacheMap map = new AudioCacheMap(deleteListener);
		int count = data.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem(data.readUTF());
			item.filename = data.readUTF();
			item.cached = data.readBoolean();
			String status = data.readUTF();
			try {
				item.status = CacheItem.Status.valueOf(status);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown audio cache status " + status);
			}
			// A download that was running when the map was written is not running now; queued,
			// it is started again once the track's list is shown.
			if (item.status == CacheItem.Status.DOWNLOADING) {
				item.status = CacheItem.Status.QUEUED;
			}
			item.progress = data.readInt();
			map.items.put(item.key, item);
		}
		return map;
	} // read

	/**
	 * Writes the map in the form read takes. The stream is flushed, not closed.
	 */
	public void write(OutputStream out) throws IOException {
		List<CacheItem> snapshot = copyItems();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(FORMAT_VERSION);
		data.writeInt(snapshot.size());
		for (CacheItem item : snapshot) {
			data.writeUTF(item.key);
			data.writeUTF((item.filename != null) ? item.filename : "");
			data.writeBoolean(item.cached);
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
		}
		data.flush();
	} // write

	/**
	 * The track's entry, created when missing.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	} // entry

	private synchronized List<CacheItem> copyItems() {
		List<CacheItem> copy = new ArrayList<>(items.size());
		for (CacheItem item : items.values()) {
			copy.add(new CacheItem(item));
		}
		return copy;
	} // copyItems

	private void notifyStatus(String key, CacheItem.Status status) {
		AudioCacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	} // notifyStatus

	private static boolean sameFile(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	} // sameFile
}
