package com.alvovo.manalon;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app's
 * private storage, and broadcasts the outcome locally. It is started with startForegroundService,
 * so each start puts it in the foreground with a small notification until the write is done.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.alvovo.manalon.extra.FILENAME";

	private static final String BROADCAST_PREFIX = "com.alvovo.manalon.AudioCacheSaver.broadcast.";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

	/** The channel AudioCacheService uses for its download notification. */
	static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x0ac5a7e1;

	/** Keeps the saver and the updater from writing a cache file at the same time. */
	private static final Object FILE_LOCK = new Object();

	/**
	 * Set on the main thread by onDestroy while onHandleIntent may still run on the worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	} // AudioCacheSaver

	/**
	 * Builds the notification that the saver and the updater show while in the foreground,
	 * creating the "audio_cache" channel first (with the settings AudioCacheService gives it).
	 */
	static Notification buildNotification(Context context, int textId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			NotificationManager manager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_upload)
				.setContentTitle(context.getString(textId))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	} // buildNotification

	/**
	 * Writes the map to the named private file. It is written to a temporary file first and then
	 * renamed over the old one, so a failed write leaves the old file whole.
	 */
	static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
		synchronized (FILE_LOCK) {
			String tempName = fileName + ".tmp";
			File temp = context.getFileStreamPath(tempName);
			try {
				OutputStream out = new BufferedOutputStream(
						context.openFileOutput(tempName, Context.MODE_PRIVATE));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				if (!temp.renameTo(context.getFileStreamPath(fileName))) {
					throw new IOException("Unable to replace " + fileName);
				}
			} finally {
				temp.delete();
			}
		}
	} // writeFile

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification(this, R.string.audio_cache_saving));
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result;
		if (map == null) {
			result = BROADCAST_ERROR;
		} else if (cancelled) {
			result = BROADCAST_CANCELLED;
		} else {
			try {
				writeFile(this, fileName, map);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
				result = BROADCAST_ERROR;
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	} // onHandleIntent

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	} // onDestroy
}
