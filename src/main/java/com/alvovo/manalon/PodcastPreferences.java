package com.alvovo.manalon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
public final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none or an unknown name is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
