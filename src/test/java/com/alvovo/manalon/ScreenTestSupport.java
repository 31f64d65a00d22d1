package com.alvovo.manalon;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.alvovo.manalon.stubs.ServiceHost;
import com.alvovo.manalon.stubs.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app as Android would: the stand-in server on 127.0.0.1:8917, the services through the
 * service host, and the screen launched from the manifest's launcher intent.
 */
public abstract class ScreenTestSupport
{
	static StubServer server;
	Application app;
	ServiceHost host;
	ActivityController<Audio517849> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer(8917, new File("src/main/assets"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app)
				.serveBind(new Intent("com.alvovo.manalon.audio.action.START", null, app, AudioService.class))
				.serveBind(new Intent("com.alvovo.manalon.AudioCache.action.START", null, app,
						AudioCacheService.class));
	}

	@After
	public void stopHost() throws Exception {
		host.shutdown();
		// the local broadcast manager is a process-wide singleton: a later test starts without
		// the receivers of this one
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	Audio517849 launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio517849.class, launch).setup();
		return controller.get();
	}

	void waitFor(Callable<Boolean> condition) {
		host.pumpUntil(condition, 20000);
	}

	/** The titles that the list's rows show. */
	static List<String> rowTitles(Audio517849 screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.TextView title = list.getChildAt(i).findViewById(R.id.track_row_title);
			titles.add(title.getText().toString());
		}
		return titles;
	}
}
