/*
 * Checks the share action on the offline list. Choosing Share starts an ACTION_SEND whose plain
 * text is "Listening to", the title, and the non-empty artist, album and genre tags in
 * parentheses. The Chime row's http address is appended, the Welcome row's is not. share() sets
 * the tags on the adapter's own item and selects the group-4 context item, as the menu would.
 */
package com.alvovo.manalon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest extends ScreenTestSupport
{
	Audio517849 screen;

	@Before
	public void launchOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen = launch();
		host.pump();
	}

	@Test
	public void shareSendsTheTrackTitleAndUri() {
		TrackInfoScreenTest.choose(screen, 1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Chime http://127.0.0.1:8917/audio/chime.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Gives a track these tags and returns the text that sharing it sends. */
	String share(int row, String title, String artist, String album, String genre) {
		// The adapter's playlist holds the item itself, so setting its tags here changes the text
		// that the next share builds.
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
				.playlist.getItem(row);
		item.title = title;
		item.artist = artist;
		item.album = album;
		item.genre = genre;
		RoboMenuItem share = new RoboMenuItem(row);
		// Group 4 is the share entry of the context menu.
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareTextNamesTheTagsTheTrackHas() {
		assertEquals("Listening to Welcome (A, B, G)", share(0, "Welcome", "A", "B", "G"));
		// Empty and null tags are both left out, and the rest are joined with ", ".
		assertEquals("Listening to Welcome (A, B)", share(0, "Welcome", "A", "B", ""));
		assertEquals("Listening to Welcome (A, G)", share(0, "Welcome", "A", null, "G"));
		assertEquals("Listening to Welcome (B, G)", share(0, "Welcome", null, "B", "G"));
		assertEquals("Listening to Welcome (G)", share(0, "Welcome", "", null, "G"));
		assertEquals("Listening to Welcome", share(0, "Welcome", null, null, null));
		// no title: the uri alone
		assertEquals("Listening to welcome.ogg", share(0, "", "A", null, null));
		// Chime keeps its tag list and adds its server address after it.
		assertEquals("Listening to Chime (A) http://127.0.0.1:8917/audio/chime.ogg", share(1, "Chime", "A", null, null));
	}
}
