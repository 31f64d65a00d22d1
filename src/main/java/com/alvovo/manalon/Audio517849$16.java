package com.alvovo.manalon;

final class Audio517849$16 implements TrackInfoLoader.Listener {
	final Audio517849 outer; // for access to method(s) in the outer class
	final AudioItem item;
	
	
	Audio517849$16(Audio517849 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	} // onTrackInfoLoaded

	@Override
	public final void onTrackLoadStatus(String sourceAddress, int status) {
		// Only statuses -1 and -3 record the source address in lastHtml. Every other status leaves
		// lastHtml unchanged.
		switch (status) {
			case -1:
				// Fall through.
			case -3:
				outer.lastHtml = sourceAddress;
			break;
		} // switch
	} // onTrackLoadStatus
} // class Audio517849$16
