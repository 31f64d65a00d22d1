package com.alvovo.manalon;

final class ShowPlainTrackInfo implements Runnable {
	final Audio517849 outer;
	final AudioItem item;
	
	
	ShowPlainTrackInfo(Audio517849 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Make sure no track info message dialog is showing.
		outer.removeDialog(Audio517849.DIALOG_GETTING_TRACK_INFO);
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
		outer.showDialog(Audio517849.DIALOG_TRACK_INFO);
	} // run
} // class ShowPlainTrackInfo
