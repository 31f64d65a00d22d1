/*
 * Drives AudioService through intents started on the Robolectric app, pumping the host after each
 * one, and checks its state, now-playing text and position as one string built by now().
 * ShadowMediaPlayer gives three sources of one second each, so idling the main looper moves play
 * time forward and ends tracks. The service's error broadcasts are collected in errors in the
 * order they are sent. The tests cover plain playback and failures, what follows a track's end
 * under repeat and shuffle, and a play request that is held until its playlist is loaded.
 */
package com.alvovo.manalon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

/** The service's rules: its state changes, how it goes on at a track's end, its kept play request. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends ScreenTestSupport
{
	/**
	 * U plus a digit gives each track's data source, while E and A are the prefixes of the extra
	 * and action names the service reads.
	 */
	static final String U = "http://127.0.0.1:8917/t", E = "com.alvovo.manalon.extra.", A = "com.alvovo.manalon.audio.action.";
	AudioService service;
	final List<String> errors = new ArrayList<>();

	/** Three tracks of one second each; the service runs in the host. */
	@Before
	public void tracks() {
		for (int i = 0; i < 3; i++) {
			// Each MediaInfo gives its source a 1000 ms duration and no preparation delay, which
			// the end-of-track test idles through.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(U + i), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		service = host.get(AudioService.class);
		IntentFilter filter = new IntentFilter("com.alvovo.manalon.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Each error message is recorded, so tests can assert the exact sequence of
				// errors.
				errors.add(i.getStringExtra(E + "ERROR_MESSAGE"));
			}
		}, filter);
	}

	Playlist playlist(String id) {
		// Every playlist holds the same three tracks titled a, b and c, so only its id tells two
		// playlists apart.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
		expander.setTracks(new String[] {U + 0, U + 1, U + 2}, new String[] {"a", "b", "c"}, null, null);
		return expander.build();
	}

	Intent play(int index) {
		return new Intent(A + "PLAY").putExtra(E + "TRACK_INDEX", index);
	}

	void send(Intent intent) {
		app.startService(intent.setClass(app, AudioService.class));
		// Pumping after each start lets the service handle the intent before the test reads its
		// state.
		host.pump();
	}

	void send(String action) {
		send(new Intent(A + action));
	}

	void idle(long ms) {
		// Advancing the main looper's clock plays the shadow media player forward by ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	String now() {
		// A stopped service has an empty title and position -1, which gives "Stopped  -1" with two
		// spaces.
		return service.getState() + " " + service.getNowPlayingText() + " " + service.getCurrentPosition();
	}

	@Test
	public void playPauseResumeSeekStopAndFailures() {
		// Playing with no playlist set, and then an index past the three tracks, each add an error
		// and start nothing.
		send(play(0));
		service.setPlaylist(playlist("p"));
		send(play(5));
		assertEquals(Arrays.asList("No playlist to play", "No track to play"), errors);
		send(play(1));
		idle(400);
		send("PAUSE");
		idle(300);
		send("PAUSE");
		// The position stayed at 400 through the 300 ms idle, and the second PAUSE left the track
		// paused rather than resuming it.
		assertEquals("Paused b 400", now());
		send(play(1));
		// Playing the paused track again resumes from 400 instead of starting over.
		assertEquals("Playing b 400", now());
		service.seekTo(900);
		host.pump();
		assertEquals("Playing b 900", now());
		send("STOP");
		// A seek while stopped has no effect, and the position stays at -1.
		service.seekTo(100);
		assertEquals("Stopped  -1", now());
		assertEquals(-1, service.getDuration());
		ShadowMediaPlayer.addException(DataSource.toDataSource(U + 2), new IOException());
		send(play(2));
		assertEquals("Stopped  -1", now());
		// A source that throws on load leaves the service stopped and adds a third error that
		// names the track's title.
		assertEquals("Unable to play c", errors.get(2));
	}

	@Test
	public void theEndOfATrackFollowsRepeatAndShuffle() {
		Playlist p = playlist("p");
		service.setPlaylist(p);
		send(play(1));
		// Track b ends after 1000 ms and play moves on to c; when c, the last track, ends, play
		// stops.
		idle(1000);
		assertEquals("Playing c 0", now());
		idle(1000);
		assertEquals("Stopped  -1", now());
		// ONE_TRACK replays a from the start, and ALL_TRACKS wraps from c back to a.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(play(0));
		idle(1000);
		assertEquals("Playing a 0", now());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(play(2));
		idle(1000);
		assertEquals("Playing a 0", now());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With the order 2, 0, 1, a follows c and b follows a; PREVIOUS twice from b goes back to
		// c, the 2000 ms idle plays c and then a through to b, and b's end stops play because b is
		// last in the order.
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		send(play(2));
		idle(1000);
		assertEquals("Playing a 0", now());
		send("NEXT");
		assertEquals("Playing b 0", now());
		send("PREVIOUS");
		send("PREVIOUS");
		assertEquals("Playing c 0", now());
		idle(2000);
		assertEquals("Playing b 0", now());
		idle(1000);
		assertEquals("Stopped  -1", now());
	}

	@Test
	public void aRequestForAnotherPlaylistWaitsUntilItIsLoaded() {
		service.setPlaylist(playlist("p"));
		// A request that names playlist q, not the current p, sends the load PendingIntent and is
		// kept.
		send(play(2).putExtra(E + "PLAYLIST_ID", "q").putExtra(E + "PLAYLIST_LOAD_INTENT",
				PendingIntent.getBroadcast(app, 0, new Intent("load"), 0)));
		assertEquals("load", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// A loaded playlist with another id leaves the request waiting and keeps p as the current
		// playlist.
		AudioService.onPlaylistLoaded(playlist("r"));
		host.pump();
		assertEquals("Stopped  -1 p", now() + " " + service.getPlaylist().id);
		Playlist q = playlist("q");
		AudioService.onPlaylistLoaded(q);
		host.pump();
		assertSame(q, service.getPlaylist());
		// The matching playlist becomes current and plays the kept index 2.
		assertEquals("Playing c 0 2", now() + " " + q.getCurrentIndex());
		send(play(1).putExtra(E + "PLAYLIST_ID", "s"));
		// STOP after the request for s drops it, so loading s later changes nothing.
		send("STOP");
		AudioService.onPlaylistLoaded(playlist("s"));
		host.pump();
		assertEquals("Stopped  -1 q", now() + " " + service.getPlaylist().id);
		// A kept request whose index 7 lies past the loaded tracks is reported as an error that
		// uses its TITLE extra.
		send(play(7).putExtra(E + "PLAYLIST_ID", "t").putExtra(E + "TITLE", "x"));
		AudioService.onPlaylistLoaded(playlist("t"));
		host.pump();
		assertEquals(Arrays.asList("Unable to play x"), errors);
	}
}
