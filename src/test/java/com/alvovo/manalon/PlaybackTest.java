/*
 * Drives the Audio517849 player screen under Robolectric and checks what AudioService and the
 * views report. media registers fake durations for the shipped tracks with ShadowMediaPlayer. open
 * launches the activity offline and pumps the service host. The helpers tap, click, menu, context
 * and idle each perform one user action or clock step and then pump, so assertions see the settled
 * state. showing folds the service state, the title and the marked row into one string, such as
 * "Playing Chime 1". The tests cover playback, pausing, stopping, navigation, shuffle and repeat,
 * seeking, sharing, context items, a play request that waits for a downloaded playlist, and
 * auto-play when the screen rebinds.
 */
package com.alvovo.manalon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.alvovo.manalon.AudioService.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

/** The player jobs run from the screen, with the service joined to it through the service host. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends ScreenTestSupport
{
	/**
	 * S is the prefix of the player's broadcast actions; CHIME is the remote track whose fake
	 * duration media sets.
	 */
	static final String CHIME = "http://127.0.0.1:8917/audio/chime.ogg", S = "com.alvovo.manalon.broadcast.";
	Audio517849 screen;
	/**
	 * Filled by the receiver that the first test registers, one entry per player broadcast.
	 */
	final List<String> log = new ArrayList<>();

	/** Registers the shipped tracks with the player shadow: welcome 4 s, chime 3 s, stream, m3u 2 s. */
	@Before
	public void media() throws Exception {
		// Asset file descriptors are turned into a string that depends only on the offset, so the
		// source registered for welcome.ogg here matches the one the player opens.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		AssetFileDescriptor fd = app.getAssets().openFd("welcome.ogg");
		media(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), 4000);
		media(DataSource.toDataSource(CHIME), 3000);
		// 600000 ms is far longer than any clock step in these tests, so the stream never reaches
		// its end.
		media(DataSource.toDataSource("http://127.0.0.1:8917/stream"), 600000);
		media(DataSource.toDataSource("http://127.0.0.1:8917/audio/playlist.m3u"), 2000);
	}

	static ShadowMediaPlayer.MediaInfo media(DataSource source, int duration) {
		// The second argument is the preparation delay; 0 means prepare completes at once.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		ShadowMediaPlayer.addMediaInfo(source, info);
		return info;
	}

	/** Launches offline, so the list is the four rows of the arrays. */
	Audio517849 open(Intent intent) {
		// This must come before buildActivity, so the offline state is already in place when the
		// screen starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller = Robolectric.buildActivity(Audio517849.class, intent).setup();
		screen = controller.get();
		host.pump();
		return screen;
	}

	void open() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	AudioService service() {
		return host.get(AudioService.class);
	}

	void tap(int row) {
		rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.pump();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.pump();
	}

	void context(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		// The screen must report the item as handled; its group and item ids are set directly on a
		// RoboMenuItem, with no menu shown.
		assertTrue(screen.onContextItemSelected(item));
		host.pump();
	}

	void idle(long ms) {
		// Advances the main looper clock, which moves the shadow player's position and fires
		// posted timers, and then lets the service work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The playing state, the title and the current row as the screen shows them. */
	String showing() {
		rowTitles(screen);
		RecyclerView list = screen.findViewById(R.id.recycler);
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			// Appends the index of each row whose marker is visible: one marked row 1 gives "1",
			// and none gives "". An empty title therefore shows as "Stopped  1".
			rows += (list.getChildAt(i).findViewById(R.id.track_current).getVisibility() == View.VISIBLE) ? i : "";
		}
		return service().getState() + " " + text(R.id.track_title) + " " + rows;
	}

	@Test
	public void tappingARowPlaysAnAssetARemoteFileAndAStream() {
		open();
		IntentFilter filter = new IntentFilter();
		for (String action : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
			filter.addAction(S + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// A state broadcast logs its state; any other logs its text and its position with
				// -1 as the default, so a title change reads "Welcome-1" and a position change
				// with no text reads "null0".
				String e = "com.alvovo.manalon.extra.", state = i.getStringExtra(e + "STATE");
				log.add(i.getAction().substring(S.length()) + " " + ((state != null) ? state :
						i.getStringExtra(e + "NOW_PLAYING_TEXT") + i.getIntExtra(e + "SEEK_POSITION", -1)));
			}
		}, filter);
		tap(0);
		// The expected sequence for one tap: preparing, new title, track change, playing, position
		// reset.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Welcome-1", "TRACK_CHANGED null-1",
				"STATE_CHANGED Playing", "POSITION_CHANGED null0"), log);
		assertEquals("Playing Welcome 0", showing());
		// 4000 ms is both the seek bar's maximum and the 0:04 label, so the bar counts in
		// milliseconds.
		assertEquals("0:00 4000 0:04", text(R.id.time_current) + " " +
				((SeekBar) screen.findViewById(R.id.seekbar)).getMax() + " " + text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play) && screen.findViewById(R.id.seekbar).isEnabled());
		// Two seconds of clock move the position label from 0:00 to 0:02.
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));
		tap(1);
		assertEquals("Playing Chime 1", showing());
		tap(2);
		assertEquals("Playing Manalon Radio 2", showing());
		assertTrue(service().isStreaming());
	}

	@Test
	public void pauseBlinksStopResetsAndAnErrorShowsAsTheTitle() {
		open();
		tap(1);
		idle(1000);
		click(R.id.pause);
		assertEquals("Paused Chime 1", showing());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// While paused, the time label is hidden after 500 ms and shown again after 1000 ms.
		idle(500);
		assertFalse(shown(R.id.time_current));
		idle(500);
		assertTrue(shown(R.id.time_current));
		idle(500);
		click(R.id.play);
		assertEquals("Playing Chime 1", showing());
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
		// The clock steps after the pause do not move the position, so it stays near the 1000 ms
		// played before it, within a 100 ms tolerance.
		assertEquals(1000, service().getCurrentPosition(), 100);
		menu(R.id.stop);
		// Stop keeps row 1 marked but clears the title.
		assertEquals("Stopped  1", showing());
		assertEquals("0:00 0", text(R.id.time_current) + " " + ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		// Registers the chime again, this time with an error scheduled 500 ms in; addMediaInfo
		// replaces the earlier entry for the same source.
		media(DataSource.toDataSource(CHIME), 3000).scheduleErrorAtOffset(500, 1, -1004);
		tap(1);
		// 600 ms passes the 500 ms error point, after which the test expects the error text as the
		// title.
		idle(600);
		assertEquals("Stopped Unable to play Chime 1", showing());
	}

	@Test
	public void previousNextAndTheEndOfATrackMoveThroughTheList() {
		open();
		tap(1);
		click(R.id.next);
		assertEquals("Playing Manalon Radio 2", showing());
		click(R.id.prev);
		assertEquals("Playing Chime 1", showing());
		// 3000 ms is the chime's full length, so the track ends and the next row starts.
		idle(3000);
		assertEquals("Playing Manalon Radio 2", showing());
		tap(3);
		// Row 3 is the last row; after its 2000 ms the test expects a stop, with no move back to
		// the first row.
		idle(2000);
		assertEquals("Stopped  3", showing());
		// the service plays another playlist: the buttons move this list's current row
		Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
		// With another playlist in the service, next and prev move only the screen's marked row,
		// wrapping from 3 to 0 and back, while the service keeps the other playlist.
		service().setPlaylist(other);
		click(R.id.next);
		assertEquals("Stopped  0", showing());
		click(R.id.prev);
		assertEquals("Stopped  3", showing());
		assertSame(other, service().getPlaylist());
	}

	@Test
	public void shuffleAndRepeatAreStoredShownAndAppliedToTheService() {
		open();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle), repeat = screen.findViewById(R.id.indicator_repeat);
		SharedPreferences prefs = app.getSharedPreferences("com.alvovo.manalon.AudioActivity", 0);
		// The indicator's filter while shuffle is off, compared with equals after each change.
		Object off = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
		assertEquals(off, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			// After click i the expected mode is values()[(i + 1) % 3]: clicks 0, 1 and 2 give
			// indexes 1, 2 and 0, so the cycle ends back at values()[0].
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(mode.name(), prefs.getString("REPEAT_MODE", ""));
			assertEquals(mode, service().getRepeatMode());
			// The first state has its own icon; the last two expect the same drawable.
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
		}
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		open();
		tap(1);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag (fromUser true) to 2000 ms, without moving
		// the bar itself first.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2000, service().getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shareSendsWhatIsPlayingAndGoToCurrentTrackShowsItsToast() {
		open();
		tap(1);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime " + CHIME, share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlayRequestAfterADownloadWaitsForItsPlaylist() {
		// Uses the inherited launch instead of open, then waits until the playlist manager's
		// stored status is SAVED before acting.
		screen = launch();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Audio517849_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED;
			}
		});
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The service holds another playlist, so the play request must switch to the screen's
		// list; the test expects the saved playlist's id, index 1 and Chime.
		service().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
		context(11, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return service().isPlaying();
			}
		});
		assertEquals("Audio517849/playlist_957277_828981_517849 1 Chime", service().getPlaylist().id + " " +
				service().getPlaylist().getCurrentIndex() + " " + service().getNowPlayingText());
	}

	@Test
	public void contextItemsPlayPauseStopAndRewindATrack() {
		open();
		context(14, 0);
		assertEquals("Playing Welcome 0", showing());
		context(15, 1);
		assertEquals("Playing Chime 1", showing());
		context(16, 0);
		context(17, 0);
		assertEquals("Playing Chime 1", showing());
		idle(1000);
		AudioCacheService cache = host.get(AudioCacheService.class);
		// Sets a cached progress of 40 for the chime, which the next context item is expected to
		// reset to 0 along with the play position.
		cache.updateProgress(CHIME, 40);
		context(18, 1);
		assertEquals(0, service().getCurrentPosition());
		assertEquals(0, cache.cacheMap.getItem(CHIME).progress);
		context(16, 1);
		assertEquals("Paused Chime 1", showing());
		context(17, 1);
		assertEquals("Stopped  1", showing());
	}

	@Test
	public void startBindsTheServiceAndAutoPlaysOnce() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// AutoPlayTrack 2 starts row 2 as soon as the screen opens.
		open(intent.putExtra("AutoPlayTrack", 2));
		assertEquals("Playing Manalon Radio 2", showing());
		Playlist held = service().getPlaylist();
		menu(R.id.stop);
		// A full restart of the same activity must not auto-play again, so the state stays stopped
		// on row 2.
		controller.pause().stop().start().resume();
		host.pump();
		assertEquals("Stopped  2", showing());
		tap(1);
		// After the activity is destroyed and a new one opens, the service keeps the same playlist
		// object and goes on playing row 1.
		controller.pause().stop().destroy();
		open();
		assertSame(held, service().getPlaylist());
		assertEquals("Playing Chime 1", showing());
	}
}
