package com.alvovo.manalon;

import java.util.Locale;

/**
 * Formats play times for the player controls.
 */
public final class TimeUtils {
	private TimeUtils() {
	}

	/**
	 * Formats milliseconds as "m:ss" (65000 gives "1:05"); a negative time gives "0:00".
	 */
	public static String formatTime(int ms) {
		int seconds = (ms > 0) ? (ms / 1000) : 0;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
