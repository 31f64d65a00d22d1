/*
 * Tests the track info sources apart from the screen. StreamInfoTask.parse reads a status page's
 * comma list. StreamInfoTask.fetch derives the page address from a stream address and reports why
 * a fetch failed. The url and asset tasks join the metadata tags they find. Tags come from
 * Robolectric's ShadowMediaMetadataRetriever, and every failure must return the shared
 * TrackInfo.none() instance, checked with assertSame.
 */
package com.alvovo.manalon;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoSourcesTest
{
	@Test
	public void statusPageIsReadInShoutcastOrder() {
		// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
		TrackInfo info = StreamInfoTask.parse("<HTML><head></head><BODY> 5,1,9,32,7,128,Song, with, commas </BODY></html>");
		// The fields follow the header order, so the fourth number lands in listenerLimit and the
		// fifth in maxListeners.
		assertEquals(Arrays.asList(5, 1, 9, 32, 7, 128), Arrays.asList(info.currentListeners, info.online,
				info.peakListeners, info.listenerLimit, info.maxListeners, info.bitrate));
		assertEquals("Song, with, commas", info.description());
		// No HTML is needed, and an empty seventh field gives an empty description.
		assertEquals("", StreamInfoTask.parse("0,0,0,0,0,0,").description());
		// not a status page
		assertNull(StreamInfoTask.parse("<body>5,1,9,32,7,128</body>"));
		assertNull(StreamInfoTask.parse("<body>5,1,9,many,7,128,Song</body>"));
		assertNull(StreamInfoTask.parse("<html><body><p>Not audio.</p></body></html>"));
	}

	@Test
	public void failedStatusPageGivesNoneAndWhy() throws Exception {
		// reply[0] is the status code and reply[1] the body; each is changed between fetches to
		// shape the server's answer.
		final Object[] reply = new Object[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ((String) reply[1]).getBytes("UTF-8");
				exchange.sendResponseHeaders((Integer) reply[0], body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		reply[0] = 404;
		reply[1] = "Not found";
		// The page address keeps the host and swaps "/stream" for "/7.html"; a 404 there is an
		// HTTP error.
		assertFetch(host + "/stream", host + "/7.html", TrackInfoLoader.STATUS_HTTP_ERROR);
		reply[0] = 200;
		reply[1] = "<html><body>Welcome</body></html>";
		// A 200 that is not a status page reports a bad page.
		assertFetch(host + "/stream", host + "/7.html", TrackInfoLoader.STATUS_BAD_PAGE);
		server.stop(0);
		// With the server stopped, the address is still derived but the connection fails.
		assertFetch(host + "/stream", host + "/7.html", TrackInfoLoader.STATUS_CONNECTION_FAILED);
		// An address with no host is reported as it was given, with a connection failure.
		assertFetch("no address", "no address", TrackInfoLoader.STATUS_CONNECTION_FAILED);
	}

	static void assertFetch(String stream, String page, int status) {
		StreamInfoTask.Result result = StreamInfoTask.fetch(stream);
		assertEquals(page, result.address);
		assertEquals(status, result.status);
		assertSame(TrackInfo.none(), result.trackInfo);
	}

	@Test
	public void fileInfoJoinsTheTagsItHas() {
		// Tags are joined with " - " and the year goes in parentheses.
		assertEquals("T - A - Al (1999)", urlInfo("http://h/1", "T", "A", "Al", "1999").description());
		// The blank album is skipped like a missing one.
		assertEquals("A (1999)", urlInfo("http://h/2", null, "A", " ", "1999").description());
		// A year alone has no parentheses.
		assertEquals("1999", urlInfo("http://h/3", "", null, null, "1999").description());
		assertSame(TrackInfo.none(), urlInfo("http://h/4", null, null, null, null));
		// A retriever that throws for this source gives none even though a title is registered.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://h/5"), new RuntimeException());
		assertSame(TrackInfo.none(), urlInfo("http://h/5", "T", null, null, null));

		// an asset is read through its descriptor
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				return "asset";
			}
		});
		try {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Voice");
			// doInBackground runs on this thread, so no executor is involved.
			assertEquals("Voice", new AssetInfoTask(null).doInBackground(
					RuntimeEnvironment.getApplication().getAssets().openFd("welcome.ogg")).description());
		} catch (IOException e) {
			throw new AssertionError(e);
		} finally {
			// Restores DataSource's defaults for the tests that follow.
			DataSource.reset();
		}
	}

	/**
	 * Only non-null tags are registered, so null means the tag is absent while "" or " " is
	 * present but empty.
	 */
	static TrackInfo urlInfo(String uri, String title, String artist, String album, String year) {
		String[] tags = { title, artist, album, year };
		int[] keys = { METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR };
		for (int i = 0; i < keys.length; i++) {
			if (tags[i] != null) {
				ShadowMediaMetadataRetriever.addMetadata(uri, keys[i], tags[i]);
			}
		}
		return new UrlInfoTask(null).doInBackground(uri);
	}
}
