package com.alvovo.manalon;

/**
 * A track's artist, album and year as read from the track itself.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
