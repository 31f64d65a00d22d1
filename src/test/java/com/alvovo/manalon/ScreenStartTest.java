/*
 * Launches the screen from the launcher intent against the local server and checks the first
 * online start. Once the manager reports SAVED, the rows show the .m3u tracks in place of the
 * playlist entry and the action bar carries the app title. Destroying the screen then detaches the
 * list's adapter.
 */
package com.alvovo.manalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest extends ScreenTestSupport
{
	@Test
	public void launcherIntentOpensTheScreenWithTheShippedTracks() {
		final Audio517849 screen = launch();
		// Polls for up to 20 seconds while the host runs the services.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Audio517849_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED;
			}
		});
		// online: the playlist entry is replaced by the tracks that the server's .m3u lists
		assertEquals(Arrays.asList("Welcome", "Chime", "Manalon Radio", "chime", "welcome"),
				rowTitles(screen));
		assertEquals("Manalon Audio", screen.getSupportActionBar().getTitle().toString());

		// The view is kept so its adapter can still be checked after the activity is destroyed.
		RecyclerView list = screen.findViewById(R.id.recycler);
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}
}
