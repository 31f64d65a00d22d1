package com.alvovo.manalon;

/**
 * How the player treats its tracks: as a stream that is played from the start, or as podcast
 * episodes. STREAM is the default.
 */
public enum PlayerType {
	STREAM,
	PODCAST
}
