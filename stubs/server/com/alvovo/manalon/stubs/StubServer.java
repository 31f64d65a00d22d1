package com.alvovo.manalon.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the remote audio host and the live stream (SHOUTcast v1 style) server that the
 * app talks to, so the app can be started and tested without the outside world. JDK only, bound
 * to 127.0.0.1. It serves:
 * GET /audio/&lt;name&gt;: the files of the media folder; GET /audio/playlist.m3u: an M3U list of
 * its audio files; GET /stream: one audio file sent in a loop at its bitrate until the client
 * leaves; GET /7.html: the stream's status page; GET /page.html: an HTML page (a MIME type that
 * a downloader should refuse). HEAD is honoured throughout.
 */
public class StubServer {
	private static final int LISTENER_LIMIT = 32;
	private static final int DEFAULT_BITRATE = 128;

	private final int port;
	private final File mediaFolder;
	private HttpServer server;
	private ExecutorService executor;

	// Stream listener counters, guarded by this.
	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();

	public StubServer(int port, File mediaFolder) {
		this.port = port;
		this.mediaFolder = mediaFolder;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Streams hold a thread each for as long as the client listens.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			send(exchange, 405, "text/plain", "Method not allowed\n");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/audio/playlist.m3u")) {
			send(exchange, 200, "audio/x-mpegurl", playlist());
		} else if (path.startsWith("/audio/")) {
			sendFile(exchange, path.substring("/audio/".length()));
		} else if (path.equals("/stream")) {
			stream(exchange);
		} else if (path.equals("/7.html")) {
			send(exchange, 200, "text/html; charset=UTF-8", status());
		} else if (path.equals("/page.html")) {
			send(exchange, 200, "text/html; charset=UTF-8",
					"<html><head><title>Page</title></head><body><p>Not audio.</p></body></html>\n");
		} else {
			send(exchange, 404, "text/plain", "Not found\n");
		}
	}

	/** The audio files of the media folder, sorted by name. */
	private List<File> audioFiles() {
		List<File> result = new ArrayList<File>();
		File[] files = mediaFolder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && contentType(file.getName()).startsWith("audio/")) {
					result.add(file);
				}
			}
		}
		return result;
	}

	private String playlist() throws IOException {
		StringBuilder text = new StringBuilder("#EXTM3U\n");
		int actualPort = server.getAddress().getPort();
		for (File file : audioFiles()) {
			text.append("#EXTINF:").append(seconds(file)).append(',').append(title(file)).append('\n');
			text.append("http://127.0.0.1:").append(actualPort).append("/audio/")
					.append(URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")).append('\n');
		}
		return text.toString();
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(mediaFolder, name);
		if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		if (isHead(exchange)) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		Files.copy(file.toPath(), exchange.getResponseBody());
	}

	/** Sends the first audio file over and over, paced at its bitrate, until the client leaves. */
	private void stream(HttpExchange exchange) throws IOException {
		List<File> files = audioFiles();
		if (files.isEmpty()) {
			send(exchange, 404, "text/plain", "No stream\n");
			return;
		}
		File file = files.get(0);
		int bitrate = bitrate(file);
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.getResponseHeaders().set("icy-name", title(file));
		exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
		if (isHead(exchange)) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		synchronized (this) {
			if (currentListeners >= LISTENER_LIMIT) {
				send(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			int chunk = Math.max(1, bitrate * 1000 / 8 / 4); // a quarter second of audio
			exchange.sendResponseHeaders(200, 0); // chunked
			OutputStream out = exchange.getResponseBody();
			int offset = 0;
			while (!Thread.currentThread().isInterrupted() && data.length > 0) {
				int count = Math.min(chunk, data.length - offset);
				out.write(data, offset, count);
				out.flush();
				offset = (offset + count) % data.length;
				Thread.sleep(250);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// The client went away.
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private String status() {
		List<File> files = audioFiles();
		File file = files.isEmpty() ? null : files.get(0);
		synchronized (this) {
			return "<html><body>" + currentListeners + "," + (file != null ? 1 : 0) + "," +
					peakListeners + "," + LISTENER_LIMIT + "," + uniqueListeners.size() + "," +
					(file != null ? bitrate(file) : 0) + "," + (file != null ? title(file) : "") +
					"</body></html>";
		}
	}

	private static boolean isHead(HttpExchange exchange) {
		return "HEAD".equals(exchange.getRequestMethod());
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		if (isHead(exchange)) {
			exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (lower.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (lower.endsWith(".wav")) {
			return "audio/wav";
		}
		return "application/octet-stream";
	}

	/** "my_song-1.mp3" gives "my song 1". */
	private static String title(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name.replaceAll("[_-]+", " ").trim();
	}

	/** A WAV file's byte rate from its header, or 0 for other files. */
	private static int wavByteRate(File file) {
		if (!file.getName().toLowerCase().endsWith(".wav")) {
			return 0;
		}
		byte[] header = new byte[44];
		try (InputStream in = new FileInputStream(file)) {
			if (in.read(header) != header.length) {
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
		return (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
	}

	/** Kilobits per second: computed for a WAV file, DEFAULT_BITRATE otherwise. */
	private static int bitrate(File file) {
		int byteRate = wavByteRate(file);
		return (byteRate > 0) ? byteRate * 8 / 1000 : DEFAULT_BITRATE;
	}

	/** The play time of a WAV or Ogg Vorbis file, rounded up, or -1 when unknown. */
	private static long seconds(File file) {
		int byteRate = wavByteRate(file);
		if (byteRate > 0) {
			return (file.length() - 44) / byteRate;
		}
		if (!file.getName().toLowerCase().endsWith(".ogg")) {
			return -1;
		}
		try {
			// samples: the granule position of the last page; rate: from the Vorbis id header
			byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
			String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
			int last = text.lastIndexOf("OggS");
			int id = text.indexOf("\u0001vorbis");
			java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			long samples = buffer.getLong(last + 6);
			int rate = buffer.getInt(id + 12);
			return (samples + rate - 1) / rate;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/** Serves src/main/assets on port 8917 until killed. */
	public static void main(String[] args) throws Exception {
		StubServer stubServer = new StubServer(8917, new File("src/main/assets"));
		stubServer.start();
		System.out.println("StubServer listening on http://127.0.0.1:8917/");
		Thread.currentThread().join();
	}
}
