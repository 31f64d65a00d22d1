package com.alvovo.manalon;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected:
 * the track is marked cached and DOWNLOADED, with the downloaded path, in the map registered under
 * that file's name (or else in the file itself), and the file is written. The outcome is
 * broadcast locally with the request's key, path and autoplay extras. It is started with
 * startForegroundService, so each start puts it in the foreground until the write is done.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.alvovo.manalon.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.alvovo.manalon.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.alvovo.manalon.extra.KEY";
	private static final String EXTRA_PATH = "com.alvovo.manalon.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.alvovo.manalon.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.alvovo.manalon.extra.AUTOPLAY_INTENT";

	private static final String BROADCAST_PREFIX = "com.alvovo.manalon.AudioCacheUpdater.broadcast.";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

	private static final int NOTIFICATION_ID = 0x0ac5a7e2;

	/**
	 * Set on the main thread by onDestroy while onHandleIntent may still run on the worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	} // AudioCacheUpdater

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID,
				AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			setDownloaded(intent);
		}
		stopForeground(true);
	} // onHandleIntent

	/**
	 * A cache file that does not exist yet is created holding just this track.
	 */
	private void setDownloaded(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.readFile(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			if (cancelled) {
				result = BROADCAST_CANCELLED;
			} else {
				map.setFilePath(key, path);
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.writeFile(this, fileName, map);
				result = BROADCAST_SAVED;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
		broadcast.putExtra(EXTRA_KEY, key);
		broadcast.putExtra(EXTRA_PATH, path);
		broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplayIntent != null) {
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	} // setDownloaded

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
