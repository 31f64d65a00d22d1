package com.alvovo.manalon;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It only removes the getting-track-info dialog and shows a long toast.
 */
final class TrackInfoFailedToast implements Runnable {
	final Audio517849 outer;
	
	
	TrackInfoFailedToast(Audio517849 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		// Make sure no track info message dialog is showing.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
} // class TrackInfoFailedToast
