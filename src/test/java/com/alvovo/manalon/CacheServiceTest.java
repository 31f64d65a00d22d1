/*
 * Starts AudioCacheService with action intents and checks its downloads, deletes, saves, loads and
 * merges through the statuses it records, the events its helpers log and the local broadcasts it
 * sends. Downloads fetch either the chime source, 6200 bytes long, or a file that answers HTTP
 * 404. Saving and loading use named map files in the app's file area. The tests also check that a
 * download started for one cache file is written into that file after another file is selected,
 * and how AudioCacheMap.merge settles a key that both maps hold.
 */
package com.alvovo.manalon;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest extends CacheTestSupport
{
	static final String WELCOME = "http://127.0.0.1:8917/audio/welcome.ogg";
	AudioCacheService service;

	@Before
	public void findService() {
		service = host.get(AudioCacheService.class);
	}

	/**
	 * Each action is a full intent aimed at the service, with the source URI in the FROM_URI
	 * extra.
	 */
	Intent cache(String action, String uri) {
		return new Intent("com.alvovo.manalon.AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", uri);
	}

	@Test
	public void downloadCachesTheTrackAndDeleteRemovesIt() throws Exception {
		final Notification[] shown = new Notification[1];
		IntentFilter progress = new IntentFilter(FileDownloader.broadcast_PROGRESS);
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		// Captures the notification while progress is being sent, because it is checked only after
		// the download has ended.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				shown[0] = downloadNotification();
			}
		}, progress);
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// With AUTOPLAY and its intent, the service sends that PendingIntent, which is checked
		// below as the test.PLAY broadcast.
		app.startService(cache("DOWNLOAD", CHIME).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		host.pump();
		final CacheItem item = service.getItem(CHIME);
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(CHIME));
		assertTrue(item.cached);
		// The file lands in the map's folder and holds all 6200 bytes, and the notification's
		// progress maximum matches that size.
		assertEquals(service.cacheMap.getFolder(), new File(item.filename).getParent());
		assertEquals(6200, new File(item.filename).length());
		assertEquals(item.filename, last("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals(6200, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("test.PLAY", Shadows.shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second download of a cached track gives ALREADY_IN_CACHE with the same path and adds
		// no statuses.
		app.startService(cache("DOWNLOAD", CHIME));
		host.pump();
		assertEquals(item.filename, last("AudioCache.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// OVERWRITE downloads it again
		Files.write(new File(item.filename).toPath(), new byte[] {1});
		app.startService(cache("DOWNLOAD", CHIME).putExtra(X + "OVERWRITE", true));
		host.pump();
		assertEquals(6200, new File(service.getItem(CHIME).filename).length());

		app.startService(cache("DELETE", CHIME));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return last("AudioCache.DELETED") != null;
			}
		});
		assertFalse(new File(item.filename).exists());
		assertFalse(service.getItem(CHIME).cached);
		// Each download adds QUEUED, DOWNLOADING and DOWNLOADED and the delete adds READY; the
		// second group comes from the OVERWRITE run, while the ALREADY_IN_CACHE request added
		// nothing.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY", "QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"),
				statuses(CHIME));
	}

	@Test
	public void eachDownloadIsCountedOnceAndTheForegroundEndsWithTheLast() {
		app.startService(cache("DOWNLOAD", CHIME));
		app.startService(cache("DOWNLOAD", CHIME)); // pending: not started twice
		host.pump();
		// One download runs for the two requests, and once it ends the notification is gone.
		assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events("FileDownloader"));
		assertNull(downloadNotification());
		app.startService(cache("DOWNLOAD", CHIME)); // already cached: nothing to wait for
		host.pump();
		String none = "http://127.0.0.1:8917/audio/none.ogg";
		app.startService(cache("DOWNLOAD", none)); // fails: the error names the track
		host.pump();
		Intent error = last("AudioCache.ERROR");
		assertEquals(none, error.getStringExtra(X + "FILE"));
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").startsWith("HTTP 404"));
		// With external storage removed the download is refused, and no download notification is
		// left showing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		app.startService(cache("DOWNLOAD", WELCOME)); // refused
		host.pump();
		assertNotNull(last("AudioCache.ALREADY_IN_CACHE"));
		assertNull(downloadNotification());
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedAndALoadAskedForMeanwhileReadsItBackAfterwards() throws Exception {
		// a.dat becomes the service's current map file.
		service.selectFile("a.dat", false);
		host.pump();
		service.setStatus(CHIME, CacheItem.Status.DOWNLOADING);
		Intent save = new Intent("com.alvovo.manalon.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		for (int i = 0; i < 2; i++) { // the second finds nothing changed
			// ONLY_IF_CHANGED writes once after the status change and skips the second run, so
			// only one SAVED is logged.
			app.startService(new Intent(save).putExtra(X + "ONLY_IF_CHANGED", true));
			host.pump();
		}
		assertEquals(asList("SAVED"), events("AudioCacheSaver"));
		assertTrue(app.getFileStreamPath("a.dat").exists());
		// a change made while a save runs is still to be saved afterwards
		app.startService(save);
		host.deliverStarted();
		Thread.sleep(2);
		// The status changes between delivering the save and pumping it, so the change lands while
		// that save is under way; the later ONLY_IF_CHANGED save still writes, which gives three
		// SAVED.
		service.setStatus(WELCOME, CacheItem.Status.QUEUED);
		host.pump();
		app.startService(new Intent(save).putExtra(X + "ONLY_IF_CHANGED", true));
		host.pump();
		assertEquals(asList("SAVED", "SAVED", "SAVED"), events("AudioCacheSaver"));
		Intent load = new Intent("com.alvovo.manalon.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
		app.startService(save);
		app.startService(new Intent(load).putExtra(X + "FILENAME", "a.dat"));
		host.deliverStarted();
		assertNull(host.get(AudioCacheLoader.class)); // waits for the save
		host.pump();
		// FILE_NOT_FOUND comes from selecting a.dat before it had ever been saved, and this load
		// adds LOADED.
		assertEquals(asList("FILE_NOT_FOUND", "LOADED"), events("AudioCacheLoader"));
		// read back: a download running when the map was written is queued
		assertEquals(CacheItem.Status.QUEUED, service.getItem(CHIME).status);
		// The loaded map replaces the service's map and is registered under a.dat.
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("a.dat"));
		// a file other than the current one loads each time it is asked for
		app.startService(new Intent(save).putExtra(X + "FILENAME", "b.dat"));
		for (int i = 0; i < 2; i++) {
			app.startService(new Intent(load).putExtra(X + "FILENAME", "b.dat"));
			host.pump();
		}
		// Each of the two loads of b.dat adds a LOADED, even though the file is the same both
		// times.
		assertEquals(asList("FILE_NOT_FOUND", "LOADED", "LOADED", "LOADED"), events("AudioCacheLoader"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		service.selectFile("a.dat", false);
		// The download starts while a.dat is current and ends after b.dat is selected, so it is
		// recorded in a.dat's file and b.dat's map never holds the chime.
		service.downloadFile(CHIME);
		service.selectFile("b.dat", false);
		host.pump();
		AudioCacheMap a = AudioCacheLoader.readFile(app, "a.dat");
		assertTrue(a.isCached(CHIME));
		assertEquals(CacheItem.Status.DOWNLOADED, a.getItem(CHIME).status);
		assertFalse(service.cacheMap.contains(CHIME));
		assertNotNull(last("AudioCache.DOWNLOADED"));
		assertNull(downloadNotification());
		// a file the updater cannot read: the download still ends
		service.selectFile("a.dat", false);
		// With no map registered for a.dat and only one byte in its file, the updater has to read
		// the file and fails; the first SAVED comes from the earlier chime download.
		AudioCacheService.registerCacheMap("a.dat", null);
		Files.write(app.getFileStreamPath("a.dat").toPath(), new byte[] {9});
		service.downloadFile(WELCOME);
		service.selectFile("b.dat", false);
		host.pump();
		assertEquals(asList("SAVED", "ERROR"), events("AudioCacheUpdater"));
		// The foreground notification still ends after the updater's error.
		assertNull(downloadNotification());
	}

	@Test
	public void mergeAddsMissingEntriesPrefersCachedOnesAndDeletesTheOtherCopy() throws Exception {
		File mine = new File(app.getFilesDir(), "m"), theirs = new File(app.getFilesDir(), "t");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		final List<String> deleted = new ArrayList<>();
		// The delete listener records each key together with whether its file was deleted.
		AudioCacheMap ours = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
			public void onFileDeleted(String key, String path, boolean success) {
				deleted.add(key + success);
			}
		});
		AudioCacheMap other = new AudioCacheMap(null);
		ours.setFilePath("a", mine.getPath());
		ours.setCached("a", true);
		other.setFilePath("a", theirs.getPath());
		other.setCached("a", true);
		ours.setStatus("b", CacheItem.Status.QUEUED);
		other.setCached("b", true);
		other.setStatus("c", CacheItem.Status.ERROR);
		// For a, both copies are cached, so ours keeps its own path and the other copy's file is
		// deleted; b is taken as cached from the other map, and c, which ours lacks, is added with
		// its ERROR status.
		ours.merge(other);
		assertEquals(mine.getPath(), ours.getFilePath("a"));
		assertTrue(mine.exists());
		assertFalse(theirs.exists());
		assertEquals(asList("atrue"), deleted);
		assertTrue(ours.isCached("b"));
		assertEquals(CacheItem.Status.ERROR, ours.getItem("c").status);
	}
}
