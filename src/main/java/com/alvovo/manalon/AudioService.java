package com.alvovo.manalon;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, remote
 * files and live streams. It is driven by action intents (play, pause, stop, next, previous),
 * follows the playlist's repeat and shuffle order, and reports its state, title, position and
 * errors through local broadcasts. A play request for a playlist that it does not hold is kept
 * until the playlist manager has loaded that playlist.
 */
public class AudioService extends Service {
	/** The player's state; a playlist's playerState mirrors it. */
	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.alvovo.manalon.audio.action.";
	private static final String ACTION_START = ACTION_PREFIX + "START";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = "com.alvovo.manalon.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.alvovo.manalon.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.alvovo.manalon.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.alvovo.manalon.extra.PLAYLIST_LOAD_INTENT";

	private static final String BROADCAST_STATE_CHANGED = "com.alvovo.manalon.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.alvovo.manalon.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.alvovo.manalon.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.alvovo.manalon.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.alvovo.manalon.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.alvovo.manalon.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.alvovo.manalon.extra.PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.alvovo.manalon.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.alvovo.manalon.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.alvovo.manalon.extra.ERROR_MESSAGE";

	/**
	 * The live service, set in onCreate and cleared in onDestroy. The playlist manager's callbacks
	 * reach the service through it; it is only read and written on the main thread.
	 */
	private static AudioService instance;

