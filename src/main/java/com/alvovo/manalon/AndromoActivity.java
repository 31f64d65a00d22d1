package com.alvovo.manalon;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout, puts the layout's toolbar in place of the
 * action bar, shows Up when a parent screen can be reached, and hands the toolbar's colours to the
 * screen once its views are in place.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final long AD_LOAD_DELAY_MILLISECS = 2000;

	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True when the screen colours the status bar itself.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The screen's own views are in place here, so the toolbar colours are reported now: the
	 * theme's primary colour and a text colour that reads on it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		int primaryColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
		int bodyTextColor = ThemeUtils.getContrastingColor(primaryColor);
		onToolbarSwatchReady(primaryColor, bodyTextColor);

		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called with the toolbar's background colour (-1 to leave backgrounds alone) and the colour
	 * of text on it.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
	}

	/**
	 * Runs a while after the screen is created, so ads load after the content.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	/**
	 * Finishes a screen's menu. With tintIcons the items' icons take the toolbar's text colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons) {
			int color = ThemeUtils.getContrastingColor(
					ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getIcon() != null) {
					item.getIcon().mutate().setColorFilter(color,
							android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether Up leads somewhere: the parent class names list the app's screens, and a
	 * parent is reachable when a screen other than this one is listed.
	 */
	public static class ParentHelper
	{
		/**
		 * The navigation style "material" shows Up toward a listed parent; other styles show none.
		 */
		public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
			if (!"material".equals(navigationStyle)) {
				return false;
			}
			String prefix = activity.getPackageName() + ".";
			String className = activity.getClass().getName();
			for (String name : activity.getParentClassNamesArray()) {
				if (!className.equals(prefix + name)) {
					return true;
				}
			}
			return false;
		}
	}
}
