package com.alvovo.manalon;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded, so the ad area is
 * hidden and the screen's own content takes its room.
 */
public final class AdHelper
{
	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
