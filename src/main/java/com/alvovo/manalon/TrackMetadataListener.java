package com.alvovo.manalon;

/**
 * Receives a track's metadata once it has been read; metadata is null when none was found.
 */
public interface TrackMetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
