/*
 * Checks the Track info dialog. Choosing the entry shows a progress dialog while a task fetches
 * details, then an AlertDialog whose rows are shown or hidden. For the live stream the local
 * server's status page fills the stream rows, and the dialog is back after the activity is
 * recreated. A cancelled fetch leaves no dialog, and an unreachable page falls back to the item's
 * own title and description. choose() and row() are also used by the other screen tests.
 */
package com.alvovo.manalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest extends ScreenTestSupport
{
	@Before
	public void offline() {
		// the list comes straight from the arrays: Welcome, Chime, Manalon Radio, More tracks
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Long-presses a row of the list and picks an entry of the context menu that opens. */
	static void choose(Audio517849 screen, int row, String entry) {
		// Lays out the list so the row views exist for getChildAt.
		rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The long press opens a framework AlertDialog; its adapter entries are matched by text
		// and clicked by position.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(entry)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		// The Ringtone test relies on this error to detect an entry the menu leaves out.
		throw new AssertionError(entry + " is not in the menu");
	}

	/** A row's text in the latest dialog, null when the row is hidden. */
	static String row(int id) {
		TextView text = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden row gives null, so a hidden row can be told from an empty one.
		return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}

	Dialog showInfo(Audio517849 screen, int row) {
		choose(screen, row, "Track info");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	void waitForInfo() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The context menu is a framework AlertDialog, so waiting for the support class
				// skips it and the progress dialog and stops at the info dialog.
				return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog;
			}
		});
	}

	@Test
	public void streamInfoComesFromTheStatusPageAndSurvivesRotation() {
		Audio517849 screen = launch();
		host.pump();
		showInfo(screen, 2);
		waitForInfo();
		for (int turn = 0; turn < 2; turn++) {
			// The title row joins the item's title and the song title from the status page with a
			// blank line.
			assertEquals("Manalon Radio\n\nchime", row(R.id.title_text));
			assertEquals("Stream is online\nListeners: 0 of 32\nPeak listeners: 0\n"
					+ "Unique listeners: 0\nBitrate: 128 kbps", row(R.id.shoutcast_text));
			assertEquals("The live stream.", row(R.id.description_text));
			assertNull(row(R.id.artist_text));
			assertNull(row(R.id.album_text));
			assertNull(row(R.id.year_text));
			// On the second pass the same rows are checked on the dialog restored after
			// recreation.
			controller.recreate();
			host.pump();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void failedPageShowsTheItemAndCancelShowsNothing() throws Exception {
		Audio517849 screen = launch();
		host.pump();
		// the stream's server takes the connection and never answers until it is closed
		ServerSocket silent = new ServerSocket(0);
		AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
				.getAdapter()).playlist.getItem(2);
		// Pointing the stream row here makes its fetch hang.
		stream.uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";

		Dialog progress = showInfo(screen, 2);
		// Taken before cancelling, so the test can wait for this task to finish.
		final AsyncTask task = screen.pendingTask;
		progress.cancel();
		host.pump();
		// Closing the socket ends the blocked fetch so the task can reach FINISHED.
		silent.close();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		// The latest dialog is still the cancelled progress one, so no info dialog followed.
		assertTrue(ShadowDialog.getLatestDialog() == progress);

		// now nothing listens there: the item's own title and description, no stream rows
		showInfo(screen, 2);
		waitForInfo();
		assertEquals("Manalon Radio", row(R.id.title_text));
		assertEquals("The live stream.", row(R.id.description_text));
		assertNull(row(R.id.shoutcast_text));
	}
}
