package com.alvovo.manalon;

/**
 * Loads a live stream's info from its server's status page on a background thread, and tells
 * the listener first how the fetch went, then the info (TrackInfo.none() on failure). The
 * listener is called on that background thread.
 */
public class TrackInfoLoader {
	static final int STATUS_OK = 0;
	static final int STATUS_CONNECTION_FAILED = -1;
	static final int STATUS_HTTP_ERROR = -2;
	static final int STATUS_BAD_PAGE = -3;

	/** Receives the status of a load (with the status page's address) and then its result. */
	public interface Listener {
		void onTrackInfoLoaded(TrackInfo trackInfo);
		void onTrackLoadStatus(String sourceAddress, int status);
	}

	private final Listener listener;

	public TrackInfoLoader(Listener listener) {
		this.listener = listener;
	}

	/** Starts loading the info of the stream at streamUri. */
	public void load(final String streamUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				StreamInfoTask.Result result = StreamInfoTask.fetch(streamUri);
				listener.onTrackLoadStatus(result.address, result.status);
				listener.onTrackInfoLoaded(result.trackInfo);
			}
		}, "TrackInfoLoader").start();
	}
}
