/*
 * Runs FileDownloader through the inherited service host and checks the local broadcasts that
 * CacheTestSupport logs. request builds the start intent with a tag, an Accept header, a timestamp
 * of 100 and text/html as a refused type, so each test varies only the uri and the target. The
 * tests cover a full download into a file and into a folder, several error cases, the shortcut
 * taken without OVERWRITE, and which CANCEL requests stop a download that is blocked on the slow
 * host.
 */
package com.alvovo.manalon;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends CacheTestSupport
{
	Intent request(String uri, File to) {
		Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra("tag", "t")
				.putExtra(X + "ACCEPT_HEADER", "audio/*").putExtra(X + "TIMESTAMP", 100L)
				.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		// A null target leaves out TO_PATH; the error cases use this to send a uri with no
		// destination.
		return (to == null) ? intent : intent.putExtra(X + "TO_PATH", to.getPath());
	}

	@Test
	public void downloadsTheFileAndReportsEachStageWithTheRequestsExtras() throws Exception {
		File to = new File(app.getCacheDir(), "chime.ogg");
		app.startService(request(CHIME, to));
		// The assertions below expect the whole download and all of its broadcasts to be finished
		// once pump returns.
		host.pump();
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events("FileDownloader"));
		// Every logged broadcast, whatever its sender, must carry the request's tag and uri.
		for (Intent intent : heard) {
			assertEquals("t", intent.getStringExtra("tag"));
			assertEquals(CHIME, intent.getStringExtra(X + "FROM_URI"));
		}
		assertEquals(to.getAbsolutePath(), last("FileDownloader.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// 6200 is the byte count of the asset, the same length checked again after the folder
		// download.
		assertEquals(6200, last("FileDownloader.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/chime.ogg").toPath()), Files.readAllBytes(to.toPath()));
		// into a folder: the file is named after the uri
		assertTrue(to.delete());
		// The cache folder is passed as TO_PATH; the test expects chime.ogg, the last path segment
		// of CHIME, to be created inside it.
		app.startService(request(CHIME, app.getCacheDir()));
		host.pump();
		assertEquals(to.getAbsolutePath(), last("FileDownloader.DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals(6200, to.length());
	}

	@Test
	public void refusedTypesMissingFilesUnreachableHostsAndMissingParametersGiveErrors() throws Exception {
		File to = new File(app.getCacheDir(), "x.ogg");
		String invalid = app.getString(R.string.error_invalid_parameters);
		// Each pair holds a uri and the expected start of ERROR_MESSAGE; the last two pairs expect
		// the invalid-parameters string.
		String[][] cases = {{"http://127.0.0.1:8917/page.html", "Unacceptable content type text/html"},
				{"http://127.0.0.1:8917/audio/none.ogg", "HTTP 404 Not Found"}, {"http://127.0.0.1:1/a.ogg", "Connection refused"},
				{null, invalid}, {CHIME, invalid}};
		for (String[] c : cases) {
			heard.clear();
			// The identity test c[1] == invalid picks out the parameter cases: the null uri keeps
			// its target, while CHIME has its target dropped, so each of them lacks exactly one
			// required extra.
			app.startService(request(c[0], (c[1] == invalid) && (c[0] != null) ? null : to));
			host.pump();
			String message = last("FileDownloader.ERROR").getStringExtra(X + "ERROR_MESSAGE");
			assertTrue(message, message.startsWith(c[1]));
			assertFalse(events("FileDownloader").contains("DOWNLOADED"));
		}
		// No error case may leave a file behind at the target.
		assertFalse(to.exists());
		// without OVERWRITE an existing file comes back as it is
		Files.write(to.toPath(), new byte[] {1});
		heard.clear();
		// OVERWRITE is false and a one-byte file already exists, so the test expects a lone
		// DOWNLOADED and the single byte left unchanged.
		app.startService(request(CHIME, to).putExtra(X + "OVERWRITE", false));
		host.pump();
		assertEquals(Arrays.asList("DOWNLOADED"), events("FileDownloader"));
		assertEquals(1, to.length());
	}

	@Test
	public void onlyACancelForTheRunningUriThatIsNotOlderStopsIt() throws Exception {
		String uri = slowUri();
		File to = new File(app.getCacheDir(), "slow.ogg");
		app.startService(request(uri, to));
		// Unlike pump, this is expected to return while the download is still blocked on the slow
		// host.
		host.deliverStarted();
		awaitAsked();
		// Cancels in order: another uri, the running uri with the older timestamp 99 < 100, an
		// empty uri, and then the running uri at timestamp 100; only the last one is expected to
		// stop the download.
		Object[][] cancels = {{"http://127.0.0.1:8917/other.ogg", 100L}, {uri, 99L}, {"", 0L}, {uri, 100L}};
		for (int i = 0; i < cancels.length; i++) {
			app.startService(new Intent(FileDownloader.action_CANCEL, null, app, FileDownloader.class)
					.putExtra(X + "FROM_URI", (String) cancels[i][0]).putExtra(X + "TIMESTAMP", (Long) cancels[i][1])
					.putExtra("tag", "cancel" + i));
			host.deliverStarted();
		}
		// Lets the handler finish the body, so the service work can end during the pump that
		// follows.
		release.countDown();
		host.pump();
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), events("FileDownloader"));
		// Entry 1 of heard is the CANCELLED broadcast, which carries the tag of the fourth cancel.
		assertEquals("cancel3", heard.get(1).getStringExtra("tag"));
		assertEquals("audio/*", accept);
		// After the cancel, neither the target nor its .part file may remain.
		assertFalse(to.exists() || new File(to.getPath() + ".part").exists());
	}
}
