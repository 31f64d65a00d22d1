package com.alvovo.manalon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S), reporting progress to a listener that can also stop it.
 * The body goes to a ".part" file beside the target, which is renamed to the target only once it
 * is complete.
 */
public final class HttpDownloader {
	/**
	 * Hears how far a download has come.
	 */
	public interface ProgressListener {
		/** The number of bytes between two calls of onProgress. */
		int getProgressStep();

		/**
		 * Called every getProgressStep() bytes and once at the end.
		 *
		 * @return true to stop the download
		 */
		boolean onProgress(long progressBytes);

		/** The length of the body, or 0 when the server does not say. */
		void setTotalBytes(long totalBytes);
	}

	private static final int MAX_REDIRECTS = 10;
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 30000;

	private HttpDownloader() {
	}

	/**
	 * Downloads uri to file, replacing it. A stop asked for by the listener deletes the partial
	 * file and returns normally, leaving the target untouched.
	 *
	 * @param acceptHeader the "Accept" request header, or null for none
	 * @param unacceptableMimeTypes MIME types (without parameters) that are refused, or null
	 * @throws IOException on a network or file error, a response other than 2xx, or a refused
	 *         Content-Type
	 */
	public static void download(String uri, File file, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = connect(uri, acceptHeader);
		try {
			int code = connection.getResponseCode();
			if ((code < 200) || (code > 299)) {
				String message = connection.getResponseMessage();
				throw new IOException(("HTTP " + code + " " + ((message != null) ? message : "")).trim());
			}
			String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType);
					}
				}
			}
			listener.setTotalBytes(getContentLength(connection));

			File part = new File(file.getPath() + ".part");
			boolean complete = false;
			try {
				boolean stopped = copy(connection.getInputStream(), part, listener);
				if (!stopped) {
					if (!part.renameTo(file)) {
						throw new IOException("Unable to rename " + part + " to " + file);
					}
					complete = true;
				}
			} finally {
				if (!complete) {
					part.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	} // download

	/**
	 * Opens a GET connection, following redirects itself, also those between http and https that
	 * HttpURLConnection does not follow.
	 */
	private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
		URL url = new URL(uri);
		for (int redirects = 0; ; redirects++) {
			URLConnection urlConnection = url.openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + url);
			}
			HttpURLConnection connection = (HttpURLConnection) urlConnection;
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			boolean redirect = (code == HttpURLConnection.HTTP_MOVED_PERM) ||
					(code == HttpURLConnection.HTTP_MOVED_TEMP) ||
					(code == HttpURLConnection.HTTP_SEE_OTHER) ||
					(code == 307) || (code == 308);
			if (!redirect || (location == null)) {
				return connection;
			}
			connection.disconnect();
			if (redirects >= MAX_REDIRECTS) {
				throw new IOException("Too many redirects from " + uri);
			}
			url = new URL(url, location);
		}
	} // connect

	/**
	 * The Content-Length header, or 0 when it is missing or not a number.
	 */
	private static long getContentLength(HttpURLConnection connection) {
		String length = connection.getHeaderField("Content-Length");
		if (length != null) {
			try {
				return Math.max(Long.parseLong(length.trim()), 0);
			} catch (NumberFormatException e) {
				// not a number: unknown length
			}
		}
		return 0;
	} // getContentLength

	/**
	 * Copies the body to the file, reporting progress; returns true when the listener stopped it.
	 */
	private static boolean copy(InputStream in, File part, ProgressListener listener) throws IOException {
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[16 * 1024];
			long bytes = 0;
			long nextReport = listener.getProgressStep();
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				bytes += count;
				if (bytes >= nextReport) {
					if (listener.onProgress(bytes)) {
						return true;
					}
					nextReport = bytes + listener.getProgressStep();
				}
			}
			out.flush();
			return listener.onProgress(bytes);
		} finally {
			out.close();
			in.close();
		}
	} // copy
}
