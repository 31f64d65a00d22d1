package com.alvovo.manalon;

final class ShowTrackInfoListener implements TrackInfoLoader.Listener {
	final Audio517849 outer; // for access to method(s) in the outer class
	final AudioItem item;
	
	
	ShowTrackInfoListener(Audio517849 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	} // onTrackInfoLoaded

	@Override
	public final void onTrackLoadStatus(String sourceAddress, int status) {
		// Only a failed connection and a bad page record the source address in lastHtml. Every other
		// status leaves lastHtml unchanged.
		switch (status) {
			case TrackInfoLoader.STATUS_CONNECTION_FAILED:
				// Fall through.
			case TrackInfoLoader.STATUS_BAD_PAGE:
				outer.lastHtml = sourceAddress;
			break;
		} // switch
	} // onTrackLoadStatus
} // class ShowTrackInfoListener
