package com.alvovo.manalon;

/**
 * A play request that the audio service keeps while the playlist it names is being loaded.
 */
public class TrackRequest {
	public final String playlistId;
	public final int trackIndex;
	public final String title;

	public TrackRequest(String playlistId, int trackIndex, String title) {
		this.playlistId = playlistId;
		this.trackIndex = trackIndex;
		this.title = title;
	}

	/**
	 * True when the playlist is the one this request waits for (same id).
	 */
	public boolean matches(Playlist playlist) {
		return (playlist != null) && (playlistId != null) && playlistId.equals(playlist.id);
	}
}
