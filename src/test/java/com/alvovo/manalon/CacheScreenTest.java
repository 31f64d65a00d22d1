/*
 * Launches the Audio517849 screen offline with a given cache map registered as audio_cache.dat,
 * and checks through context menu items that row actions reach AudioCacheService and AudioService.
 * The first test checks the start-up pass over cached entries, then a cancelled download, then a
 * download and delete done once with the screen running and once after it is stopped, and last
 * playing a row from the cache. The second test checks that the screen's own cache file is merged
 * into the shared map once and then removed.
 */
package com.alvovo.manalon;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest extends CacheTestSupport
{
	static final String STREAM = "http://127.0.0.1:8917/stream";
	Audio517849 screen;
	AudioCacheService service;

	/** Starts the screen offline, so the list comes straight from the arrays, with this cache already loaded. */
	void start(AudioCacheMap loaded) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CHIME), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioCacheService.registerCacheMap("audio_cache.dat", loaded);
		screen = launch();
		service = host.get(AudioCacheService.class);
	}

	void select(int action, int row) {
		// The item id carries the row and the group id the action, which is how
		// onContextItemSelected tells them apart.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(action);
		assertTrue(screen.onContextItemSelected(item));
	}

	void waitUntil(final String key, final boolean cached, final CacheItem.Status status) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the cached flag and the item's status both match at the same time.
				return (service.isCached(key) == cached) && (service.getItem(key).status == status);
			}
		});
	}

	@Test
	public void contextItemsDownloadPlayCancelAndDeleteTheTrackOfTheirRow() throws Exception {
		File kept = new File(app.getFilesDir(), "welcome.ogg");
		assertTrue(kept.createNewFile());
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.setStatus("welcome.ogg", CacheItem.Status.DOWNLOADED);
		loaded.setFilePath("welcome.ogg", kept.getPath());
		loaded.setStatus(STREAM, CacheItem.Status.PLAYING);
		start(loaded);
		// CacheStateTask: a downloaded file that is there is cached, a track that does not play is stopped
		waitUntil("welcome.ogg", true, CacheItem.Status.DOWNLOADED);
		waitUntil(STREAM, false, CacheItem.Status.STOPPED);

		// 13 while the download of row 1 runs (the stand-in sends the chime too fast to cancel)
		AudioItem track = host.get(AudioService.class).getPlaylist().getItem(1);
		// The slow source keeps the download running long enough for the cancel to arrive.
		track.uri = slowUri();
		select(12, 1);
		host.deliverStarted();
		awaitAsked();
		select(13, 1);
		host.deliverStarted();
		// The latch is released only after the cancel has been delivered, so the cancel reaches a
		// download that is still in progress.
		release.countDown();
		host.pump();
		assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(track.uri));
		assertFalse(service.isCached(track.uri));
		// Restoring the chime lets the later rounds download a source that finishes.
		track.uri = CHIME;

		// The same download and delete run twice, the second time after the screen has been
		// stopped.
		for (int round = 0; round < 2; round++) {
			if (round == 1) {
				controller.pause().stop(); // the service is not bound: by intent
			}
			select(12, 1);
			host.pump();
			// The file already exists once the pump ends, before the status is waited for.
			assertTrue(new File(service.getFilePath(CHIME)).exists());
			waitUntil(CHIME, true, CacheItem.Status.DOWNLOADED);
			select(19, 1);
			// After the delete the entry stays in the map with READY status, and its file is gone.
			waitUntil(CHIME, false, CacheItem.Status.READY);
			assertFalse(new File(service.getFilePath(CHIME)).exists());
		}
		select(11, 1);
		host.pump();
		AudioService player = host.get(AudioService.class);
		assertTrue(service.isCached(CHIME));
		// Playing the row plays the cached chime through AudioService under the title Chime.
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals("Chime", player.getCurrentItem().title);
	}

	@Test
	public void theScreensOwnCacheFileIsMergedIntoTheSharedOneOnce() throws Exception {
		AudioCacheMap own = new AudioCacheMap(null);
		own.setStatus(CHIME, CacheItem.Status.ERROR);
		// The screen's own file holds an ERROR status for the chime that the shared map does not
		// have.
		AudioCacheSaver.writeFile(app, "Audio517849_cache.dat", own);
		final File file = app.getFileStreamPath("Audio517849_cache.dat");
		start(new AudioCacheMap(null));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !file.exists();
			}
		});
		// The ERROR status shows the entry came from the merged file; the shared map stays
		// registered under audio_cache.dat, and the screen's own file name has no map.
		assertEquals(CacheItem.Status.ERROR, service.getItem(CHIME).status);
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
		assertNull(AudioCacheService.getCacheMap("Audio517849_cache.dat"));
		// a file that turns up again is not merged at the next start
		AudioCacheSaver.writeFile(app, "Audio517849_cache.dat", own);
		controller.pause().stop().start();
		host.pump();
		assertTrue(file.exists());
		// Only one load event is logged over both starts, and the restart leaves the rewritten
		// file in place.
		assertEquals(asList("LOADED"), events("AudioCacheLoader"));
	}
}
