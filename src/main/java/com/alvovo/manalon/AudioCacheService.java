/*
 * Keeps a map of cached audio files keyed by download URL and coordinates four helper services:
 * the file downloader, the cache loader, the cache saver and the updater. It starts each helper
 * with an intent, and one inner receiver handles that helper's local broadcasts. The receivers
 * update the current AudioCacheMap, the set of pending download keys and the active-download
 * count, then rebroadcast AudioCache actions for the rest of the app. download() puts the service
 * in the foreground, and finishDownload leaves foreground mode once the count reaches zero, after
 * saving the map if it changed since the last save. Maps are shared through a static name-to-map
 * registry, and a load requested while a save runs is queued until the saver reports back.
 */
package com.alvovo.manalon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating to cacheMap, which is the map of the file
 * named by currentFileName.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Receives FileDownloader results. Every state change below needs a non-empty FROM_URI key,
     * and either the download was started for the current cache file or the current map already
     * holds the key. On DOWNLOADED, a download for another file is passed to the updater even when
     * its key is unknown here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra makes is_current false, so such broadcasts are
            // handled only for keys the current map already contains.
            final boolean is_current = ((file_name != null) && file_name.equals(currentFileName));

            if ("com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    if ( is_current || cacheMap.contains(key) ) {

                        final String to_path = intent.getStringExtra("com.alvovo.manalon.extra.TO_PATH");
                        // Marks the key pending whether or not download() already did so, so the
                        // later end broadcast reaches finishDownload. Adding a key that is already
                        // pending changes nothing because pendingDownloads is a set.
                        cacheMap.setStatus(key, (CacheItem.Status.DOWNLOADING));
                        addPendingDownload(key);

                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.alvovo.manalon.AudioCache.broadcast.DOWNLOADING");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra("com.alvovo.manalon.extra.FROM_URI", key);
                        broadcast_intent.putExtra("com.alvovo.manalon.extra.TO_PATH", to_path);
                        localBroadcast.sendBroadcast(broadcast_intent);
                    }
                }
            }

            if ("com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    if ( is_current || cacheMap.contains(key) ) {

                        final String to_path = intent.getStringExtra("com.alvovo.manalon.extra.TO_PATH");

                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // AUTOPLAY and AUTOPLAY_INTENT are read from the downloader's broadcast;
                        // download() sets the same extras on its request. A cancelled
                        // PendingIntent is ignored so the bookkeeping below still runs.
                        final boolean autoplay = intent.getBooleanExtra("com.alvovo.manalon.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.alvovo.manalon.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // is_active must be read before removePendingDownload, which would make
                        // isPending false. Without it finishDownload would be skipped, leaving
                        // activeDownloads above zero and the service in the foreground.
                        boolean is_active = false;

                        if (is_current || isPending(key)) {
                            is_active = true;
                        }

                        removePendingDownload(key);
                        broadcastDownloaded(key, to_path);

                        // Only downloads that this instance counts, meaning those for the current
                        // file or with a pending key, decrement activeDownloads.
                        if (is_active) {
                            finishDownload();
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!is_current) {
                        // startUpdater returns without acting on an empty or missing file name,
                        // key or path. This branch also runs when the current map held the key and
                        // was already updated above.
                        final String to_path = intent.getStringExtra("com.alvovo.manalon.extra.TO_PATH");
                        startUpdater(file_name, key, to_path, intent);
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    if ( is_current || cacheMap.contains(key) ) {

                        // Missing extras default to 0 bytes.
                        final long bytes = intent.getLongExtra("com.alvovo.manalon.extra.PROGRESS_BYTES", 0);
                        final long total_bytes = intent.getLongExtra("com.alvovo.manalon.extra.TOTAL_BYTES", 0);

                        String content_text = "";
                        final String file_path = intent.getStringExtra("com.alvovo.manalon.extra.TO_PATH");

                        if (file_path != null) {
                            content_text = getFileName(file_path);
                        }

                        // The builder is shared with download(), so the text and progress set here
                        // stay on it; download() resets only the text. setProgress takes ints, so
                        // the casts keep counts exact only below Integer.MAX_VALUE bytes. Example:
                        // a total of 4000000 with 1000000 received draws a quarter-full bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(content_text)
                                .setProgress((int) total_bytes, (int) bytes, false)
                                .build();

                        // Uses the same id as startForeground in download(), so the foreground
                        // notification is replaced in place instead of a second one being shown.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    if ( is_current || cacheMap.contains(key) ) {

                        // CANCELLED and ERROR end a download without caching it. They reduce the
                        // count only under the same is_current-or-pending rule as DOWNLOADED.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (is_current || isPending(key)) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.FileDownloader.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {

                    if ( is_current || cacheMap.contains(key) ) {

                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        final String error_message = intent.getStringExtra("com.alvovo.manalon.extra.ERROR_MESSAGE");

                        // Without a message, a generic error with an empty FILE extra is sent
                        // instead, so listeners cannot tell which key failed.
                        if ((error_message != null) && (error_message.length() > 0)) {
                            broadcastErrorMessage(key, error_message);
                        } else {
                            broadcastGenericError();
                        }

                        if (is_current || isPending(key)) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. A result counts only if its FILENAME equals
     * savingFileName. Each counted outcome clears savingFileName and then starts the load that
     * startLoader queued during the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ("com.alvovo.manalon.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if ((file_name != null) && file_name.equals(savingFileName)) {

                    // Only a successful save advances lastSaveTime, to the time the save started, so
                    // a change made while it ran stays unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveCurrentCache tries again.
                    lastSaveTime = saveStartTime;

                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.alvovo.manalon.AudioCache.broadcast.SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.alvovo.manalon.extra.FILENAME", file_name);
                    localBroadcast.sendBroadcast(broadcast_intent);

                    // Must be cleared before startLoader runs; otherwise startLoader would see a
                    // save still running and queue the file again.
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        // Also cleared here when startLoader returned early because the same file
                        // was already loading.
                        queuedFileName = "";
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if ((file_name != null) && file_name.equals(savingFileName)) {

                    broadcastCancelled(file_name);
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if ((file_name != null) && file_name.equals(savingFileName)) {

                    broadcastGenericError();
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. With MERGE_AND_DELETE set, the result concerns another
     * file whose map is merged with the current one. Otherwise it is the load that startLoader
     * tracks in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ("com.alvovo.manalon.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if ((file_name == null) || (file_name.length() <= 0)) {
                    return;
                }

                if (intent.getBooleanExtra("com.alvovo.manalon.extra.MERGE_AND_DELETE", false)) {
                    // mergeCache returns false when the name is the current file or has no
                    // registered map. Only a real merge bumps lastActivityTime, which marks the
                    // map unsaved so the next saveCurrentCache writes it.
                    if ( mergeCache(file_name) ) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(file_name);
                    }
                } else {
                    // A load for a file that is no longer current is dropped. For the current
                    // file, selectFile adopts the map registered under the name; with merge true,
                    // it first calls merge on that map with the map in use.
                    if (file_name.equals(currentFileName)) {
                        selectFile(file_name, true);
                        // The load has happened, so a queued request for the same file is dropped.
                        if (file_name.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // As with a merge, this marks the map as having unsaved changes.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(file_name);
                        loadingFileName = "";
                    } else if (file_name.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if ((file_name != null) && file_name.equals(loadingFileName)) {
                    broadcastCancelled(file_name);
                    loadingFileName = "";
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                if (intent.getBooleanExtra("com.alvovo.manalon.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is recorded in preferences, so isNotFound reports it
                    // later. setNotFound ignores a null or empty name.
                    setNotFound(AudioCacheService.this, file_name);
                } else {
                    if ((file_name != null) && file_name.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");

                // Loader errors for merge requests are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.alvovo.manalon.extra.MERGE_AND_DELETE", false)) {
                    if ((file_name != null) && file_name.equals(loadingFileName)) {
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from the AudioCacheUpdater that startUpdater starts for downloads belonging
     * to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            if ("com.alvovo.manalon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.KEY");

                if ((key != null) && (key.length() > 0)) {

                    final String file_path = intent.getStringExtra("com.alvovo.manalon.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.alvovo.manalon.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.alvovo.manalon.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // A key is pending only if download() or a DOWNLOADING broadcast added it, so
                    // only then is the download count reduced. Either way, listeners learn the
                    // file path.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, file_path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, file_path);
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // CANCELLED and ERROR send nothing to listeners; they only release a pending
                    // key.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }

                return;
            }

            if ("com.alvovo.manalon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.alvovo.manalon.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private FileDownloaderReceiver fileDownloaderReceiver = null;

    /**
     * When not null, it receives each status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheManager.StatusListener listener = null;
    /**
     * loadingFileName and savingFileName stay null until onCreate registers their receivers, and
     * are an empty string when idle. A non-empty value names the file whose load or save is
     * running.
     */
    private String loadingFileName = null;
    private String savingFileName = null;
    /**
     * Names one file to load once the running save reports back; empty when nothing is waiting.
     */
    private String queuedFileName = "";
    /**
     * Names the cache file whose map is cacheMap; DOWNLOADED broadcasts carrying any other name
     * are handed to the updater.
     */
    String currentFileName = "";

    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    LocalBroadcastManager localBroadcast;
    /**
     * Holds the keys of downloads that were started or reported as running; the field is null
     * whenever the set would be empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so registered maps stay reachable after a service instance is destroyed; it is
     * created on the first registration.
     */
    static private Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * lastActivityTime and lastSaveTime are System.currentTimeMillis values compared by
     * hasUnsavedChanges; saveStartTime records when the running save began.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Counts the downloads that the foreground notification is held for; see finishDownload.
     */
    private int activeDownloads;

    /**
     * Adds or replaces the map registered under filename, or removes it when the map is null. A
     * null or empty name is ignored.
     */
    public static void registerCacheMap(final String filename,
                                        final AudioCacheMap cache_map) {
        if (filename == null) {
            return;
        }

        if (filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (cache_map == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, cache_map);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename == null) {
            return null;
        }

        if (filename.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Stores a notfound_<key> flag in the service's private preferences. apply() updates the
     * in-memory preferences at once and writes to disk asynchronously.
     */
    private static void setNotFound(final Context the_context,
                                    final String key) {
        if (key == null) {
            return;
        }

        if (key.length() <= 0) {
            return;
        }

        SharedPreferences preferences = the_context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag that setNotFound writes. The key must not be null, and an empty key reads as
     * not found.
     */
    static boolean isNotFound(final Context the_context,
                              final String key) {
        if (key.length() <= 0) {
            return false;
        }

        SharedPreferences preferences = the_context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (preferences != null) {
            return preferences.getBoolean("notfound_" + key, false);
        } else {
            return false;
        }
    }

    /**
     * True when something changed after the start of the last successful save. Example: a save
     * starts at 1000 and succeeds, so lastSaveTime becomes 1000. A status change at 1500 then
     * makes this true, while one at 900 does not.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Calls merge on the map registered under another file name with the current map, adopts it,
     * and registers it under currentFileName. It then deletes the other file asynchronously, marks
     * it not found and unregisters the old name. It returns false and changes nothing when the
     * name is empty, is the current file, or has no registered map.
     */
    private boolean mergeCache(final String source_filename) {
        if ((source_filename == null) || (source_filename.length() <= 0) ||
            source_filename.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap source_map = getCacheMap(source_filename);

        if (source_map == null) {
            return false;
        }

        if (source_map != null) {
            // The adopted map must report deletions and status changes to this service, as the map
            // it replaces did.
            source_map.deleteListener = mapListener;
            source_map.statusListener = statusListener;

            if ((source_map != cacheMap) && (cacheMap != null)) {
                source_map.merge(cacheMap);
            }

            cacheMap = source_map;

            // From now on the merged map is saved and found under the current file name.
            registerCacheMap(currentFileName, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File source_file = getFileStreamPath(source_filename);
        final String source_file_path = source_file.getAbsolutePath();

        if (source_file.exists()) {
            FileDeleteTask file_deleter =
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                    @Override
                    public void onComplete( boolean success ) {
                        // result is not used
                    }
                });
            file_deleter.execute(source_file_path);
        }

        // Marks the name not found, as the FILE_NOT_FOUND merge path also does.
        setNotFound(this, source_filename);

        // Unregistered last, so the source map now lives only under the current file name.
        registerCacheMap(source_filename, null);

        return true;
    }

    /**
     * Makes file_name current. With no registered map, it registers a fresh empty map and starts
     * an asynchronous load, and the later LOADED broadcast calls this again with merge true.
     * Otherwise it adopts the registered map, first calling merge on it with the map in use when
     * merge is true. currentFileName is set in both cases, before any load finishes.
     */
    final void selectFile( final String file_name,
                           final boolean merge ) {

        AudioCacheMap map = getCacheMap(file_name);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(file_name, cacheMap);
            // startLoader only queues the name if a save is running.
            startLoader(file_name);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFileName = file_name;
    }

    final void broadcastDownloaded( final String key,
                                    final String file_path ) {

        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.FROM_URI", key);
        intent.putExtra("com.alvovo.manalon.extra.TO_PATH", file_path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Reports a failure for one key, carried in FILE. broadcastGenericError sends the same action
     * with an empty FILE and no message.
     */
    final void broadcastErrorMessage( final String key,
                                      final String error_message ) {

        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.alvovo.manalon.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastGenericError() {

        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Attached to each map this service adopts. Each status change counts as unsaved activity, is
     * rebroadcast as STATUS_CHANGE with the status name, and is then forwarded to listener.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged( String key, CacheItem.Status status ) {
            lastActivityTime = System.currentTimeMillis();

            Intent broadcast_intent = new Intent();
            broadcast_intent.setAction("com.alvovo.manalon.AudioCache.broadcast.STATUS_CHANGE");
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast_intent.putExtra("com.alvovo.manalon.extra.STATUS", status.name());
            broadcast_intent.putExtra("com.alvovo.manalon.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast_intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {

        @Override
        public void onFileDeleted( final String key,
                                   final String file_path,
                                   final boolean success ) {

            if (success) {
                broadcastDeleted(key, file_path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, file_path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener is already set here; statusListener
     * is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Writes nothing when no change happened after the start of the last successful save.
     */
    private void saveCurrentCache() {

        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    final void broadcastDeleted(  final String key,
                                  final String file_path ) {
        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.FROM_URI", key);
        intent.putExtra("com.alvovo.manalon.extra.TO_PATH", file_path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded( final String file_name ) {
        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.FILENAME", file_name);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled( final String file_name ) {
        Intent intent = new Intent();
        intent.setAction("com.alvovo.manalon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvovo.manalon.extra.FILENAME", file_name);
        localBroadcast.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The query methods answer from cacheMap and fall back to empty values after onDestroy has set
     * it to null.
     */
    @Override // AudioCacheManager
    public final String getFilePath( final String key ) {

        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }

        return "";
    }

    @Override // AudioCacheManager
    public final CacheItem getItem( final String key ) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override // AudioCacheManager
    public final boolean isSaved( final String key ) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }

        return false;
    }

    @Override // AudioCacheManager
    public final boolean isCached( final String key ) {

        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }

        return false;
    }

    @Override // AudioCacheManager
    public final boolean downloadFile( final String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the key was cached. An existing file is deleted asynchronously, and on
     * success the entry becomes not cached and READY. A file that is already gone updates the
     * entry at once, and an empty stored path changes nothing. Returns false for a missing map, an
     * empty URL, unavailable storage or a key that is not cached.
     */
    @Override // AudioCacheManager
    public final boolean deleteFile( final String url) {

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {

            final String key = url;

            if (StorageState.isAvailable()) {

                if (cacheMap.isCached(key)) {

                    final String path = cacheMap.getFilePath(key);

                    if ((path != null) && (path.length() > 0)) {

                        File file = new File(path);

                        if (file.exists()) {

                            FileDeleteTask task =
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onComplete( boolean success ) {
                                    // Runs after the delete task ends, so the return value above
                                    // does not tell whether the file was removed; listeners get
                                    // DELETED or ERROR.
                                    if (success) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so only the map entry is reset and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            return true;
                        }
                    }

                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    @Override // AudioCacheManager
    public final void setCached(  final String key,
                                  final boolean cached ) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    @Override // AudioCacheManager
    public final void setStatus( final String key,
                                 CacheItem.Status status ) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * percent goes to the map unchanged; no range check happens here.
     */
    @Override // AudioCacheManager
    public final void updateProgress(final String key,
                                     final int percent ) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Starts a download of url into the current map's folder. Returns true when a download is
     * started, already pending or already cached, and false for a missing map, an empty URL or
     * unavailable storage. overwrite forces a new download of a cached file; autoplay and
     * on_download go to the downloader and come back on DOWNLOADED.
     */
    @Override // AudioCacheManager
    public final boolean download( final String url,
                                   boolean overwrite,
                                   boolean autoplay,
                                   final PendingIntent on_download ) {

        // A second request for a pending key is accepted without starting another download or
        // raising activeDownloads.
        if (isPending(url)) {
            return true;
        }

        // The shared builder gets an empty text but keeps any progress set by earlier PROGRESS
        // broadcasts.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();

        // Each increment is balanced by finishDownload when an end is reported for this key while
        // it is still pending, or at once when no download is started.
        ++activeDownloads;
        // The service enters the foreground before any check. Each failure path below calls
        // finishDownload, which leaves foreground mode when no other download is counted.
        startForeground(R.id.audio_download_notification,
                notification);

        if ((cacheMap == null) || (url == null) || (url.length() <= 0)) {
            // no map or invalid URL
            finishDownload();
            return false;
        }

        // A cached entry whose file no longer exists falls through and is downloaded again.
        // Example: the entry is cached, the file was removed, and overwrite is false, so the
        // status goes to QUEUED and a new request is sent.
        if (!overwrite) {
            if (cacheMap.isCached(url)) {
                final String file_path = cacheMap.getFilePath(url);
                File file = new File(file_path);
                if (file.exists()) {
                    cacheMap.setStatus(url, (CacheItem.Status.READY));
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.alvovo.manalon.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.alvovo.manalon.extra.FROM_URI", url);
                    broadcast_intent.putExtra("com.alvovo.manalon.extra.TO_PATH", file_path);
                    localBroadcast.sendBroadcast(broadcast_intent);
                    finishDownload();
                    return true;
                }
            }
        }

        if (!StorageState.isAvailable()) {
            finishDownload();
            return false;
        }

        // Stays QUEUED until the downloader's DOWNLOADING broadcast arrives.
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);

        // mkdirs returns false when the folder already exists; the result is not needed.
        new File(cacheMap.getFolder()).mkdirs();
        // The target path is stored in the map before the request, so the entry has its file path
        // even if the download never ends.
        String to_path = cacheMap.createFilePath(url);
        cacheMap.setFilePath(url, to_path);

        Intent download_intent =
                new Intent(this, FileDownloader.class);

        download_intent.putExtra("com.alvovo.manalon.extra.FROM_URI", url);
        download_intent.putExtra("com.alvovo.manalon.extra.TO_PATH", cacheMap.getFilePath(url));
        download_intent.putExtra("com.alvovo.manalon.extra.ACCEPT_HEADER", "audio/*");
        download_intent.putExtra("com.alvovo.manalon.extra.AUTOPLAY", autoplay);
        // The downloader's broadcasts return this name as AUDIO_CACHE_FILENAME. If the current
        // file has changed by the time the download finishes, FileDownloaderReceiver hands the
        // result to the updater for this file.
        download_intent.putExtra("com.alvovo.manalon.extra.AUDIO_CACHE_FILENAME", currentFileName);
        download_intent.putExtra("com.alvovo.manalon.extra.TIMESTAMP", System.currentTimeMillis());
        if (on_download != null) {
            download_intent.putExtra("com.alvovo.manalon.extra.AUTOPLAY_INTENT", on_download);
        }
        download_intent.putExtra("com.alvovo.manalon.extra.OVERWRITE", overwrite);

        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        unacceptable_mime_types.add("text/html");
        download_intent.putStringArrayListExtra(
                "com.alvovo.manalon.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable_mime_types);

        startService(download_intent);
        addPendingDownload(url);

        return true;
    }

    /**
     * Sets up the notification channel and registers the four receivers with the local broadcast
     * manager; each receiver is created only when its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel id audio_cache matches the one getNotificationBuilder uses. From API 26 a
            // notification needs a channel, and low importance with no lights, vibration or badge
            // keeps the download notification quiet.
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY placeholder with a map of its own before attaching the status
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {

            IntentFilter intent_filter =
                    new IntentFilter("com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADED");

            intent_filter.addAction("com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADING");
            intent_filter.addAction("com.alvovo.manalon.FileDownloader.broadcast.PROGRESS");
            intent_filter.addAction("com.alvovo.manalon.FileDownloader.broadcast.CANCELLED");
            intent_filter.addAction("com.alvovo.manalon.FileDownloader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcast.registerReceiver(fileDownloaderReceiver, intent_filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter intent_filter =
                    new IntentFilter("com.alvovo.manalon.AudioCacheSaver.broadcast.SAVED");

            intent_filter.addAction("com.alvovo.manalon.AudioCacheSaver.broadcast.CANCELLED");
            intent_filter.addAction("com.alvovo.manalon.AudioCacheSaver.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intent_filter);
                // Once the saver and loader receivers exist, their names are set to empty, meaning
                // idle, so results can be matched against them.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter intent_filter =
                    new IntentFilter("com.alvovo.manalon.AudioCacheLoader.broadcast.LOADED");

            intent_filter.addAction("com.alvovo.manalon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intent_filter.addAction("com.alvovo.manalon.AudioCacheLoader.broadcast.CANCELLED");
            intent_filter.addAction("com.alvovo.manalon.AudioCacheLoader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intent_filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter intent_filter =
                    new IntentFilter("com.alvovo.manalon.AudioCacheUpdater.broadcast.SAVED");

            intent_filter.addAction("com.alvovo.manalon.AudioCacheUpdater.broadcast.CANCELLED");
            intent_filter.addAction("com.alvovo.manalon.AudioCacheUpdater.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intent_filter);
            }
        }
    }

    @Override
    public void onTaskRemoved( final Intent rootIntent ) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind( final Intent intent ) {
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper result is handled during teardown.
        if (fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, and after savingFileName was cleared above so
        // startSaver does not skip the file. It starts a save of any unsaved changes before the
        // map is dropped.
        saveCurrentCache();

        // The map may stay in the static registry, so its listeners are detached to keep it from
        // calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand( final Intent intent,
                               int flags, int startId ) {
        // Each action returns START_NOT_STICKY, so the system does not recreate the service just
        // to redeliver these intents after killing it.
        String action = intent.getAction();

        if (action.equals("com.alvovo.manalon.AudioCache.action.START")) {
            // nothing to do
            return START_NOT_STICKY;
        }

        // SAVE_CACHE saves cacheMap under FILENAME or, when that is empty, under currentFileName.
        // With ONLY_IF_CHANGED true it saves only when hasUnsavedChanges. If both names are empty
        // nothing happens, because startSaver rejects an empty name.
        if (action.equals("com.alvovo.manalon.AudioCache.action.SAVE_CACHE")) {

            String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");
            if ((file_name == null) || (file_name.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    file_name = currentFileName;
                }
            }

            if ( (!intent.getBooleanExtra("com.alvovo.manalon.extra.ONLY_IF_CHANGED", false)) ||
                 hasUnsavedChanges() ) {

                startSave(file_name);
            }

            return START_NOT_STICKY;
        }

        // LOAD_CACHE uses the same name fallback. If FILENAME differs from currentFileName, the
        // LOADED result only clears loadingFileName and does not switch files.
        if (action.equals("com.alvovo.manalon.AudioCache.action.LOAD_CACHE")) {

            String file_name = intent.getStringExtra("com.alvovo.manalon.extra.FILENAME");
            if ((file_name == null) || (file_name.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    file_name = currentFileName;
                }
            }

            startLoader(file_name);

            return START_NOT_STICKY;
        }

        // DOWNLOAD and DELETE pass their extras straight to download and deleteFile, and the
        // return values are dropped.
        if (action.equals("com.alvovo.manalon.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.alvovo.manalon.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alvovo.manalon.extra.AUTOPLAY", false);
            PendingIntent on_download = intent.getParcelableExtra("com.alvovo.manalon.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, on_download);

            return START_NOT_STICKY;
        }

        if (action.equals("com.alvovo.manalon.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.alvovo.manalon.extra.FROM_URI");
            deleteFile(url);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader for file_name unless the name is empty or already loading. While a
     * save runs it only records the name, and the saver receiver calls this again after the save
     * ends. Only one name is queued, so a later request replaces an earlier one.
     */
    final void startLoader( final String file_name ) {

        if ((file_name == null) || (file_name.length() <= 0) ||
            file_name.equals(loadingFileName)) {
            return;
        } else if ((savingFileName != null) && (savingFileName.length() > 0)) {
            // A load asked for while a save runs waits for the saver's result.
            queuedFileName = file_name;
        } else {
            Intent loader_intent = new Intent(this, AudioCacheLoader.class);

            loader_intent.putExtra("com.alvovo.manalon.extra.FILENAME", file_name);

            loadingFileName = file_name;

            startService(loader_intent);

            // A direct start satisfies an earlier queued request for the same name.
            if (file_name.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Saves the map in use, even under a name other than currentFileName.
     */
    final void startSave( final String file_name ) {
        startSaver(file_name, cacheMap);
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or that file is already
     * saving. Starting a save of a different file while one runs replaces savingFileName, so
     * AudioCacheSaverReceiver then ignores the first save's results.
     */
    private void startSaver( final String file_name,
                             AudioCacheMap map ) {

        if ((file_name != null) && (file_name.length() > 0) && (map != null) &&
                !file_name.equals(savingFileName)) {

            Intent saver_intent = new Intent(this, AudioCacheSaver.class);

            // The saver is given only the file name; registering the map first makes it reachable
            // through getCacheMap under that name.
            registerCacheMap(file_name, map);

            saver_intent.putExtra("com.alvovo.manalon.extra.FILENAME", file_name);

            savingFileName = file_name;
            // Taken before the saver starts, so changes made during the save are newer than the
            // lastSaveTime that a success will set.
            saveStartTime = System.currentTimeMillis();

            // On API 26 and later, startForegroundService requires the started service to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saver_intent);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the cache file filename. Returns
     * without starting anything if the name, key or path is empty.
     */
    private void startUpdater( final String filename,
                               final String key,
                               final String to_path,
                               final Intent download_intent ) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        if ((key == null) || (key.length() <= 0)) {
            return;
        }

        if ((to_path == null) || (to_path.length() <= 0)) {
            return;
        }

        Intent updater_intent = new Intent("com.alvovo.manalon.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        // Copying all of the downloader's extras forwards AUTOPLAY and AUTOPLAY_INTENT, which
        // AudioCacheUpdaterReceiver reads from the SAVED broadcast. The three puts below override
        // any extras with the same names.
        if (download_intent != null) {
            updater_intent.putExtras(download_intent.getExtras());
        }

        updater_intent.putExtra("com.alvovo.manalon.extra.AUDIO_CACHE_FILENAME", filename);
        updater_intent.putExtra("com.alvovo.manalon.extra.KEY", key);
        updater_intent.putExtra("com.alvovo.manalon.extra.PATH", to_path);

        ContextCompat.startForegroundService(this, updater_intent);
    }

    /**
     * Built once and reused, so every notification shares the title, icon and channel; callers set
     * text and progress on this same instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the text after the last slash or, when there is none, after the last backslash.
     * Example: /data/audio/track.mp3 gives track.mp3, a backslash b.ogg gives b.ogg, and a name
     * without separators is returned unchanged.
     */
    private static String getFileName( final String file_path ) {
        if (file_path == null) {
            return "";
        }

        String name = file_path;
        int pos = name.lastIndexOf('/');

        if (pos < 0) {
            pos = name.lastIndexOf('\\');
        }

        if (pos >= 0) {
            name = name.substring(pos + 1);
        }

        return name;
    }

    /**
     * False whenever the set is null, which is how an empty set is kept.
     */
    final boolean isPending( final String url ) {
        return ((pendingDownloads != null) &&
                (url != null) && pendingDownloads.contains(url));
    }

    private void addPendingDownload( final String url ) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * Sets the field to null once the last key is removed; removing a key that is not present
     * changes nothing.
     */
    private void removePendingDownload( final String url ) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Ends one counted download, and the count is clamped at zero. Example: with two downloads
     * running, the first end leaves 1 and the notification stays. The second brings the count to
     * 0, starts a save if the map changed, and stopForeground(true) removes the notification.
     */
    private void finishDownload() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }
}
