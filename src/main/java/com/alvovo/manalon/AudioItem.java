package com.alvovo.manalon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what to show for it, and what kind of source it is.
 * Parcelable so that the screen can keep it in its saved state.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of source a track is. The names in the Audio517849_track_types array map onto these
	 * through fromName.
	 */
	public enum Type {
		/** A file in the app's assets, relative to the playlist's folder when it has one. */
		ASSET,
		/** A file at an http or https address. */
		REMOTE_FILE,
		/** A live stream at an http or https address. */
		LIVE_STREAM,
		/** An .m3u or .pls playlist at an http or https address, expanded into the tracks it lists. */
		PLAYLIST_FILE;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		} // isLiveStream

		/**
		 * Maps a track type name ("asset", "remote", "stream", "playlist", any case) to its type.
		 * Returns null for null or any other name; the caller then decides from the uri.
		 */
		public static Type fromName(String s) {
			if (s != null) {
				String name = s.trim().toLowerCase(Locale.US);
				if ("asset".equals(name)) {
					return ASSET;
				} else if ("remote".equals(name)) {
					return REMOTE_FILE;
				} else if ("stream".equals(name)) {
					return LIVE_STREAM;
				} else if ("playlist".equals(name)) {
					return PLAYLIST_FILE;
				}
			}
			return null;
		} // fromName

		/**
		 * Works out the type from the uri alone: anything not at an http(s) address is an asset;
		 * a remote .m3u or .pls is a playlist file; a remote path without a file extension is a
		 * live stream; any other remote path is a file.
		 */
		static Type fromUri(String uri) {
			if (!isHttp(uri)) {
				return ASSET;
			}
			String last = lastPathSegment(uri).toLowerCase(Locale.US);
			if (last.endsWith(".m3u") || last.endsWith(".m3u8") || last.endsWith(".pls")) {
				return PLAYLIST_FILE;
			}
			return (last.indexOf('.') < 0) ? LIVE_STREAM : REMOTE_FILE;
		} // fromUri
	} // enum Type

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String genre;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = "";
		this.album = "";
		this.genre = "";
		this.type = type;
	} // AudioItem

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		genre = in.readString();
		String typeName = in.readString();
		type = (typeName != null) ? Type.valueOf(typeName) : null;
	} // AudioItem

	/**
	 * The shared item that stands for "no track": uri "" and empty texts. Do not modify it.
	 */
	public static AudioItem empty() {
		return EMPTY;
	} // empty

	public boolean isAsset() {
		return type == Type.ASSET;
	} // isAsset

	/**
	 * True when the uri is an http:// or https:// address.
	 */
	public boolean isRemote() {
		return isHttp(uri);
	} // isRemote

	/**
	 * True for a remote file that can be saved to storage: remote, and neither a live stream nor
	 * a playlist file.
	 */
	public boolean isDownloadable() {
		return isRemote() && (type != Type.LIVE_STREAM) && (type != Type.PLAYLIST_FILE);
	} // isDownloadable

	/**
	 * Trims the uri, lower-cases its scheme and host and drops a trailing '/'. For example
	 * " HTTP://Example.COM/Path/ " gives "http://example.com/Path". Null gives null.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String result = uri.trim();
		int schemeEnd = result.indexOf("://");
		if (schemeEnd > 0) {
			int hostEnd = schemeEnd + 3;
			while ((hostEnd < result.length()) && ("/?#".indexOf(result.charAt(hostEnd)) < 0)) {
				hostEnd++;
			}
			result = result.substring(0, hostEnd).toLowerCase(Locale.US) + result.substring(hostEnd);
		}
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	} // normalizeUri

	/**
	 * True when both items and their uris are non-null and the normalized uris are equal,
	 * ignoring case.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	} // same

	static boolean isHttp(String uri) {
		if (uri == null) {
			return false;
		}
		String lower = uri.trim().toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	} // isHttp

	/**
	 * The part of the uri's path after its last '/', without query or fragment.
	 */
	static String lastPathSegment(String uri) {
		String path = uri.trim();
		int schemeEnd = path.indexOf("://");
		if (schemeEnd > 0) {
			path = path.substring(schemeEnd + 3);
			int slash = path.indexOf('/');
			path = (slash >= 0) ? path.substring(slash) : "";
		}
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		if ((fragment >= 0) && (fragment < end)) {
			end = fragment;
		}
		path = path.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	} // lastPathSegment

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && (type == other.type)
				&& ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description);
	} // equals

	@Override
	public int hashCode() {
		int result = (uri != null) ? uri.hashCode() : 0;
		result = 31 * result + ((type != null) ? type.hashCode() : 0);
		result = 31 * result + ((title != null) ? title.hashCode() : 0);
		result = 31 * result + ((description != null) ? description.hashCode() : 0);
		return result;
	} // hashCode

	@Override
	public int describeContents() {
		return 0;
	} // describeContents

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(genre);
		dest.writeString((type != null) ? type.name() : null);
	} // writeToParcel

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
} // class AudioItem
