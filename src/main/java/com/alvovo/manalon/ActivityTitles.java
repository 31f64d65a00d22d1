package com.alvovo.manalon;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their position in the activity_000_classes array.
 */
public final class ActivityTitles
{
	private ActivityTitles() {
	}

	/**
	 * The manifest label of the screen at the index; the app's name for an index out of range.
	 */
	public static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if ((index >= 0) && (index < classNames.length)) {
			try {
				ComponentName name = new ComponentName(context,
						context.getPackageName() + "." + classNames[index]);
				PackageManager pm = context.getPackageManager();
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
