package com.alvovo.manalon;

final class ShowTrackMetadataListener implements TrackMetadataListener {
	final Audio517849 outer; // for access to methods in the outer class
	final AudioItem item;
	
	
	ShowTrackMetadataListener(Audio517849 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Make sure no track info message dialog is showing.
		outer.removeDialog(Audio517849.DIALOG_GETTING_TRACK_INFO);
		outer.stopProgressBlink();
		// Start with the item's own values.
		outer.trackInfoTitle = item.title;
		// The outer fields are reused for each track, so without metadata they are blanked rather
		// than left holding the previous track's artist, album and year.
		if (metadata != null) {
			// Update with values gleaned from metadata.
			outer.trackInfoArtist = metadata.artist; 
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = ""; 
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		// The flag is set before the dialog is shown, so anything reading it during showDialog
		// already sees true.
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		// Show the track info dialog.
		outer.showDialog(Audio517849.DIALOG_TRACK_INFO);
	}
} // class ShowTrackMetadataListener
