package com.alvovo.manalon;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with the play position and the shuffle and repeat settings. Built from
 * the track resource arrays by PlaylistExpander, kept between runs by PlaylistFile.
 */
public class Playlist {

	/** What happens when a track ends on its own. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Whether tracks follow the list order or shuffleOrder. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** How the playlist is kept up to date. */
	public enum UpdateMode { AUTOMATIC, MANUAL }

	/** How the latest move to another track came about: by the user, or at the end of a track. */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	public PlaylistExpander.ExpanderState source;
	public int version;
	public String format;
	public String category;
	/** Asset folder of the tracks; asset uris are relative to it. Null or "" for the assets root. */
	public String folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/** Index into items of the current track, -1 for none. */
	public int position;
	public AdvanceType advanceType;
	public List<AudioItem> items;
	/** A permutation of the item indexes: the play order under SHUFFLE. */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState;

	private Playlist() {
		shuffleMode = ShuffleMode.SEQUENTIAL;
		repeatMode = RepeatMode.OFF;
		position = -1;
		advanceType = AdvanceType.MANUAL;
		items = new ArrayList<AudioItem>();
		shuffleOrder = new ArrayList<Integer>();
		playerState = AudioService.State.Stopped;
	} // Playlist

	/**
	 * Makes the playlist that the file read, with no track playing. The context is not needed for
	 * that; it is part of the signature the playlist manager calls.
	 */
	public Playlist(PlaylistFile file, Context c) {
		this();
		Playlist read = file.playlist;
		if (read != null) {
			id = read.id;
			name = read.name;
			source = read.source;
			version = read.version;
			format = read.format;
			category = read.category;
			folder = read.folder;
			shuffleMode = read.shuffleMode;
			repeatMode = read.repeatMode;
			position = read.position;
			items = new ArrayList<AudioItem>(read.items);
			shuffleOrder = new ArrayList<Integer>(read.shuffleOrder);
		}
		makeConsistent();
	} // Playlist

	/**
	 * True when other is not null and has the same id.
	 */
	public boolean matches(Playlist other) {
		return (other != null) && ObjectUtils.equal(id, other.id);
	} // matches

