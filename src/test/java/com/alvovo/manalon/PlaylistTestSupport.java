package com.alvovo.manalon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends intents to the playlist manager and records the broadcasts it sends back, as
 * "PLAYLIST_LOADED" or "ERROR CANCELLED_LOADING" (action, then the status extra if any).
 */
public abstract class PlaylistTestSupport extends ScreenTestSupport
{
	static final String P = "com.alvovo.manalon.Audio517849.PlaylistManager.";
	static final String X = "com.alvovo.manalon.PlaylistManager.extra.";
	static final String FILE = "Audio517849_playlist.json";
	final List<String> seen = new ArrayList<>();
	final ProxySelector proxies = ProxySelector.getDefault();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent i) {
			String status = i.getStringExtra(X + "STATUS");
			seen.add(i.getAction().substring(P.length() + 10) + ((status != null) ? " " + status : ""));
		}
	};

	@Before
	public void listen() {
		Audio517849_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "LOADED", "NOT_LOADED", "EXPANDED", "SAVED" }) {
			filter.addAction(P + "broadcast.PLAYLIST_" + b);
		}
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void unlisten() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		ProxySelector.setDefault(proxies);
	}

	Intent manager(String action) {
		return new Intent(P + "action." + action, null, app, Audio517849_PlaylistManager.class)
				.putExtra(X + "FILENAME", FILE);
	}

	/** An EXPAND of the shipped arrays, as the screen sends it. */
	Intent expand(boolean save) {
		return manager("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio517849_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio517849_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio517849_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio517849_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", save);
	}

	/** Starts the intents together, runs the manager and returns the broadcasts. */
	List<String> run(Intent... intents) {
		seen.clear();
		for (Intent intent : intents) {
			app.startService(intent);
		}
		host.pump();
		return new ArrayList<>(seen);
	}

	PlaylistStatus status() {
		return Audio517849_PlaylistManager.readStatus(app);
	}

	/**
	 * Sends HTTP connections through proxy; log gets the manager's status flags at each connection,
	 * that is while the worker is fetching.
	 */
	void route(final Proxy proxy, final List<String> log) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				log.add(status() + " " + Audio517849_PlaylistManager.isLoadingOrExpanding(app) + " "
						+ Audio517849_PlaylistManager.isExpanding(app) + " "
						+ Audio517849_PlaylistManager.isSavingOrExpanding(app));
				return Collections.singletonList(proxy);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}
}
