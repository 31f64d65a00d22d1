package com.alvovo.manalon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from the "/7.html" page of the server it comes from. The page
 * body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE", where the song title may itself hold commas. Any failure gives TrackInfo.none().
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLISECS = 10000;

	public StreamInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		return fetch(params[0]).trackInfo;
	}

	/** The outcome of one status page fetch: the page's address, a TrackInfoLoader status and the info. */
	static final class Result {
		final String address;
		final int status;
		final TrackInfo trackInfo;

		Result(String address, int status, TrackInfo trackInfo) {
			this.address = address;
			this.status = status;
			this.trackInfo = trackInfo;
		}
	}

	/**
	 * Fetches and parses the status page of the server that streams streamUri. Blocks, so it runs
	 * off the main thread.
	 */
	static Result fetch(String streamUri) {
		URL page;
		try {
			URL stream = new URL(streamUri);
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			return new Result(streamUri, TrackInfoLoader.STATUS_CONNECTION_FAILED, TrackInfo.none());
		}
		String address = page.toString();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast v1 servers answer only a browser with the page; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new Result(address, TrackInfoLoader.STATUS_HTTP_ERROR, TrackInfo.none());
			}
			TrackInfo trackInfo = parse(read(connection.getInputStream()));
			if (trackInfo == null) {
				return new Result(address, TrackInfoLoader.STATUS_BAD_PAGE, TrackInfo.none());
			}
			return new Result(address, TrackInfoLoader.STATUS_OK, trackInfo);
		} catch (IOException e) {
			return new Result(address, TrackInfoLoader.STATUS_CONNECTION_FAILED, TrackInfo.none());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Parses a status page, or returns null when it is not one. */
	static TrackInfo parse(String page) {
		String text = page;
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		if (start >= 0) {
			text = page.substring(start + "<body>".length());
			lower = lower.substring(start + "<body>".length());
		}
		int end = lower.indexOf("</body>");
		if (end >= 0) {
			text = text.substring(0, end);
		}
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		TrackInfo trackInfo = new TrackInfo(fields[6].trim());
		try {
			trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
			trackInfo.online = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.listenerLimit = Integer.parseInt(fields[3].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[4].trim());
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return trackInfo;
	}
}
