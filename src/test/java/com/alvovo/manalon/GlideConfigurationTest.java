/*
 * Checks that Glide decodes an opaque JPEG into an ARGB_8888 bitmap. The test runs under native
 * graphics so that Bitmap compression and decoding are real. It writes an 8×8 blue JPEG to the
 * cache folder, starts a FutureTarget through with, load and asBitmap, idles the main looper until
 * the target is done, and then reads the bitmap from a worker thread.
 */
package com.alvovo.manalon;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest
{
	@Test
	public void glideFindsTheModuleAndDecodesOpaqueImagesAsArgb8888() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// an opaque JPEG: without the module Glide 3 decodes it as RGB_565
		Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLUE);
		File file = new File(app.getCacheDir(), "opaque.jpg");
		FileOutputStream out = new FileOutputStream(file);
		source.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		final FutureTarget<Bitmap> target = Glide.with(app).load(file).asBitmap().into(8, 8);
		// The deadline is 10 s; if it passes, target.get below still blocks until Glide either
		// finishes or fails.
		long end = System.currentTimeMillis() + 10000;
		while (!target.isDone() && (System.currentTimeMillis() < end)) {
			// Glide posts its completion to the main looper, which under Robolectric runs only
			// when it is idled.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// the target may only be read off the main thread
		Bitmap decoded = Executors.newSingleThreadExecutor().submit(new Callable<Bitmap>() {
			public Bitmap call() throws Exception {
				return target.get();
			}
		}).get();
		assertEquals(Bitmap.Config.ARGB_8888, decoded.getConfig());
	}
}
