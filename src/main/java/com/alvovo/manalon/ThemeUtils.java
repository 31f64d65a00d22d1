package com.alvovo.manalon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and derives readable ones from them.
 */
public final class ThemeUtils
{
	private ThemeUtils() {
	}

	/**
	 * The resource id that a theme attribute points at, 0 when it has none.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The colour of a theme attribute, black when it has none.
	 */
	public static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			if (value.resourceId != 0) {
				return context.getResources().getColor(value.resourceId);
			}
			return value.data;
		}
		return Color.BLACK;
	}

	/**
	 * The background colour (android:colorBackground) of the given theme.
	 */
	public static int getThemeBackground(Context context, int themeResId) {
		TypedArray array = context.obtainStyledAttributes(themeResId,
				new int[]{android.R.attr.colorBackground});
		int color = array.getColor(0, Color.WHITE);
		array.recycle();
		return color;
	}

	/**
	 * Black on a light colour, white on a dark one.
	 */
	public static int getContrastingColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) +
				0.114 * Color.blue(color)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway between the colour and the background, for controls that are off.
	 */
	public static int getMutedColor(int background, int color) {
		return Color.argb(0xFF,
				(Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}
}
