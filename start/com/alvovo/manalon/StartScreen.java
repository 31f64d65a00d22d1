/*
 * Starts the stub HTTP server, registers the real audio and cache services with the service host
 * for binding, and only then builds the launcher activity. It then alternates pumping the looper
 * and services with a check, until the track list has rows and the playlist manager has finished
 * loading. The screen is laid out again at its window size, read row by row and control by control
 * into printed lines, and drawn into a PNG. Services are destroyed before the server stops.
 */
package com.alvovo.manalon;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvovo.manalon.stubs.ServiceHost;
import com.alvovo.manalon.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app under Robolectric (`mvn -q test -Pstart`): the stand-in server on 127.0.0.1:8917,
 * the services through the service host, and the screen from the manifest's launcher intent. It
 * prints what the screen shows and writes it to screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartScreen
{
	@Test
	public void start() throws Exception {
		// Serves the bundled assets, so playlist and stream requests from the app get answers from
		// this machine.
		StubServer server = new StubServer(8917, new File("src/main/assets"));
		server.start();
		final Application app = RuntimeEnvironment.getApplication();
		// The binders are registered before the activity is built, so the binds it makes during
		// setup reach the real service instances.
		ServiceHost host = new ServiceHost(app)
				.serveBind(new Intent("com.alvovo.manalon.audio.action.START", null, app, AudioService.class))
				.serveBind(new Intent("com.alvovo.manalon.AudioCache.action.START", null, app,
						AudioCacheService.class));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("launcher intent: " + launch.getComponent().flattenToShortString());
		// setup() drives the activity through create, start and resume, so its views and service
		// binds exist before pumping.
		final Audio517849 screen = Robolectric.buildActivity(Audio517849.class, launch).setup().get();
		// Each round runs pump() and then this check. If the check still fails after 20000 ms, an
		// AssertionError ends the run.
		host.pumpUntil(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = screen.findViewById(R.id.recycler);
				return (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0) &&
						!Audio517849_PlaylistManager.isLoadingOrExpanding(app);
			}
		}, 20000);

		// Content that arrived while pumping is measured and laid out at the current window size,
		// so the rows and the drawing reflect it.
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());

		System.out.println("title:    " + screen.getSupportActionBar().getTitle());
		System.out.println("playlist: " + Audio517849_PlaylistManager.readStatus(app));
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only the row views the list has laid out are visited, which can be fewer than the
		// adapter's item count.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView title = row.findViewById(R.id.track_row_title);
			boolean current = row.findViewById(R.id.track_current).getVisibility() == View.VISIBLE;
			System.out.println("row " + i + ":    " + title.getText() + (current ? "  (current)" : ""));
		}
		System.out.println("status:   " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		System.out.println("time:     " + ((TextView) screen.findViewById(R.id.time_current)).getText() +
				" / " + ((TextView) screen.findViewById(R.id.time_total)).getText() +
				", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled"));
		System.out.println("controls: " + describe(screen, R.id.indicator_shuffle, "shuffle") +
				describe(screen, R.id.prev, "previous") + describe(screen, R.id.play, "play") +
				describe(screen, R.id.pause, "pause") + describe(screen, R.id.next, "next") +
				describe(screen, R.id.indicator_repeat, "repeat"));

		// The bitmap matches the decor view in size; NATIVE graphics mode makes the draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen:   screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");

		// The services are destroyed first, while the server can still answer any request they
		// make on the way down.
		host.shutdown();
		server.stop();
	}

	/**
	 * A control that is INVISIBLE or GONE is marked hidden, for example "[pause hidden] ".
	 */
	private static String describe(Audio517849 screen, int id, String name) {
		View view = screen.findViewById(id);
		return "[" + name + (view.getVisibility() == View.VISIBLE ? "" : " hidden") + "] ";
	}
}