	public int size() {
		return (items != null) ? items.size() : 0;
	} // size

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	} // isValidIndex

	/**
	 * Returns the item at index, or null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	} // getItem

	public boolean isCurrent(int index) {
		return index == position;
	} // isCurrent

	public int getCurrentIndex() {
		return position;
	} // getCurrentIndex

	/**
	 * Makes index the current track; an index out of range leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		position = isValidIndex(index) ? index : -1;
	} // setCurrentIndex

	public AudioItem getCurrentItem() {
		return getItem(position);
	} // getCurrentItem

	/**
	 * Returns the uri of the item at index, or null when the index is out of range.
	 */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	} // getTrackUri

	/**
	 * Moves to the track before the current one in play order, wrapping from the first to the
	 * last. With no current track it moves to the last. Returns false only when the playlist is
	 * empty.
	 */
	public boolean moveToPrevious() {
		int size = size();
		if (size == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int place = placeOf(position, order);
		int previous = (place <= 0) ? size - 1 : place - 1;
		position = indexAt(previous, order);
		advanceType = AdvanceType.MANUAL;
		return true;
	} // moveToPrevious

	/**
	 * Moves to the track after the current one in play order (the first one when there is no
	 * current track). AUTOMATIC follows repeatMode: ONE_TRACK stays on the current track,
	 * ALL_TRACKS wraps at the end and OFF stops there, returning false and leaving the position
	 * as it is. MANUAL always moves, wrapping at the end.
	 */
	public boolean moveToNext(AdvanceType type) {
		int size = size();
		if (size == 0) {
			return false;
		}
		if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
				&& isValidIndex(position)) {
			advanceType = type;
			return true;
		}
		List<Integer> order = playOrder();
		int place = placeOf(position, order);
		int next;
		if (place < 0) {
			next = 0;
		} else if (place + 1 < size) {
			next = place + 1;
		} else if ((type != AdvanceType.AUTOMATIC) || (repeatMode == RepeatMode.ALL_TRACKS)) {
			next = 0;
		} else {
			return false;
		}
		position = indexAt(next, order);
		advanceType = type;
		return true;
	} // moveToNext

	/**
	 * Makes shuffleOrder a fresh random permutation of the item indexes.
	 */
	public void shuffle() {
		int size = size();
		List<Integer> order = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	} // shuffle

	/**
	 * Puts the playlist manager's current playlist, if any, in a consistent state: a position
	 * outside the items becomes -1 and a shuffleOrder that is not a permutation of the item
	 * indexes is rebuilt.
	 */
	public static void validate() {
		Playlist playlist = Audio517849_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			playlist.makeConsistent();
		}
	} // validate

	/**
	 * Expansion fetches playlist files over HTTP, so a playlist can be expanded while the device
	 * has a connected network.
	 */
	public static boolean isExpandable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	} // isExpandable

	private void makeConsistent() {
		if (items == null) {
			items = new ArrayList<AudioItem>();
		}
		if (!isValidIndex(position)) {
			position = -1;
		}
		if (!isPermutation(shuffleOrder, items.size())) {
			shuffle();
		}
	} // makeConsistent

	private static boolean isPermutation(List<Integer> order, int size) {
		if ((order == null) || (order.size() != size)) {
			return false;
		}
		boolean[] seen = new boolean[size];
		for (Integer index : order) {
			if ((index == null) || (index < 0) || (index >= size) || seen[index]) {
				return false;
			}
			seen[index] = true;
		}
		return true;
	} // isPermutation

	/**
	 * The play order: shuffleOrder under SHUFFLE (rebuilt first if it does not fit the items),
	 * null for the items' own order.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		if (!isPermutation(shuffleOrder, size())) {
			shuffle();
		}
		return shuffleOrder;
	} // playOrder

	private int placeOf(int index, List<Integer> order) {
		if (!isValidIndex(index)) {
			return -1;
		}
		return (order != null) ? order.indexOf(index) : index;
	} // placeOf

	private static int indexAt(int place, List<Integer> order) {
		return (order != null) ? order.get(place) : place;
	} // indexAt

	/**
	 * Reads a stream to its end as text in the given charset, dropping a leading byte order mark.
	 */
	private static String readText(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		String text = new String(bytes.toByteArray(), charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text;
	} // readText


	/**
	 * Builds a playlist from the track resource arrays. build() takes the rows as they are;
	 * expand() also replaces each playlist file entry by the tracks the file lists, fetched over
	 * HTTP, and toPlaylist() then hands the result over.
	 */
	public static class PlaylistExpander {

		/**
		 * Progress of an expansion. Also used as a playlist's source: RESOURCES for a playlist
		 * built from the resource arrays, EXPANDED for one that went through expand.
		 */
		public enum ExpanderState { PENDING, EXPANDING, RESOURCES, EXPANDED, CANCELLED, FAILED }

		private static final int TIMEOUT_MILLIS = 10000;

		private final String id;
		public String name;
		public ExpanderState source;
		public int version;
		public String format;
		public String category;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String className;
		public volatile ExpanderState state = ExpanderState.PENDING;

		private List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * For the screen; the playlist's id is then its name.
		 */
		public PlaylistExpander(Context c) {
			this.id = null;
		} // PlaylistExpander

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		} // PlaylistExpander

		/**
		 * Makes one item per row of files, reading the other arrays at the same index. A missing
		 * title or description is "", a missing or unknown type is worked out from the uri.
		 * Playlist file entries stay single items.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			int count = (files != null) ? files.length : 0;
			for (int i = 0; i < count; i++) {
				tracks.add(makeItem(files, titles, descriptions, types, i));
			}
			items = tracks;
		} // setTracks

		/**
		 * The playlist of the rows given to setTracks, with source RESOURCES unless set.
		 */
		public Playlist build() {
			return makePlaylist(ExpanderState.RESOURCES);
		} // build

		/**
		 * Like setTracks, but each playlist file entry is fetched and replaced by the tracks it
		 * lists. Stops between entries once cancelled. A fetch that fails ends in FAILED, a
		 * complete run in EXPANDED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!moveTo(ExpanderState.EXPANDING)) {
				return this;
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			int count = (files != null) ? files.length : 0;
			for (int i = 0; i < count; i++) {
				if (isCancelled()) {
					return this;
				}
				AudioItem item = makeItem(files, titles, descriptions, types, i);
				if (item.type == AudioItem.Type.PLAYLIST_FILE) {
					try {
						tracks.addAll(fetchPlaylistFile(item));
					} catch (IOException e) {
						e.printStackTrace();
						moveTo(ExpanderState.FAILED);
						return this;
					}
				} else {
					tracks.add(item);
				}
			}
			items = tracks;
			moveTo(ExpanderState.EXPANDED);
			return this;
		} // expand

		/**
		 * The expanded playlist, with source EXPANDED unless set; null unless expand completed.
		 */
		public Playlist toPlaylist() {
			return (state == ExpanderState.EXPANDED) ? makePlaylist(ExpanderState.EXPANDED) : null;
		} // toPlaylist

		public synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		} // cancel

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		} // isCancelled

		/**
		 * Sets the state unless the expansion has been cancelled.
		 */
		private synchronized boolean moveTo(ExpanderState next) {
			if (state == ExpanderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		} // moveTo

		private Playlist makePlaylist(ExpanderState defaultSource) {
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : name;
			playlist.name = name;
			playlist.source = (source != null) ? source : defaultSource;
			playlist.version = version;
			playlist.format = format;
			playlist.category = category;
			playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
			playlist.items = new ArrayList<AudioItem>(items);
			// Always a random order: the screen may switch a built or expanded playlist to
			// SHUFFLE without calling shuffle().
			playlist.shuffle();
			return playlist;
		} // makePlaylist

		private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions,
				String[] types, int i) {
			String uri = (files[i] != null) ? files[i].trim() : "";
			AudioItem.Type type = AudioItem.Type.fromName(element(types, i));
			if (type == null) {
				type = AudioItem.Type.fromUri(uri);
			}
			return new AudioItem(uri, element(titles, i), element(descriptions, i), type);
		} // makeItem

		private static String element(String[] array, int i) {
			return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
		} // element

		/**
		 * Fetches an .m3u or .pls file and returns the tracks it lists. Titles missing from the
		 * file fall back to the entry's title; descriptions are the entry's.
		 */
		private static List<AudioItem> fetchPlaylistFile(AudioItem entry) throws IOException {
			URL url = new URL(entry.uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				String contentType = connection.getContentType();
				InputStream in = connection.getInputStream();
				String text;
				try {
					text = readText(in, charsetOf(contentType));
				} finally {
					in.close();
				}
				// Relative entries resolve against the address the file came from.
				URL base = connection.getURL();
				boolean pls = AudioItem.lastPathSegment(entry.uri).toLowerCase(Locale.US).endsWith(".pls")
						|| ((contentType != null) && contentType.toLowerCase(Locale.US).contains("scpls"))
						|| text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
				return pls ? parsePls(text, base, entry) : parseM3u(text, base, entry);
			} finally {
				connection.disconnect();
			}
		} // fetchPlaylistFile

		private static String charsetOf(String contentType) {
			if (contentType != null) {
				for (String part : contentType.split(";")) {
					String param = part.trim();
					if (param.toLowerCase(Locale.US).startsWith("charset=")) {
						String charset = param.substring(8).trim().replace("\"", "");
						if (charset.length() > 0) {
							return charset;
						}
					}
				}
			}
			return "UTF-8";
		} // charsetOf

		/**
		 * An .m3u lists one uri a line; an "#EXTINF:length,title" line gives the next uri's
		 * length and title. Other lines starting with '#' are skipped.
		 */
		private static List<AudioItem> parseM3u(String text, URL base, AudioItem entry)
				throws MalformedURLException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			String title = null;
			boolean unbounded = false;
			for (String rawLine : text.split("\r\n|\r|\n")) {
				String line = rawLine.trim();
				if (line.length() == 0) {
					continue;
				}
				if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
					String info = line.substring(8);
					int comma = info.indexOf(',');
					unbounded = isUnbounded((comma >= 0) ? info.substring(0, comma) : info);
					title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
				} else if (!line.startsWith("#")) {
					tracks.add(listedTrack(base, line, title, unbounded, entry));
					title = null;
					unbounded = false;
				}
			}
			return tracks;
		} // parseM3u

		/**
		 * A .pls holds FileN, TitleN and LengthN keys; tracks are taken in order of N.
		 */
		private static List<AudioItem> parsePls(String text, URL base, AudioItem entry)
				throws MalformedURLException {
			String[] keys = { "file", "title", "length" };
			Map<Integer, String[]> rows = new TreeMap<Integer, String[]>();
			for (String rawLine : text.split("\r\n|\r|\n")) {
				String line = rawLine.trim();
				int equals = line.indexOf('=');
				if (equals <= 0) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				for (int k = 0; k < keys.length; k++) {
					if (key.startsWith(keys[k])) {
						try {
							int number = Integer.parseInt(key.substring(keys[k].length()));
							String[] row = rows.get(number);
							if (row == null) {
								row = new String[keys.length];
								rows.put(number, row);
							}
							row[k] = value;
						} catch (NumberFormatException e) {
							// not a numbered key, such as NumberOfEntries
						}
						break;
					}
				}
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (String[] row : rows.values()) {
				if ((row[0] != null) && (row[0].length() > 0)) {
					tracks.add(listedTrack(base, row[0], row[1], isUnbounded(row[2]), entry));
				}
			}
			return tracks;
		} // parsePls

		/**
		 * A length of -1 (any negative number) marks a stream.
		 */
		private static boolean isUnbounded(String length) {
			if (length != null) {
				String[] tokens = length.trim().split("\\s+");
				try {
					return Double.parseDouble(tokens[0]) < 0;
				} catch (NumberFormatException e) {
					// no length given
				}
			}
			return false;
		} // isUnbounded

		private static AudioItem listedTrack(URL base, String location, String title, boolean unbounded,
				AudioItem entry) throws MalformedURLException {
			String uri = new URL(base, location).toString();
			boolean stream = unbounded || (AudioItem.lastPathSegment(uri).indexOf('.') < 0);
			return new AudioItem(uri,
					((title != null) && (title.length() > 0)) ? title : entry.title,
					entry.description,
					stream ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE);
		} // listedTrack
	} // class PlaylistExpander


	/**
	 * A playlist kept as JSON text in a private file of the app ("Audio517849_playlist.json").
	 * load reads one; write stores the playlist given to the constructor. state may be set to
	 * CANCELLED from another thread, and load checks for that between its steps.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState { LOADING, SAVING, COMPLETE, FAILED, CANCELLED }

		public volatile PlaylistFileState state;
		/** When the file was written, in System.currentTimeMillis() terms. */
		public long timestamp;

		/** The playlist to write, or the one that load read. */
		private Playlist playlist;

		public PlaylistFile() {
		} // PlaylistFile

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		} // PlaylistFile

		/**
		 * Reads the private file with the given name. Throws FileNotFoundException when there is
		 * none and IOException when it cannot be read or is not a playlist; state is then FAILED.
		 * On success state is COMPLETE, unless cancelled meanwhile.
		 */
		public void load(ContextWrapper c, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = PlaylistFileState.LOADING;
			String text;
			InputStream in;
			try {
				in = c.openFileInput(filename);
			} catch (FileNotFoundException e) {
				fail();
				throw e;
			}
			try {
				text = readText(in, "UTF-8");
			} catch (IOException e) {
				fail();
				throw e;
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			Playlist read;
			long time;
			try {
				JSONObject json = new JSONObject(text);
				time = json.getLong("timestamp");
				read = fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				fail();
				throw new IOException("Malformed playlist file " + filename, e);
			}
			if (isCancelled()) {
				return;
			}
			playlist = read;
			timestamp = time;
			if (!isCancelled()) {
				state = PlaylistFileState.COMPLETE;
			}
		} // load

		/**
		 * Writes the playlist as UTF-8 JSON text and sets timestamp to the time of writing.
		 */
		public void write(DataOutputStream dos) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to write");
			}
			long now = System.currentTimeMillis();
			String text;
			try {
				text = toJson(playlist, now).toString();
			} catch (JSONException e) {
				throw new IOException("Cannot write playlist " + playlist.id, e);
			}
			dos.write(text.getBytes("UTF-8"));
			timestamp = now;
		} // write

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		} // isCancelled

		private void fail() {
			if (!isCancelled()) {
				state = PlaylistFileState.FAILED;
			}
		} // fail

		private static JSONObject toJson(Playlist playlist, long time) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", time);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("source", (playlist.source != null) ? playlist.source.name() : null);
			json.put("version", playlist.version);
			json.put("format", playlist.format);
			json.put("category", playlist.category);
			json.put("folder", playlist.folder);
			json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
			json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
			json.put("position", playlist.position);
			JSONArray items = new JSONArray();
			if (playlist.items != null) {
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("genre", item.genre);
					o.put("type", (item.type != null) ? item.type.name() : null);
					items.put(o);
				}
			}
			json.put("items", items);
			JSONArray order = new JSONArray();
			if (playlist.shuffleOrder != null) {
				for (Integer index : playlist.shuffleOrder) {
					order.put(index.intValue());
				}
			}
			json.put("shuffleOrder", order);
			return json;
		} // toJson

		/**
		 * Missing keys take their defaults; a missing items array or an unknown enum name is an
		 * error.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = string(json, "id");
			playlist.name = string(json, "name");
			String source = string(json, "source");
			playlist.source = (source != null) ? PlaylistExpander.ExpanderState.valueOf(source) : null;
			playlist.version = json.optInt("version", 0);
			playlist.format = string(json, "format");
			playlist.category = string(json, "category");
			playlist.folder = string(json, "folder");
			String shuffleMode = string(json, "shuffleMode");
			if (shuffleMode != null) {
				playlist.shuffleMode = ShuffleMode.valueOf(shuffleMode);
			}
			String repeatMode = string(json, "repeatMode");
			if (repeatMode != null) {
				playlist.repeatMode = RepeatMode.valueOf(repeatMode);
			}
			playlist.position = json.optInt("position", -1);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				String uri = o.getString("uri");
				String type = string(o, "type");
				AudioItem item = new AudioItem(uri, o.optString("title", ""), o.optString("description", ""),
						(type != null) ? AudioItem.Type.valueOf(type) : AudioItem.Type.fromUri(uri));
				item.artist = o.optString("artist", "");
				item.album = o.optString("album", "");
				item.genre = o.optString("genre", "");
				playlist.items.add(item);
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}
			return playlist;
		} // fromJson

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		} // string
	} // class PlaylistFile
} // class Playlist
