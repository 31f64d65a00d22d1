/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent
 * checks the extras, picks the public folder from the sound type and derives a file name. It then
 * removes any old media row for that path and fills the file through copyAsset or download, which
 * both write with copy and return a MIME type. Next it inserts a media row, falling back to a file
 * uri, and sets the default sound. Each failure calls sendError with the type and a message, then
 * stops.
 */
package com.alvovo.manalon;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The track (an asset or a
 * remote file) is copied into the matching public folder, entered in the media store and set
 * as the default sound of that type; the result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.alvovo.manalon.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Applied separately to connecting and to each read in download, so each wait is at most 15
	 * seconds.
	 */
	private static final int TIMEOUT_MS = 15000;
	private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the request is treated as a ringtone. The type is also echoed in
		// every result or error broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		if ((item == null) || (item.uri == null) || (item.uri.length() == 0)) {
			sendError(type, getString(R.string.ringtone_error_no_track));
			return;
		}
		// Live streams and items that are neither an asset nor downloadable are rejected, since a
		// complete file must be copied.
		if (((item.type != null) && item.type.isLiveStream()) ||
				(!item.isAsset() && !item.isDownloadable())) {
			sendError(type, getString(R.string.ringtone_error_not_a_file));
			return;
		}
		String label = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;

		File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		File file = new File(dir, getFileName(item));
		String path = file.getAbsolutePath();
		// The media table, internal or external, is chosen from the file path.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		try {
			// A copy set before has a row for the same file; it goes before the file is written
			// again, since removing a row can remove its file too.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { path });
		} catch (RuntimeException e) {
			// no row to replace
		}
		String mimeType;
		try {
			// Failing to create the folder becomes an IOException, so it is reported like a failed
			// copy.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			mimeType = item.isAsset() ? copyAsset(folder, item.uri, file) : download(item.uri, file);
		} catch (IOException e) {
			// Removes a partly written file so no truncated sound is left behind.
			file.delete();
			sendError(type, getString(R.string.ringtone_error_copy, label));
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, label);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		// Only the flag matching type is set. Any other type value leaves all three false, while
		// the file still goes to the ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;
		try {
			uri = getContentResolver().insert(contentUri, values);
		} catch (RuntimeException e) {
			uri = null;
		}
		// If the insert fails or returns null, the plain file uri is used as the default sound
		// instead.
		if (uri == null) {
			uri = Uri.fromFile(file);
		}

		try {
			// A SecurityException, for example when the app may not write system settings, is
			// reported as an error and no success broadcast is sent.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (SecurityException e) {
			sendError(type, getString(R.string.ringtone_error_set, label));
			return;
		}

		Intent result = new Intent(BROADCAST_RINGTONE_SET);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String getDirectoryType(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	/**
	 * The last segment of the track's uri, made safe as a file name.
	 */
	private static String getFileName(AudioItem item) {
		String name = Uri.parse(item.uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = (item.title != null) ? item.title : "sound";
		}
		// Every character outside letters, digits, '.', '_' and '-' becomes '_', so "My Song!.ogg"
		// becomes "My_Song_.ogg".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// A name with no dot gets ".mp3", so a title fallback "Bell" becomes "Bell.mp3".
		if (name.indexOf('.') < 0) {
			name = name + ".mp3";
		}
		return name;
	}

	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String mimeType = null;
		// Only the text after the last dot is looked up, lowercased: "Tone.OGG" looks up "ogg".
		// Unknown extensions get audio/mpeg.
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileName.substring(dot + 1).toLowerCase(Locale.US));
		}
		return (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE;
	}

	/**
	 * Copies an asset (in folder, or at the top when folder is empty) to the file and returns its
	 * MIME type.
	 */
	private String copyAsset(String folder, String name, File file) throws IOException {
		// An empty or null folder means the asset sits at the top of the assets tree.
		String path = ((folder == null) || (folder.length() == 0)) ? name : folder + "/" + name;
		InputStream in = getAssets().open(path);
		try {
			copy(in, file);
		} finally {
			in.close();
		}
		return getMimeType(file.getName());
	}

	/**
	 * Downloads a remote file to the file and returns its MIME type, the server's when it names
	 * an audio type.
	 */
	private static String download(String address, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Any status other than 200 throws IOException, which the caller turns into a copy
			// error.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + address);
			}
			InputStream in = connection.getInputStream();
			try {
				copy(in, file);
			} finally {
				in.close();
			}
			String contentType = connection.getContentType();
			// Parameters are cut off, so "audio/ogg; codecs=x" gives "audio/ogg". Non-audio types
			// fall back to the file extension.
			if ((contentType != null) && contentType.startsWith("audio/")) {
				int semicolon = contentType.indexOf(';');
				return (semicolon >= 0) ? contentType.substring(0, semicolon).trim() : contentType;
			}
			return getMimeType(file.getName());
		} finally {
			// Runs on every path, including errors, to release the connection.
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of stream, and only the count bytes it actually filled are
			// written.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Only the output is closed here; the caller owns and closes the input stream.
			out.close();
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so it reaches only this app's receivers. The type extra
	 * tells them which sound failed.
	 */
	private void sendError(int type, String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
