package com.alvovo.manalon;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched. It only removes dialog 3 and shows a long toast.
 */
final class Audio517849$19 implements Runnable {
	final Audio517849 outer;
	
	
	Audio517849$19(Audio517849 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		// Make sure no track info message dialog is showing.
		outer.removeDialog(3);
		Toast.makeText(Audio517849$19.this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
} // class Audio517849$19