	/** Position in ms where the next start of the current track begins when it is above 0. */
	public int resumePosition;

	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	/** The item being played and its index in the playlist, null and -1 when stopped. */
	private AudioItem currentItem;
	private int currentIndex = -1;
	private boolean restoreState;
	private TrackRequest pendingRequest;
	private LocalBroadcastManager broadcaster;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			int position = 0;
			if (resumePosition > 0) {
				position = resumePosition;
				mp.seekTo(position);
			}
			startPlayer(position);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mp != player) {
				return;
			}
			if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
				resumePosition = 0;
				playCurrentItem();
			} else {
				stopPlayback();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if (mp == player) {
				failTrack(currentItem);
			}
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		currentItem = null;
		currentIndex = -1;
		state = State.Stopped;
		if (playlist != null) {
			playlist.playerState = State.Stopped;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			pendingRequest = null;
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceType.MANUAL);
				resumePosition = 0;
				playCurrentItem();
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.moveToPrevious();
				resumePosition = 0;
				playCurrentItem();
			}
		} else if (ACTION_START.equals(action)) {
			// Sent by the screen when it binds: the service only has to exist.
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Called by the playlist manager's worker thread for every playlist it loads. A pending play
	 * request for that playlist is then served on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		postToService(loaded);
	}

	/**
	 * Called by the playlist manager when it has expanded the given playlist. The screen hands the
	 * expanded copy to the service itself; here only a play request still waiting for this
	 * playlist is served.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		postToService(expanded);
	}

	private static void postToService(final Playlist loaded) {
		if (loaded == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.servePendingRequest(loaded);
				}
			}
		});
	}

	/**
	 * Plays the kept request when it waits for this playlist.
	 */
	private void servePendingRequest(Playlist loaded) {
		TrackRequest request = pendingRequest;
		if ((request == null) || !request.matches(loaded)) {
			return;
		}
		pendingRequest = null;
		setPlaylist(loaded);
		int index = request.trackIndex;
		if (index < 0) {
			index = Math.max(loaded.getCurrentIndex(), 0);
		}
		if (!loaded.isValidIndex(index)) {
			sendError(getString(R.string.playback_error_track,
					(request.title != null) ? request.title : ""));
			return;
		}
		resumePosition = 0;
		playIndex(index);
	}

	/**
	 * A play intent: resumes the paused track, starts the requested track, or keeps the request
	 * and asks the playlist manager for a playlist the service does not hold.
	 */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			pendingRequest = new TrackRequest(playlistId, index, intent.getStringExtra(EXTRA_TITLE));
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					pendingRequest = null;
					sendError(getString(R.string.playback_error_no_playlist));
				}
			}
			return;
		}
		pendingRequest = null;
		if ((playlist == null) || (playlist.size() == 0)) {
			sendError(getString(R.string.playback_error_no_playlist));
			return;
		}
		if (index < 0) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		if (!playlist.isValidIndex(index)) {
			sendError(getString(R.string.playback_error_no_track));
			return;
		}
		if ((state == State.Paused) && (player != null) && (index == currentIndex) &&
				AudioItem.same(currentItem, playlist.getItem(index))) {
			startPlayer(player.getCurrentPosition());
			return;
		}
		// Only a restart of the current track may begin at the saved position.
		if (!restoreState || (index != playlist.getCurrentIndex())) {
			resumePosition = 0;
		}
		playIndex(index);
	}

	private void playIndex(int index) {
		playlist.setCurrentIndex(index);
		playCurrentItem();
	}

	/**
	 * Starts preparing the playlist's current item; the player starts once it is prepared.
	 */
	private void playCurrentItem() {
		AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;
		if (item == null) {
			stopPlayback();
			return;
		}
		releasePlayer();
		boolean trackChanged = !AudioItem.same(item, currentItem) ||
				(currentIndex != playlist.getCurrentIndex());
		currentItem = item;
		currentIndex = playlist.getCurrentIndex();
		setState(State.Preparing);
		sendNowPlayingText(getItemText(item));
		if (trackChanged) {
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}

		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				String path = ((folder == null) || (folder.length() == 0)) ?
						item.uri : folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				mp.setDataSource(item.uri);
			}
			mp.prepareAsync();
		} catch (IOException e) {
			failTrack(item);
		} catch (IllegalArgumentException e) {
			failTrack(item);
		} catch (IllegalStateException e) {
			failTrack(item);
		} catch (SecurityException e) {
			failTrack(item);
		}
	}

	/**
	 * Starts the prepared player, which stands at the given position.
	 */
	private void startPlayer(int position) {
		resumePosition = 0;
		player.start();
		setState(State.Playing);
		sendPosition(position);
	}

	private void pause() {
		if ((state == State.Playing) && (player != null)) {
			player.pause();
			setState(State.Paused);
		}
	}

	/**
	 * Releases the player and reports Stopped; the next start begins at the track's start.
	 */
	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		currentIndex = -1;
		resumePosition = 0;
		setState(State.Stopped);
	}

	/**
	 * Stops after the item could not be played and reports why.
	 */
	private void failTrack(AudioItem item) {
		String text = (item != null) ? getItemText(item) : "";
		stopPlayback();
		sendError(getString(R.string.playback_error_track, text));
	}

	private void releasePlayer() {
		MediaPlayer mp = player;
		player = null;
		if (mp != null) {
			mp.release();
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void sendNowPlayingText(String text) {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void sendPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	/** The item's title, or its uri when it has none. */
	private static String getItemText(AudioItem item) {
		if ((item.title != null) && (item.title.length() > 0)) {
			return item.title;
		}
		return (item.uri != null) ? item.uri : "";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes this the service's playlist. Playback goes on; the playlist takes over the player
	 * state, and a playlist that it replaces is marked stopped.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		if ((playlist != null) && (playlist != newPlaylist)) {
			playlist.playerState = State.Stopped;
		}
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/**
	 * Whether a play of the current track starts at resumePosition rather than at its start.
	 */
	public void setRestoreState(boolean restore) {
		restoreState = restore;
	}

	public State getState() {
		return state;
	}

	public boolean isPrepared() {
		return (state == State.Playing) || (state == State.Paused);
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** True while a live stream is prepared. */
	public boolean isStreaming() {
		return isPrepared() && (currentItem != null) && (currentItem.type != null) &&
				currentItem.type.isLiveStream();
	}

	/** The track's length in ms, -1 when not prepared. */
	public int getDuration() {
		return (isPrepared() && (player != null)) ? player.getDuration() : -1;
	}

	/** The play position in ms, -1 when not prepared. */
	public int getCurrentPosition() {
		return (isPrepared() && (player != null)) ? player.getCurrentPosition() : -1;
	}

	/**
	 * Moves the prepared track to the position and reports it; ignored when not prepared.
	 */
	public void seekTo(int position) {
		if (isPrepared() && (player != null)) {
			player.seekTo(position);
			sendPosition(position);
		}
	}

	/** The current item's title (or uri) while a track is loaded, else "". */
	public String getNowPlayingText() {
		if ((state == State.Stopped) || (currentItem == null)) {
			return "";
		}
		return getItemText(currentItem);
	}

	/** The item being played, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		if ((playlist != null) && (playlist.shuffleMode != null)) {
			return playlist.shuffleMode;
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		if ((playlist != null) && (playlist.repeatMode != null)) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}
}
