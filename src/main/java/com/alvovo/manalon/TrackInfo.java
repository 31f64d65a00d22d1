package com.alvovo.manalon;

/**
 * What is known about a track beyond its playlist entry: for a live stream the status its server
 * reports (listeners, bitrate, the song being played), for a file the title, artist, album and
 * year it carries. {@link #none()} stands for "nothing found" and is compared by identity.
 */
public class TrackInfo {
	private static final TrackInfo NONE = new TrackInfo("");

	public int online;
	public int currentListeners;
	public int listenerLimit;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	/** The song being streamed, or the text built from a file's own tags. */
	final String title;

	TrackInfo(String title) {
		this.title = (title != null) ? title : "";
	}

	/** Returns the title being streamed, or "" when there is none. */
	public String description() {
		return title;
	}

	/** The one shared instance that means no information was found. */
	public static TrackInfo none() {
		return NONE;
	}
}
