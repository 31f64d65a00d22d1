/*
 * Exercises the LOAD, EXPAND, SAVE and CANCEL commands of Audio517849_PlaylistManager through the
 * helpers of PlaylistTestSupport. As used here, manager and expand build the commands, run takes
 * one or more intents and returns the resulting broadcasts as strings such as "ERROR
 * ERROR_LOADING", and status reads the stored PlaylistStatus. The current playlist is static
 * state, set and read through setCurrentPlaylist and getCurrentPlaylist, so each test sets it
 * before issuing a command. Cases cover a save and load round trip; stale, corrupt, missing and
 * unnamed files; cancelling; expanding while a play request is held; and failed saves.
 */
package com.alvovo.manalon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The playlist manager's LOAD, EXPAND and SAVE, run through the service host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends PlaylistTestSupport
{
	@Test
	public void loadGivesBackTheSavedTracksOrSaysWhyNot() throws Exception {
		// types that the uris alone would not give
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Name");
		// Four parallel arrays, one entry per track: uris, titles, descriptions and types.
		expander.setTracks(new String[] { "a.ogg", "http://h/live.mp3", "http://h/file" },
				new String[] { "A", "B", "C" }, new String[] { "a", "b", "c" },
				new String[] { "asset", "stream", "remote" });
		Playlist saved = expander.build();
		Audio517849_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(asList("PLAYLIST_SAVED"), run(manager("SAVE")));

		// The current playlist is cleared first, so a playlist present after LOAD must have come
		// from the file.
		Audio517849_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList("PLAYLIST_LOADED"), run(manager("LOAD")));
		// A successful load sets the status to FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio517849_PlaylistManager.getCurrentPlaylist();
		assertEquals("pl", loaded.id);
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			AudioItem a = saved.getItem(i);
			AudioItem b = loaded.getItem(i);
			assertEquals(asList(a.uri, a.title, a.description, a.type),
					asList(b.uri, b.title, b.description, b.type));
		}

		// The 5 ms sleep makes the saved file older than a MAX_AGE of 1 ms, so LOAD reports STALE.
		Thread.sleep(5);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"),
				run(manager("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L)));
		// Replaces the file with truncated JSON, which LOAD reports as ERROR_LOADING; once the
		// file is deleted, it reports NOT_FOUND.
		FileOutputStream out = app.openFileOutput(FILE, 0);
		out.write("{\"items\":".getBytes("UTF-8"));
		out.close();
		assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager("LOAD")));
		assertTrue(new File(app.getFilesDir(), FILE).delete());
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager("LOAD")));
		// An empty FILENAME produces an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertEquals(asList("ERROR ERROR_LOADING"), run(manager("LOAD").putExtra(X + "FILENAME", "")));
		// CANCEL is given in the same run as LOAD; the load ends as CANCELLED_LOADING, and the
		// status keeps that value.
		assertEquals(asList("ERROR CANCELLED_LOADING"), run(manager("LOAD"), manager("CANCEL")));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void expandFetchesThePlaylistFileThenSaves() {
		Audio517849_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "Name").build());
		List<String> during = new CopyOnWriteArrayList<>();
		// during is filled while the commands run, and its expected content is checked after the
		// run.
		route(Proxy.NO_PROXY, during);
		// a play request kept for this playlist is served from the expanded tracks
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8917/audio/welcome.ogg"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A PLAY intent for track 4 of playlist pl, queued before EXPAND; in the expanded list,
		// track 4 is the fifth row, welcome.
		Intent play = new Intent("com.alvovo.manalon.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.alvovo.manalon.extra.TRACK_INDEX", 4).putExtra("com.alvovo.manalon.extra.PLAYLIST_ID", "pl");
		// expand(true) is followed by PLAYLIST_SAVED, while expand(false) further down is not.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(play, expand(true)));
		assertEquals("welcome", host.get(AudioService.class).getNowPlayingText());
		assertEquals("[EXPANDING true true true]", during.toString());
		assertEquals(PlaylistStatus.SAVED, status());
		// Neither busy check may still report a running job once the run is over.
		assertFalse(Audio517849_PlaylistManager.isSavingOrExpanding(app)
				|| Audio517849_PlaylistManager.isLoadingOrExpanding(app));

		Playlist expanded = Audio517849_PlaylistManager.getCurrentPlaylist();
		List<String> rows = new ArrayList<>();
		for (AudioItem item : expanded.items) {
			rows.add(item.title + " " + item.uri);
		}
		String at = "http://127.0.0.1:8917/";
		// The first three rows stay as they were, and the two entries from the fetched playlist
		// file are appended with lower-case titles.
		assertEquals(asList("Welcome welcome.ogg", "Chime " + at + "audio/chime.ogg", "Manalon Radio " + at
				+ "stream", "chime " + at + "audio/chime.ogg", "welcome " + at + "audio/welcome.ogg"), rows);
		assertEquals("pl", expanded.id);
		// the saved file loads back as the expanded list
		run(manager("LOAD"));
		// A LOAD right after the save must give back exactly the expanded items.
		assertEquals(expanded.items, Audio517849_PlaylistManager.getCurrentPlaylist().items);

		assertEquals(asList("PLAYLIST_EXPANDED"), run(expand(false)));
		assertEquals(PlaylistStatus.EXPANDED, status());
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), run(expand(true), manager("CANCEL")));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		Audio517849_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, EXPAND fails with ERROR_EXPANDING.
		assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand(true)));
	}

	@Test
	public void saveWritesJsonWithItsTimeOrFails() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl", "Name");
		// Null descriptions and types are accepted here.
		expander.setTracks(new String[] { "a.ogg" }, new String[] { "A" }, null, null);
		Audio517849_PlaylistManager.setCurrentPlaylist(expander.build());
		// Taken before SAVE, so the stored timestamp must be at least this value.
		long before = System.currentTimeMillis();
		assertEquals(asList("PLAYLIST_SAVED"), run(manager("SAVE")));
		org.json.JSONObject json = new org.json.JSONObject(new String(
				java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
		assertTrue(json.getLong("timestamp") >= before);
		assertEquals("a.ogg", json.getJSONArray("items").getJSONObject(0).getString("uri"));

		// An empty FILENAME and a missing playlist both fail with ERROR_SAVING, and the status
		// keeps the latest failure.
		assertEquals(asList("ERROR ERROR_SAVING"), run(manager("SAVE").putExtra(X + "FILENAME", "")));
		Audio517849_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList("ERROR ERROR_SAVING"), run(manager("SAVE")));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}
}
