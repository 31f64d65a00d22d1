/*
 * Reads a remote file's tags with MediaMetadataRetriever on the AsyncTask's background thread and
 * turns them into a TrackInfo through fromTags. Any runtime failure gives TrackInfo.none(), and
 * the retriever is released on every path.
 */
package com.alvovo.manalon;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file given by its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

	public UrlInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map form of setDataSource takes a network URL rather than a local path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.none();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
