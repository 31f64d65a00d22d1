/*
 * Drives the Audio517849 screen under Robolectric through its playlist paths other than the first
 * online start. The paths are an offline launch from the bundled arrays, a later launch that loads
 * the saved list with its modes, the refresh action's progress view, and a restart that reloads or
 * re-expands by the stored status. Each test reads the manager's broadcasts from the inherited
 * seen list, the stored status through status() and the rows through rowTitles, and destroys the
 * activity at the end.
 */
package com.alvovo.manalon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The screen's playlist paths besides its first online start (ScreenStartTest). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest extends PlaylistTestSupport
{
	/**
	 * Rows after expansion: the .m3u entry shown offline as "More tracks" is replaced by the two
	 * tracks it lists.
	 */
	static final List<String> EXPANDED_ROWS = asList("Welcome", "Chime", "Manalon Radio", "chime", "welcome");

	/** Launches the screen and runs it until the manager has saved its playlist. */
	Audio517849 started() {
		Audio517849 screen = launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status() == PlaylistStatus.SAVED;
			}
		});
		return screen;
	}

	static MenuItem refreshItem(Audio517849 screen) {
		// Gives null when the toolbar menu has no refresh entry, as in the offline case.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void offlineTheListComesStraightFromTheArrays() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected network makes the list not expandable, so the manager never reaches a
		// status and the menu gets no refresh entry.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Playlist.isExpandable(app));
		Audio517849 screen = launch();
		host.pump();
		assertEquals(asList("Welcome", "Chime", "Manalon Radio", "More tracks"), rowTitles(screen));
		assertEquals(PlaylistStatus.UNKNOWN, status());
		assertNull(refreshItem(screen));
		controller.pause().stop().destroy();
	}

	@Test
	public void aLaterStartLoadsTheSavedListWithItsModes() {
		Audio517849 first = started();
		shadowOf(first).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(first).clickMenuItem(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		// Pumps after destroy so work started by the first screen finishes before the second
		// launch.
		host.pump();

		// Cleared so only the second launch's broadcasts are compared.
		seen.clear();
		Audio517849 screen = launch();
		host.pump();
		// The saved file is loaded rather than expanded again, then saved once more.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
		assertEquals(EXPANDED_ROWS, rowTitles(screen));
		Playlist shown = Audio517849_PlaylistManager.getCurrentPlaylist();
		// Both modes chosen from the first screen's menu come back from the saved file.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
		controller.pause().stop().destroy();
	}

	@Test
	public void refreshShowsItsProgressUntilTheExpansionEnds() {
		Audio517849 screen = started();
		MenuItem refresh = refreshItem(screen);
		assertFalse(refresh.isActionViewExpanded());
		// the first refresh expands, the second cannot fetch the .m3u
		Proxy[] proxies = { Proxy.NO_PROXY, new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) };
		String[] ends = { "PLAYLIST_EXPANDED", "ERROR ERROR_EXPANDING" };
		for (int i = 0; i < 2; i++) {
			route(proxies[i], new ArrayList<String>());
			seen.clear();
			shadowOf(screen).clickMenuItem(R.id.refresh);
			// Checked before pumping: the progress view shows while the expansion is still
			// pending.
			assertTrue(refresh.isActionViewExpanded());
			host.pump();
			// The first broadcast after the click ends the expansion, either as success or as an
			// error carrying its status extra.
			assertEquals(ends[i], seen.get(0));
			assertFalse(refresh.isActionViewExpanded());
		}
		// The failed second refresh leaves the rows of the first one in place.
		assertEquals(EXPANDED_ROWS, rowTitles(screen));
		controller.pause().stop().destroy();
	}

	@Test
	public void onRestartReloadsOrReexpandsByTheStoredStatus() {
		started();
		controller.pause().stop();
		host.pump();
		seen.clear();
		// With SAVED stored, restarting the screen reloads the file instead of expanding.
		controller.restart().resume();
		host.pump();
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);

		controller.pause().stop();
		// another client expands without saving
		run(expand(false));
		assertEquals(PlaylistStatus.EXPANDED, status());
		seen.clear();
		controller.restart().resume();
		host.pump();
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
		controller.pause().stop().destroy();
	}
}
