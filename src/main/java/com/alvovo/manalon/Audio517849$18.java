package com.alvovo.manalon;

final class Audio517849$18 implements Runnable {
	final Audio517849 outer;
	final AudioItem item;
	
	
	Audio517849$18(Audio517849 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Make sure no track info message dialog is showing.
		outer.removeDialog(3);
		outer.stopProgressBlink();
		// Use the item's own values.
		outer.resetTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = ""; 
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		// Show the track info dialog.
		outer.showDialog(2);
	} // run
} // class Audio517849$18
