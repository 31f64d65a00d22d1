package com.alvovo.manalon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands the result to a callback on the main
 * thread. A cancelled task never calls back, since AsyncTask skips onPostExecute then.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	/** Receives the result of a finished task. */
	public interface Callback {
		void done(TrackInfo trackInfo);
	}

	private final Callback callback;

	public TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.done(result);
	}

	/**
	 * Builds a TrackInfo from the tags a retriever has read, e.g. "Title - Artist - Album (Year)"
	 * with missing parts left out, or TrackInfo.none() when the file has none of them.
	 */
	static TrackInfo fromTags(MediaMetadataRetriever retriever) {
		StringBuilder text = new StringBuilder();
		append(text, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		append(text, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		append(text, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		String year = trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		if (year.length() > 0) {
			if (text.length() > 0) {
				text.append(" (").append(year).append(')');
			} else {
				text.append(year);
			}
		}
		if (text.length() == 0) {
			return TrackInfo.none();
		}
		return new TrackInfo(text.toString());
	}

	private static void append(StringBuilder text, String part) {
		part = trim(part);
		if (part.length() > 0) {
			if (text.length() > 0) {
				text.append(" - ");
			}
			text.append(part);
		}
	}

	private static String trim(String value) {
		return (value != null) ? value.trim() : "";
	}
}
