/*
 * Base for the cache and downloader tests. Before each test it mounts the shadowed external
 * storage, registers null cache maps for four file names, and adds one receiver on the app's
 * LocalBroadcastManager that appends each matching local broadcast to heard. The query helpers
 * events, statuses and last then read heard in arrival order. slowUri starts a local HttpServer
 * whose handler sends half of a 2000-byte body, counts down asked and blocks on release.
 * awaitAsked waits for that point, and stopListening counts release down and stops the server, so
 * a blocked handler is let go when the test ends.
 */
package com.alvovo.manalon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Mounted storage, an empty cache-map registry, a log of the downloader's and the cache services'
 * local broadcasts, and a slow host for downloads that are cancelled while they run.
 */
abstract class CacheTestSupport extends ScreenTestSupport
{
	/**
	 * Track uri that the download tests fetch and then compare against the FROM_URI extra of each
	 * broadcast.
	 */
	static final String CHIME = "http://127.0.0.1:8917/audio/chime.ogg";
	/**
	 * Prefix of every extra key; names such as FILE, STATUS, FROM_URI and TO_PATH are appended to
	 * it.
	 */
	static final String X = "com.alvovo.manalon.extra.";
	/**
	 * Filled by log as broadcasts arrive; tests clear it between cases so that last and events see
	 * only the current run.
	 */
	final List<Intent> heard = new ArrayList<>();
	final BroadcastReceiver log = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/** The slow host has sent half of the file; it sends the rest once release is counted down. */
	final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * Accept header of the last request the slow host received, so a test can check what the
	 * downloader sent.
	 */
	String accept;
	/**
	 * Null until slowUri is called, which is why stopListening checks it before stopping.
	 */
	HttpServer slow;

	@Before
	public void listen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers null for each cache file name the tests use, so every test begins with the
		// empty registry described above.
		for (String name : new String[] {"audio_cache.dat", "Audio517849_cache.dat", "a.dat", "b.dat"}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		IntentFilter filter = new IntentFilter();
		// An intent that carries categories matches only when the filter lists every one of them,
		// so DEFAULT is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every sender is paired with every event name, 5 × 11 = 55 actions, so the one receiver
		// hears all of them even where a sender never sends that event.
		for (String from : new String[] {"FileDownloader", "AudioCache", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater"}) {
			for (String what : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED",
					"STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "LOADED", "FILE_NOT_FOUND", "SAVED"}) {
				filter.addAction("com.alvovo.manalon." + from + ".broadcast." + what);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(log, filter);
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(log);
		// Released before the server stops, so a handler still waiting in await returns instead of
		// holding its thread for up to 10 s.
		release.countDown();
		if (slow != null) {
			slow.stop(0);
		}
	}

	String slowUri() throws IOException {
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// returned uri.
		slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				accept = exchange.getRequestHeaders().getFirst("Accept");
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// Announces a 2000-byte body, so the client sees the response as unfinished until
				// the second write.
				exchange.sendResponseHeaders(200, 2000);
				exchange.getResponseBody().write(new byte[1000]);
				exchange.getResponseBody().flush();
				// Counted down only after the flush, so awaitAsked returns once the first 1000
				// bytes have been sent.
				asked.countDown();
				try {
					// Waits at most 10 s; if nothing releases it by then, or the thread is
					// interrupted, the handler sends the rest anyway.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				exchange.getResponseBody().write(new byte[1000]);
				exchange.close();
			}
		});
		slow.start();
		return "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.ogg";
	}

	void awaitAsked() throws InterruptedException {
		if (!asked.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the slow host was not asked");
		}
	}

	/** What the given sender broadcast, in order: "DOWNLOADING", "PROGRESS", ... */
	List<String> events(String from) {
		List<String> events = new ArrayList<>();
		String prefix = "com.alvovo.manalon." + from + ".broadcast.";
		for (Intent intent : heard) {
			// The prefix ends in ".broadcast.", so a query for AudioCache does not also match
			// AudioCacheLoader: "com.alvovo.manalon.AudioCache.broadcast." is not a prefix of
			// "com.alvovo.manalon.AudioCacheLoader.broadcast.LOADED".
			if (intent.getAction().startsWith(prefix)) {
				events.add(intent.getAction().substring(prefix.length()));
			}
		}
		return events;
	}

	/** The statuses that STATUS_CHANGE reported for the track. */
	List<String> statuses(String key) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : heard) {
			// endsWith accepts STATUS_CHANGE from any of the five senders; equals is called on
			// key, so intents without a FILE extra are skipped.
			if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(X + "FILE"))) {
				statuses.add(intent.getStringExtra(X + "STATUS"));
			}
		}
		return statuses;
	}

	/** The last broadcast of this kind ("AudioCache.DELETED"), or null. */
	Intent last(String kind) {
		Intent found = null;
		for (Intent intent : heard) {
			// "AudioCache.DELETED" becomes "com.alvovo.manalon.AudioCache.broadcast.DELETED";
			// replace changes every dot, so kind must hold exactly one. found is overwritten on
			// each match, so the latest one wins.
			if (intent.getAction().equals("com.alvovo.manalon." + kind.replace(".", ".broadcast."))) {
				found = intent;
			}
		}
		return found;
	}

	/** The cache service's download notification, null when it is not shown. */
	Notification downloadNotification() {
		// The Robolectric NotificationManager shadow is looked up by the notification id and
		// returns null when nothing is posted under it.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
	}
}
