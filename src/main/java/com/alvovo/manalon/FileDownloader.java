/*
 * Downloads one requested file at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that repeats the request's extras. onHandleIntent reads the request and
 * calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, and passes the
 * transfer to HttpDownloader with a ProgressReporter. Cancel intents arrive through onStartCommand
 * on the main thread, which sets the volatile flags that the worker reads. The reporter's
 * onProgress hands its stopped flag back to HttpDownloader each time it is called.
 */
package com.alvovo.manalon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public static final String action_CANCEL = "com.alvovo.manalon.FileDownloader.action.CANCEL";
	public static final String broadcast_CANCELLED = "com.alvovo.manalon.FileDownloader.broadcast.CANCELLED";
	public static final String broadcast_DOWNLOADED = "com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADED";
	public static final String broadcast_DOWNLOADING = "com.alvovo.manalon.FileDownloader.broadcast.DOWNLOADING";
	public static final String broadcast_ERROR = "com.alvovo.manalon.FileDownloader.broadcast.ERROR";
	public static final String broadcast_PROGRESS = "com.alvovo.manalon.FileDownloader.broadcast.PROGRESS";
	public static final String extra_ACCEPT_HEADER = "com.alvovo.manalon.extra.ACCEPT_HEADER";
	public static final String extra_FROM_URI = "com.alvovo.manalon.extra.FROM_URI";
	public static final String extra_PROGRESS_BYTES = "com.alvovo.manalon.extra.PROGRESS_BYTES";
	public static final String extra_TO_PATH = "com.alvovo.manalon.extra.TO_PATH";
	public static final String extra_TIMESTAMP = "com.alvovo.manalon.extra.TIMESTAMP";
	public static final String extra_OVERWRITE = "com.alvovo.manalon.extra.OVERWRITE";
	public static final String extra_ERROR_MESSAGE = "com.alvovo.manalon.extra.ERROR_MESSAGE";
	public static final String extra_TOTAL_BYTES = "com.alvovo.manalon.extra.TOTAL_BYTES";
	public static final String extra_UNACCEPTABLE_MIME_TYPES = "com.alvovo.manalon.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Assigned in onCreate, and every broadcast goes through it, so no method that broadcasts may
	 * run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile String currentUri;
	private volatile long currentTimestamp;
	/** Set when onStartCommand has already reported the cancel, so the worker does not again. */
	private volatile boolean cancelReported;
	/**
	 * A new reporter replaces this one for each download. onStartCommand and onDestroy set its
	 * stopped flag to end the transfer that is running.
	 */
	ProgressReporter progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * @param overwrite True to overwrite the file if it already exists or False to just return the file without downloading
	 * @return A File to the downloaded file or null if the parameters are missing or the download failed
	 */
	private File downloadFile(final String uri, String destination, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite,
							  final Intent requestIntent)
	{
		if( uri != null && destination != null )
		{
			File file = new File(destination);
			// If the destination is a directory, the file name comes from the URI. For example,
			// ".../files/report.pdf" with destination "/sdcard/dl" becomes
			// "/sdcard/dl/report.pdf".
			if( file.isDirectory() )
			{
				String filename = URLUtil.guessFileName(uri, null, null);
				if( filename != null )
				{
					file = new File(file, filename);
				}
				else
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			// With overwrite false, an existing file is returned without touching the network or
			// sending a downloading broadcast. onHandleIntent still reports it as downloaded
			// unless a cancel has been set.
			if( !overwrite && file.exists() )
			{
				return file;
			}
			final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
			try
			{
				if( wifiLock != null )
				{
					// Without reference counting, the one release in the finally block frees the
					// lock.
					wifiLock.setReferenceCounted(false);
					// Acquiring the lock can fail; the download goes on without it
					try
					{
						wifiLock.acquire();
					}
					catch( UnsupportedOperationException e )
					{
						e.printStackTrace();
					}
				}

				final String absolutePath = file.getAbsolutePath();
				final Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(broadcast_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if( requestIntent != null )
				{
					// The request's extras are copied first, so the resolved URI and absolute path
					// written next replace any values the request carried.
					downloadingIntent.putExtras(requestIntent.getExtras());
				}
				downloadingIntent.putExtra(extra_FROM_URI, uri);
				downloadingIntent.putExtra(extra_TO_PATH, absolutePath);
				broadcastManager.sendBroadcast(downloadingIntent);

				// The reporter gets its own copy of the request, so its progress broadcasts carry
				// the same extras as the other broadcasts.
				progressListener = new ProgressReporter(uri, new Intent(requestIntent));
				// The file is returned only if this call finishes. An IOException goes to the
				// error broadcast below, and the method then returns null.
				HttpDownloader.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
				return file;
			}
			catch( IOException e )
			{
				e.printStackTrace();
				broadcastError(uri, e.getMessage(), requestIntent);
			}
			finally
			{
				// The isHeld check covers the case where acquire threw and the lock was never
				// taken.
				if( wifiLock != null && wifiLock.isHeld() )
				{
					wifiLock.release();
				}
			}
		}
		// Null also comes back when the URI or the destination is null, and in that case nothing
		// is broadcast here.
		return null;
	}

	private void broadcastCancelled(final String uri, final Intent requestIntent)
	{
		final Intent intent = new Intent();
		intent.setAction(broadcast_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if( requestIntent != null )
		{
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(extra_FROM_URI, uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String uri, final String errorMessage, final Intent requestIntent)
	{
		final Intent intent = new Intent();
		intent.setAction(broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if( requestIntent != null )
		{
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(extra_FROM_URI, uri);
		intent.putExtra(extra_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A transfer still running sees the stopped flag at its next progress callback.
		cancelled = true;
		if( progressListener != null )
		{
			progressListener.stopped = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A cancel was dealt with in onStartCommand; it is no download request.
		if( action_CANCEL.equals(intent.getAction()) )
		{
			return;
		}
		currentUri = intent.getStringExtra(extra_FROM_URI);
		// The timestamp is 0 when it is absent, and onStartCommand treats 0 as allowing any
		// cancel.
		currentTimestamp = intent.getLongExtra(extra_TIMESTAMP, 0);
		final String destination = intent.getStringExtra(extra_TO_PATH);
		final String acceptHeader = intent.getStringExtra(extra_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(extra_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is downloaded again unless the request
		// says otherwise.
		final boolean overwrite = intent.getBooleanExtra(extra_OVERWRITE, true);

		if( currentUri == null || destination == null )
		{
			// The error broadcast is sent even when the URI itself is null, and then it carries a
			// null URI.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File downloaded = downloadFile(currentUri, destination, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancelled flag wins over a returned file, so a download interrupted by a cancel is
		// reported as cancelled, not downloaded; once only, if onStartCommand reported it.
		if( cancelled )
		{
			if( !cancelReported )
			{
				broadcastCancelled(currentUri, intent);
			}
		}
		else if( downloaded != null )
		{
			final Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(broadcast_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if( intent != null )
			{
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(extra_FROM_URI, currentUri);
			downloadedIntent.putExtra(extra_TO_PATH, downloaded.getAbsolutePath());
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( action != null && action.equals(action_CANCEL) )
			{
				final String uri = intent.getStringExtra(extra_FROM_URI);
				final long timestamp = intent.getLongExtra(extra_TIMESTAMP, 0);

				// A cancel request older than the current download does not stop it;
				// a missing timestamp on either side always allows the cancel.
				boolean cancel = timestamp == 0 || currentTimestamp == 0 || timestamp >= currentTimestamp;

				// A null URI cancels whatever is current, and an empty URI cancels nothing.
				// Otherwise the URI must equal currentUri and pass the timestamp rule. For
				// example, with currentTimestamp 1000, a cancel stamped 900 is ignored, while one
				// stamped 1000 or 1200 stops the download.
				if( uri == null || (uri.length() > 0 && uri.equals(currentUri) && cancel) )
				{
					cancelled = true;
					if( progressListener != null )
					{
						progressListener.stopped = true;
					}
					cancelReported = true;
					// The cancelled broadcast uses currentUri, not the URI from the cancel, so a
					// null-URI cancel still names the running download.
					broadcastCancelled(currentUri, intent);
					stopSelf();
				}
			}
		}
		// A cancel intent is still passed to the superclass and queued, and onHandleIntent returns
		// early when it reaches it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressReporter implements HttpDownloader.ProgressListener
	{
		volatile boolean stopped;
		private String uri;
		private long totalBytes;
		private Intent requestIntent;

		ProgressReporter(final String uri, final Intent requestIntent)
		{
			this.uri = uri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getProgressStep()
		{
			// Every 5% but never less than 2 MB
			return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(final long progressBytes)
		{
			if( !stopped )
			{
				final Intent intent = new Intent();
				intent.setAction(broadcast_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if( requestIntent != null )
				{
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(extra_FROM_URI, uri);
				intent.putExtra(extra_PROGRESS_BYTES, progressBytes);
				intent.putExtra(extra_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(intent);
			}
			// The stopped flag is returned to HttpDownloader. Once it is true, no further progress
			// broadcasts are sent.
			return stopped;
		}

		@Override
		public final void setTotalBytes(final long totalBytes)
		{
			// Until this is called, progress broadcasts report a total of 0.
			this.totalBytes = totalBytes;
		}
	}
}
