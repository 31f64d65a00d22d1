package com.alvovo.manalon;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("StatementWithEmptyBody")
public class Audio517849 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	public static final String ACTIVITY_TYPE = "Audio";

	/**
	 * These three keys are written to the activity's private preferences (getPreferences) by
	 * savePlaylistState; updatePlaylistView reads KEY_LIST_INDEX back to restore the list's scroll
	 * position.
	 */
	private static final String KEY_LIST_INDEX = 					"listIndex";
	private static final String KEY_PLAYER_STATE = 					"playerState";
	private static final String KEY_CURRENT_TRACK = 				"currentTrack";
	/**
	 * Keys from here to KEY_STATUS_TEXT name entries in the instance-state Bundle, written in
	 * onSaveInstanceState and read back in onCreate, so the track info dialog, refresh state and
	 * title survive a rotation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO =			"ShowingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML =				"LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = 			"GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE =				"TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SHOUTCAST =			"TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION =		"TrackInfoDescription";
	private static final String KEY_TRACK_INFO_ALBUM =				"TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST =				"TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR =				"TrackInfoYear";
	private static final String KEY_TRACK_INFO_SCROLL_Y =			"TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =  "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION =			"NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE =		"PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT =					"StatusText";
	/**
	 * Both mode keys live in the shared file returned by getPrefs and hold an enum constant's
	 * name(); getShuffleMode and getRepeatMode turn them back with valueOf, so a stored value must
	 * match a constant exactly.
	 */
	private static final String KEY_SHUFFLE_MODE =					"PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE =					"REPEAT_MODE";

	/**
	 * Position of this activity in the activity_000_classes array, found once in onCreate; stays
	 * -1 when no entry matches and is passed to ActivityTitles.getTitle to build the fallback
	 * share text.
	 */
	int activityIndex = -1;

	/**
	 * While the user answers a permission prompt or visits the write-settings screen, these
	 * remember which RC_ sound type and which track were asked for; -1 in either means nothing is
	 * pending, and each path that ends the request resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both colours are replaced by applyToolbarTheme; until then the controls use this default.
	 * accentColor tints active controls and indicatorColor tints inactive shuffle and repeat
	 * icons.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * The activity's copy of the playlist. It is replaced when the playlist manager delivers a
	 * loaded or expanded list, and by the service's own instance when that instance matches (see
	 * onServiceConnected), after which both share one object.
	 */
	private Playlist playlist;

	/**
	 * Actions sent to Audio517849_PlaylistManager and broadcasts received from it; the broadcasts
	 * are delivered through LocalBroadcastManager to the PlaylistManagerReceiver registered in
	 * onStart.
	 */
	public static final String ACTION_EXPAND = "com.alvovo.manalon.Audio517849.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alvovo.manalon.Audio517849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alvovo.manalon.Audio517849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.alvovo.manalon.Audio517849.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_SAVE = "com.alvovo.manalon.Audio517849.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.alvovo.manalon.Audio517849.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.alvovo.manalon.Audio517849.PlaylistManager.broadcast.ERROR";

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist, takes the stored shuffle and repeat modes, is merged into the audio service and
	 * shown in the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// replaceService must be worked out before the playlist field is replaced below,
			// because it compares the service's list with the old one. It stays true only when the
			// service is bound and has no playlist or one matching the activity's.
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				boolean replaceService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().matches(playlist))) {
					replaceService = false;
				}
				// Modes come from the preference file rather than the loaded list, so a list read
				// from disk never overrides the user's current shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio517849_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keeps the service's current track pointing at the same item inside the new
					// list object before the view and the service see it.
					mergeIntoService(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list, now carrying the current modes, back to the
					// manager's file.
					savePlaylist();

					// Only when the service was playing this activity's list does it get the new
					// object and start from position 0.
					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();

					// A paused track of this playlist makes the elapsed time blink, matching the
					// Paused branch of AudioServiceReceiver.
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.State.Paused)) {
						startProgressBlink();
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// The manager had no saved list to give, so the tracks are expanded from the
				// resource arrays instead.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean replaceService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) &&
						!audioService.getPlaylist().matches(playlist))) {
					replaceService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio517849_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeIntoService(playlist);

					updatePlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replaceService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshOption();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				// The status extra carries a PlaylistStatus name; only an expanding error has a
				// visible effect, collapsing the refresh indicator that expandPlaylist opened.
				String statusString =
						intent.getStringExtra("com.alvovo.manalon.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Set when audioConnection connects and cleared in onDestroy; broadcasts and clicks can arrive
	 * before binding completes, so every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so a second onStart does not bind again while the
	 * first connection is still pending; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them; shareButtonEnabled controls the share action in the
	 * toolbar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Mirrors the audio service's state in the controls. Broadcasts are ignored unless the service
	 * is playing this activity's playlist, so another screen's playback never moves these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlayingThisPlaylist also returns false while the service is unbound, which drops
			// every broadcast received in that window.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.alvovo.manalon.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.alvovo.manalon.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
				// onStop clears the cached seekBar, so it is looked up again here before being
				// reset to the start.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);

					stopProgressBlink();

					// A stopped service keeps the "no track" text but clears any other title.
					if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopProgressBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateControls();

					updatePlayPauseButtons(true);

					stopProgressBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);

					startProgressBlink();
					break;
				default:
					break;
				}
				// Row views show per-track state, so the whole list is redrawn after every state
				// change.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.alvovo.manalon.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.alvovo.manalon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeUtils.formatTime(position));
				}
			} else if ("com.alvovo.manalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.alvovo.manalon.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" message; a non-empty text that arrives
				// while the service is stopped blanks the title instead of showing stale text,
				// unless the title already reads "no track".
				if ((msg == null) || (msg.length() == 0)) {
					msg = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.State.Stopped) &&
						(statusText != null) && !statusText.equals(
								getString(R.string.no_track))) {
					msg = "";
				}
				setTrackTitle(msg);
			} else if ("com.alvovo.manalon.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.alvovo.manalon.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.alvovo.manalon.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * True when the tracks come through the playlist manager (load, expand, save and the refresh
	 * menu item); false when onCreate builds them straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready;
	 * onServiceConnected and updatePlaylistView consume and clear it.
	 */
	private boolean playFirstTrack;
	private boolean configChanging;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshNeeded decides whether the options menu keeps its refresh item. refreshPending
	 * records a request to expand that item made before the menu existed, which
	 * onCreateOptionsMenu replays.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling. It is
	 * saved in the Bundle so the dialog's content can be rebuilt after a rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * Texts for the rows of the track info dialog; onPrepareDialog hides every row whose text is
	 * null or empty. fillTrackInfo always sets artist, album and year to empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll offset of the dialog's ScrollView, read in onSaveInstanceState and applied
	 * again in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Fills the dialog fields from a track and its fetched info. With real info the title becomes
	 * the track title, a blank line and the info's description, for example "Morning" and "Live
	 * set" give "Morning", an empty line, then "Live set"; the status block gets five lines:
	 * online or offline, current and limit listeners, peak, maximum and bitrate. Without info only
	 * the title is set and the status block is empty.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
		String shoutcast;
		// TrackInfo.none() is compared by reference, acting as the "no information" marker passed
		// when no fetch was made.
		if ((trackInfo != null) && (trackInfo != TrackInfo.none())) {
			String nl = System.getProperty("line.separator");
			if (trackInfo.description().length() > 0) {
				trackInfoTitle = audioItem.title +
						nl + nl +
						trackInfo.description();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Each count is formatted into its own localized string resource, with the platform
			// line separator between lines.
			shoutcast = new StringBuilder().append(getString(trackInfo.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(nl).
				append(getString(R.string.metadata_current_listeners,
						trackInfo.currentListeners, trackInfo.listenerLimit)).
				append(nl).append(getString(
						R.string.metadata_peak_listeners, trackInfo.peakListeners)).
				append(nl).append(getString(
						R.string.metadata_max_listeners, trackInfo.maxListeners)).
				append(nl).append(getString(
						R.string.metadata_bitrate, trackInfo.bitrate)).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description row always shows the playlist item's own description, not the fetched
		// one.
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Last stream address recorded for track info; it is saved and restored through the Bundle and
	 * compared in isNewHtml. volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastHtml;

	/**
	 * True only for a non-null address that differs from lastHtml; for example with lastHtml null
	 * any non-null address counts as new.
	 */
	boolean isNewHtml(String html) {
		return (html != null) && !html.equals(lastHtml);
	}

	/**
	 * Turns fields left null by a restore into empty texts, so the dialog hides those rows.
	 */
	void prepareTrackInfo() {
		trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle : "";
		trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist : "";
		trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum : "";
		trackInfoYear = (trackInfoYear != null) ? trackInfoYear : "";
		trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast : "";
		trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription : "";
	}

	/**
	 * A freshly shown track info dialog opens at the top.
	 */
	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * The running info fetch and the track it is for. pendingItem is parcelled into the Bundle, so
	 * after a rotation showing the progress dialog again restarts the fetch; cancelling the
	 * progress dialog or onDestroy cancels pendingTask.
	 */
	TrackInfoTask pendingTask;

	AudioItem pendingItem;

	/**
	 * Callback target of the info tasks. The pending fields are cleared first so a later cancel of
	 * the progress dialog no longer touches a finished task; the dialog work is posted to the
	 * handler so it runs on the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	private TrackRequest pendingRequest;

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
	 * only newer versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending sound request, then asks the user to open the system screen that grants
	 * write-settings access for this package. The answer comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS; declining or dismissing the prompt drops the request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							// The system screen is started for a result so onActivityResult can
							// resume the stored request.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.alvovo.manalon");
								intent.setData(uri);
								startActivityForResult(intent,
										REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, so callers must switch on whichButton; backing out of the
	 * dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The ringtone type is one of the RC_ constants. The same number serves as the
	 * permission request code, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
		// The pending fields are set first because, when the permission is missing, the result
		// arrives later in onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android says a rationale should be shown, the reason is explained before the
			// system prompt; otherwise the prompt appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								switch (whichButton)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio517849.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Storage permission is already held, so the RC_ value is mapped to its
			// RingtoneManager type and the sound is set at once.
			switch (ringtoneType) {
				case RC_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case RC_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case RC_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// The request is finished on this path, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, accepting it only up to
	 * maxAgePermitted milliseconds old; onCreate passes one day, or 0 while track info is shown or
	 * being restored. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgePermitted) {
		Intent intent = new Intent("com.alvovo.manalon.Audio517849.PlaylistManager.action.LOAD",
				null, this, Audio517849_PlaylistManager.class);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.FILENAME",
				"Audio517849_playlist.json");
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePermitted);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playback is running and the
	 * service is playing this activity's playlist, play otherwise. The buttons are looked up
	 * lazily because either may still be null here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio517849_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * After the base class handles the delayed load, the ad is loaded into this screen's
	 * contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Tints the music controls to fit the toolbar. Passing -1 asks for a colour contrasting with
	 * the toolbar theme's background; since -1 is also opaque white (0xFFFFFFFF), that colour
	 * cannot be chosen explicitly. When the theme has no toolbar_theme attribute, accentColor
	 * keeps its earlier value.
	 */
	private void applyToolbarTheme(int accentColor) {
		int toolbarTheme;
		// With no toolbar theme this branch changes nothing, so the default or previously applied
		// accent stays.
		if (accentColor == -1) {
			toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getContrastingColor(
						ThemeUtils.getThemeBackground(this, toolbarTheme));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		// indicatorColor is a muted mix of the toolbar background and the accent, used for shuffle
		// and repeat icons while those modes are off; without a toolbar theme it equals the
		// accent.
		indicatorColor = this.accentColor;
		toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getMutedColor(
					ThemeUtils.getThemeBackground(this, toolbarTheme), this.accentColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	private int toolbarColor;

	/**
	 * A primaryColor of -1 means no toolbar colour was found, leaving the controls' layout
	 * background as it is; the body text colour goes on to applyToolbarTheme, where -1 again means
	 * "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(bodyTextColor);
	}

	private int displayRotation = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	private static boolean configFlag = true;

	/**
	 * Extra names understood by AudioService and AudioCacheService; EXTRA_TRACK_INDEX carries the
	 * playlist position to play.
	 */
	protected static final String EXTRA_AUTOPLAY = "com.alvovo.manalon.extra.AUTOPLAY";
	protected static final String EXTRA_AUTOPLAY_INTENT = "com.alvovo.manalon.extra.AUTOPLAY_INTENT";
	protected static final String EXTRA_PLAYER_TYPE = "com.alvovo.manalon.extra.PLAYER_TYPE";
	protected static final String EXTRA_TITLE = "com.alvovo.manalon.extra.TITLE";
	private static final String EXTRA_TRACK_INDEX = "com.alvovo.manalon.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "com.alvovo.manalon.extra.FROM_URI";

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO =		2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Whether access was granted is read from canWriteSettings, not from resultCode. A granted
	 * request resumes through setAsSoundWithPermission, which may still ask for the storage
	 * permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) &&
						(pendingTrackIndex != -1)) {
					setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * On connection the cache service is switched to the shared cache file, any leftover
	 * per-activity cache file is merged into it and deleted, and a CacheStateTask reconciles the
	 * list's cache state with storage.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef holds the service instance behind the binder; the cast relies on
			// AudioCacheService returning a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// switch the cache service over to this activity's cache file
			AudioCacheService currentService = cacheService;
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				// A cache loaded under a different name is saved first, so switching files never
				// drops entries. A cache with no name is loaded with the flag set to
				// true.
				if (currentService.cacheMap != null) {
					if (!cacheFilename.equals(currentService.currentFileName)) {
						if ((currentService.currentFileName == null) ||
								(currentService.currentFileName.length() <= 0)) {
							currentService.selectFile(cacheFilename, true);
						} else {
							currentService.startSave(currentService.currentFileName);
							currentService.selectFile(cacheFilename, false);
						}
					}
				} else {
					// With no cache map loaded there is nothing to save, so the shared file is
					// selected directly.
					currentService.selectFile(cacheFilename, false);
				}
			}

			// merge the activity's own cache file into the shared one and delete it
			currentService = cacheService;
			// The merge runs only when the per-activity file is not reported missing and is not
			// the file already in use, so it is never merged into itself.
			String activityCacheFilename = "Audio517849_cache.dat";
			if ((activityCacheFilename.length() > 0) &&
					!AudioCacheService.isNotFound(currentService, activityCacheFilename) &&
					!activityCacheFilename.equals(currentService.currentFileName)) {
				Intent intent = new Intent(currentService, AudioCacheLoader.class);
				intent.putExtra("com.alvovo.manalon.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.alvovo.manalon.extra.MERGE_AND_DELETE", true);
				currentService.startService(intent);
			}

			// Reconciliation runs in the background on every connection; onStop cancels it.
			cacheTask = new CacheStateTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it; null or empty messages show nothing.
	 */
	protected void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //NON-NLS
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * On connection the service and the activity settle on one playlist: an empty service takes
	 * the activity's list, a matching service list replaces the activity's (and the adapter's) so
	 * both share one object, and a different list is left playing. A pending auto-play index from
	 * the launch intent is then played, before any playFirstTrack request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if ((audioService != null) && isPlayingThisPlaylist() &&
					(audioService.getState() == AudioService.State.Paused)) {
				startProgressBlink();
			}

			// Without a playlist nothing is exchanged or auto-played; the indicators are still
			// refreshed below.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// size() == 0 is treated like no playlist, so the service always receives this
				// list rather than keeping an empty one.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setRestoreState(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance keeps current index, shuffle order and
					// player state the same on both sides.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setRestoreState(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Clearing autoPlayTrack and playFirstTrack makes each request play at most once,
				// even when updatePlaylistView runs afterwards.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Setup order matters: the controls stub is inflated before buttons are looked up, the
	 * RecyclerView gets its layout manager before any playlist is shown, saved state is read
	 * before deciding how to load the playlist, and the theme is applied last once all tinted
	 * views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio517849_activity_title);

		// The controls layout is inflated in place of the ViewStub; NO_ID lets the inflated root
		// keep the id declared in music_controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields so updatePlayPauseButtons can toggle them without searching
		// the view tree each time.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Fixed size lets RecyclerView skip a relayout of itself when rows change; the
		// LinearLayoutManager is also used by savePlaylistState and updatePlaylistView.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Finds this activity's position in activity_000_classes. Each entry is prefixed with the
		// package name, so "Audio517849" is compared as "com.alvovo.manalon.Audio517849". The index
		// stays -1 when no entry matches.
		if (activityIndex == -1) {
			String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String namePrefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < parentClassNames.length; i++) {
				if (className.equals(namePrefix + parentClassNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean restoringTrackInfo = false;

		// restoringTrackInfo becomes true if the dialog was showing or an info fetch was running,
		// which later forces a fresh playlist load (maximum age 0).
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			// The last title is shown right away, before the service is bound and updateControls
			// can supply one.
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh indicator state is restored so a refresh started before the rotation keeps
			// showing once the menu is rebuilt.
			refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// AutoPlayTrack holds a track index to start after launch; -1 means none.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AutoPlayTrackIntentKey, -1);
			intent.getBooleanExtra("fromNotification", false); //NON-NLS
		}

		playFirstTrack = false;
		// When the manager is already loading or expanding, for example after a rotation, no
		// second request is sent; the result will still arrive through PlaylistManagerReceiver.
		boolean loadOrExpandRunning = Audio517849_PlaylistManager.
				isLoadingOrExpanding(this);
		if (!loadOrExpandRunning) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Saved playlists up to one day old are accepted; 0 is passed while track info is
				// involved.
				long maxAgePermitted = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgePermitted = 0;
				}
				loadPlaylist(maxAgePermitted);
			} else {
				// Non-expandable playlists are built here from the four resource arrays of files,
				// titles, descriptions and types, with the stored modes.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.name = "Audio517849/playlist_957277_828981_517849";
				expander.source = Playlist.PlaylistExpander.ExpanderState.RESOURCES;

				Resources res = getResources();
				expander.setTracks(res.getStringArray(R.array.Audio517849_track_files),
						res.getStringArray(R.array.Audio517849_track_titles),
						res.getStringArray(R.array.Audio517849_track_descriptions),
						res.getStringArray(R.array.Audio517849_track_types));

				expander.updateMode =
						Playlist.UpdateMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				expander.className = this.getClass().getName();

				playlist = expander.build();

				updatePlaylistView();
			}
		} else {
			// The flags are read from Playlist only on a fresh start; after a rotation the Bundle
			// already supplied them.
			if (savedInstanceState == null) {
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this);
			}
			if (Audio517849_PlaylistManager.isExpanding(this)) {
				showRefreshOption();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Rotation of the default display is recorded when created.
		Display defaultDisplay =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Binds the audio and cache services and registers the audio, ringtone and playlist receivers.
	 * Each step is guarded by its flag or null field, so calling onStart again before onStop
	 * neither binds nor registers twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action reaches the service through bindService with BIND_AUTO_CREATE, which
		// creates the service if needed; the connection result lands in audioConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.alvovo.manalon.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service binds with its own START action; the result lands in cacheConnection.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.alvovo.manalon.AudioCache.action.START",
					null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// All three receivers go through LocalBroadcastManager, so they only get broadcasts sent
		// inside this app; onStop unregisters them and sets the fields to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alvovo.manalon.broadcast.STATE_CHANGED");
			filter.addAction("com.alvovo.manalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.alvovo.manalon.broadcast.POSITION_CHANGED");
			filter.addAction("com.alvovo.manalon.broadcast.TRACK_CHANGED");
			filter.addAction("com.alvovo.manalon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.alvovo.manalon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.alvovo.manalon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service is usually still unbound here, so this shows the idle state until
		// onServiceConnected calls updateControls again.
		updateControls();
	}

	/**
	 * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
	 * find its rows and scroll view.
	 */
	private View trackInfoView;

	/**
	 * Each dialog is built once per id and reused by showDialog until removeDialog discards it.
	 * The info dialog's buttons only clear showingTrackInfo; the progress dialog cancels the
	 * running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.
						Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling interrupts the fetch and removes the dialog, so the next showDialog
				// creates it again and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the stored texts into the rows; for
	 * the progress dialog it starts the fetch for pendingItem, which is also how a fetch restored
	 * from the Bundle resumes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The rows are filled only while showingTrackInfo is set.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackTitle = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackTitle = trackInfoTitle;
					}
					textView.setText(trackTitle);
				}

				// Each optional row has a heading, a divider line and a text; the three are shown
				// or hidden together depending on whether the text is empty.
				View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				viewHeading = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				viewHeading = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				viewHeading = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until after the dialog has laid out its
							// text, so the restored offset is not limited by a layout that has not
							// yet been measured.
							scrollView.post(new Runnable()
							{
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			return;
		}

		// Preparing the progress dialog is what launches the info task; the task's callback ends
		// in showTrackInfo, which removes this dialog.
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			// With nothing to fetch the dialog is removed again, through a post rather than during
			// its own preparation.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				return;
			}
			// Live streams are fetched only when the address is new to isNewHtml; otherwise the
			// dialog opens at once with TrackInfo.none(), which gives a title-only dialog without
			// a status block.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void done(TrackInfo trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					StreamInfoTask task = new StreamInfoTask(callback);
					pendingTask = task;
					task.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, TrackInfo.none());
				}
				return;
			}
			pendingItem = item;
			TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
				@Override
				public void done(TrackInfo trackInfo) {
					showTrackInfo(item, trackInfo);
				}
			};
			// Bundled assets are opened through AssetManager.openFd; the name is prefixed with the
			// playlist folder when one is set, so folder "music" and uri "a.mp3" open
			// "music/a.mp3".
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(callback);
				pendingTask = task;
				try {
					String filename = item.uri;
					String folder = playlist.folder;
					if ((folder != null) && !"".equals(folder)) {
						filename = folder + "/" + filename;
					}
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
				} catch (IOException e) {
					// When the asset cannot be opened the fetch is abandoned and the progress
					// dialog removed, leaving no pending state.
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			} else {
				// Any other item is fetched from its address.
				UrlInfoTask task = new UrlInfoTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll position and playback state are written on every pause, so a new instance can
	 * restore them from preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private CacheStateTask cacheTask;

	/**
	 * Saves the playlist, stops background work, unbinds both services and unregisters all
	 * receivers. The cached title view and seek bar are dropped so they are looked up again after
	 * the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so a second save
		// is not requested while one is under way.
		if (playlistExpandable) {
			if (!Audio517849_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling stops the reconciliation loop at its next isCancelled check and suppresses
		// its list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing titleView also makes updateControls rewrite the title from the service after
		// the next start.
		titleView = null;
		seekBar = null;

		hideRefreshOption();
	}

	/**
	 * Cancelling the info fetch keeps a late result from posting showTrackInfo for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share is pinned to the toolbar as an always-visible action or removed. The refresh item is
	 * kept only when refreshNeeded, and a refresh requested before the menu existed is replayed
	 * now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem stays null whenever the item is removed, which makes showRefreshOption fall
		// back to setting refreshPending.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshOption();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				MenuItem modeSubmenuItem;
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				modeSubmenuItem = modeMenu.findItem(itemId);
				if (modeSubmenuItem != null) {
					modeSubmenuItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				MenuItem modeSubmenuItem;
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				modeSubmenuItem = modeMenu.findItem(itemId);
				if (modeSubmenuItem != null) {
					modeSubmenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu item's id is the track index and its group id names the action: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14
	 * and 15 play, 16 pause, 17 stop, 18 restart, 19 delete the cached file. Every listed group
	 * reports the item as handled even when nothing applied.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
				// Setting pendingItem before showDialog lets onPrepareDialog start the fetch for
				// this track.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Writing system settings is checked first; the storage permission is then handled
				// inside setAsSoundWithPermission.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(RC_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_RINGTONE, trackIndex);
						}
						break;
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(RC_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_NOTIFICATION, trackIndex);
						}
						break;
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(RC_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_ALARM, trackIndex);
						}
						break;
					}
					break;

				// Shares the track's now-playing text as plain text through the system chooser
				// path of ACTION_SEND; errors are reported by toast and no intent is started.
				case 4:
					if (shareMenuEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, activityIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
						break;
					}
					break;

				// Builds a PLAY intent for AudioService carrying the track, the playlist id, the
				// manager's action prefix, the title and a PendingIntent that reloads the playlist
				// file, wraps it in a PendingIntent, and hands it with the download to the cache
				// service. Live streams and non-downloadable tracks are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if ((track == null) || !track.isDownloadable() || track.type.isLiveStream()) {
							break;
						}
						// A fresh request code per download keeps PendingIntents apart: intents
						// that differ only in extras would otherwise share one PendingIntent and
						// overwrite each other's track index.
						int requestCode = IdGenerator.next();
						String itemTitle = track.title;
						intent = new Intent("com.alvovo.manalon.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null) {
							intent.putExtra("com.alvovo.manalon.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.alvovo.manalon.extra.PLAYLIST_MANAGER_PREFIX",
								Audio517849_PlaylistManager.getActionPrefix());
						if ((itemTitle != null) && !itemTitle.isEmpty()) {
							intent.putExtra(EXTRA_TITLE, itemTitle);
						}
						Intent loadPlaylistIntent = Audio517849_PlaylistManager.
								createLoadIntent(this, "Audio517849_playlist.json");
						intent.putExtra("com.alvovo.manalon.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode,
								intent, 0);
						if (pi != null) {
							// Without a bound cache service the download goes through a DOWNLOAD
							// intent, with the autoplay flag and the PendingIntent as extras.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, pi);
							} else {
								Intent dlIntent = new Intent("com.alvovo.manalon.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								dlIntent.putExtra(EXTRA_FROM_URI, track.uri);
								dlIntent.putExtra(EXTRA_AUTOPLAY, true);
								dlIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
								startService(dlIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						break;
					}
					break;
				}

				// Plain download with autoplay off; live streams and non-downloadable tracks are
				// skipped as in group 11.
				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if ((track == null) || !track.isDownloadable() || track.type.isLiveStream()) {
							break;
						}
						if (cacheService != null) {
							cacheService.downloadFile(track.uri);
						} else {
							intent = new Intent("com.alvovo.manalon.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
					break;
				}

				// Needs a bound cache service with a loaded cache map; only a QUEUED or
				// DOWNLOADING item is cancelled, by sending FileDownloader the address, the
				// current time and the cache file in use.
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							AudioCacheService service = cacheService;
							String uri = track.uri;
							if ((service.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
								CacheItem.Status state = service.cacheMap.getItem(uri).status;
								if ((state == CacheItem.Status.QUEUED) ||
										(state == CacheItem.Status.DOWNLOADING)) {
									intent = new Intent("com.alvovo.manalon.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra(EXTRA_FROM_URI, uri);
									intent.putExtra("com.alvovo.manalon.extra.TIMESTAMP",
											System.currentTimeMillis());
									intent.putExtra("com.alvovo.manalon.extra.AUDIO_CACHE_FILENAME",
											service.currentFileName);
									service.startService(intent);
								}
							}
						}
					}
					break;
				}

				// Both groups start the chosen track.
				case 14:
				case 15: {
					playTrack(trackIndex);
					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteFile(track.uri);
							} else {
								intent = new Intent("com.alvovo.manalon.AudioCache.action.DELETE",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, track.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				// Pause and stop act only when the track is the current track of the playlist the
				// service is playing; the saved resume position is reset first.
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentTrack =
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrent(trackIndex);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setRestoreState(false);
							intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentTrack =
								playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrent(trackIndex);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setRestoreState(false);
							intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				// Restarts a track: the service's current track seeks to 0 and its stored progress
				// is reset; any other track only has its stored progress reset, which needs the
				// cache service. The list is redrawn when something changed.
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrent(trackIndex)) {
							audioService.resumePosition = 0;
							audioService.setRestoreState(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.
										updateProgress(playlist.getTrackUri(trackIndex), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.
									getTrackUri(trackIndex), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				}

				// Unknown groups fall through to the base class.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Requests a rebuild of the playlist from resources through the playlist manager. The
	 * manager's current playlist is set to one built here with the name, update mode and stored
	 * modes; the four track arrays travel as resource ids and the manager is asked to save
	 * afterwards. The result arrives as BROADCAST_PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null, this.getApplicationContext(),
				Audio517849_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.name = "Audio517849/playlist_957277_828981_517849";
		expander.updateMode =
				Playlist.UpdateMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.className = this.getClass().getName();

		Playlist expandedPlaylist = expander.build();

		Audio517849_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

		// Resource ids rather than the arrays themselves are passed in the intent.
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio517849_track_files);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio517849_track_titles);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio517849_track_descriptions);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio517849_track_types);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.FILENAME",
				"Audio517849_playlist.json");
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Expands the refresh item, or marks it pending when the menu does not exist yet.
		showRefreshOption();
	}

	/**
	 * The intent carries only the file name, so the list to write is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Audio517849_PlaylistManager.class);
		intent.putExtra("com.alvovo.manalon.PlaylistManager.extra.FILENAME",
				"Audio517849_playlist.json");
		Audio517849_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * With a menu item available its action view is expanded now; otherwise refreshPending records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshOption() {
		boolean startRefresh = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startRefresh = false;
		}
		refreshPending = startRefresh;
	}

	/**
	 * Safe to call with no menu: only the pending flag is cleared then.
	 */
	private void hideRefreshOption() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in the
	 * activity's preferences. NO_POSITION (an empty list, or no row fully visible) is stored as 0,
	 * and commit writes synchronously before the activity may be stopped.
	 */
	private void savePlaylistState() {
		int selectedIndex;
		if (layoutManager != null) {
			selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedIndex == RecyclerView.NO_POSITION) {
				selectedIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, selectedIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, the activity has a playlist and the service's playlist
	 * matches it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none is stored. valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The fallbacks to the playlist,
	 * the service and SEQUENTIAL apply only when no preference file is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null){
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null){
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * stored row. A pending auto-play or play-first request starts only when the service is
	 * stopped, or paused on another playlist; either way the request is consumed.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The stored row defaults to 0, the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int selectedIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}

		if (playlist == null) {
			return;
		}

		// Example: service paused on this playlist with autoPlayTrack 2 leaves playback alone but
		// still clears autoPlayTrack to -1.
		if (audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstTrack = false;
			} else if (playFirstTrack) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
				playFirstTrack = false;
			}
		}
	}

	private String statusText;
	private TextView titleView;
	private int autoPlayTrack = -1;
	protected static final String AutoPlayTrackIntentKey = "AutoPlayTrack";

	/**
	 * Makes trackIndex current, then, if the adapter's playlist has an item there and the service
	 * is bound, gives the service this playlist and sends the PLAY action with the index. Without
	 * a bound service only the current index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem track = null;

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			// The item is taken from the adapter's playlist, which is the object the list
			// displays.
			track = (adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null;
		}
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setRestoreState(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(playIntent);
			// Clearing titleView makes updateControls replace the title with the service's
			// now-playing text.
			titleView = null;
			// If the service is not bound yet the PLAY intent is also used to bind it, so the
			// controls follow once onServiceConnected runs.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// For example, this opens the shared file "com.alvovo.manalon.AudioActivity", which holds
		// both stored modes.
		return getSharedPreferences(PREFERENCES_PACKAGE_STRING + ".AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves the pending info fetch, the info dialog's texts and scroll position, the refresh flags
	 * and the title for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is taken from the live view only while the dialog is showing;
		// otherwise no offset is stored and onCreate reads it back as 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles the options menu; repeat changes need a playlist. The shuffle entries leave handled
	 * false, so they also reach the base class, and an unhandled item returns whatever false
	 * result the base class gives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int selectedItemId = item.getItemId();

		switch (selectedItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text prefers the service's now-playing text, followed by the item's address
			// for remote items; without a prepared service it is built from the playlist's current
			// item, and an empty result falls back to "listening to" the activity title.
			case R.id.share: {
				String nowPlaying = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) &&
							!name.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, name);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && playingItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += playingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Used only when the playlist has a current track (index not -1).
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Only the first branch can leave the text empty here, since buildNowPlayingText
				// always wraps its result in the listening_to string.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For manager-backed playlists, coming back to the screen refreshes the ad and repeats the
	 * manager's last step: an expanded list is expanded again and a saved list is reloaded with
	 * the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus =
					Audio517849_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * plays this playlist and is prepared, the seek bar's range is the duration and a progress
	 * update is scheduled one second later while playing; otherwise the controls are reset to an
	 * idle "no track" state.
	 */
	private void updateControls() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// The seek bar is looked up on every call because onStop drops the cached reference.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when no title view has been found yet, none was set,
				// or it reads "no track", so a title already on screen is kept.
				if ((titleView == null) || (statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String text;
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeUtils.formatTime(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);
				int duration = audioService.getDuration();
				if (duration == -1) {
					text = "0:00";
				} else {
					text = TimeUtils.formatTime(duration);
				}
				setTotalTime(text);

				// progressUpdater keeps rescheduling itself every 1000 ms for as long as the
				// service is playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only touches from the user seek; programmatic setProgress calls arrive with fromUser
			// false and are ignored. Seeking the service also requires it to be playing this
			// playlist, while the time label follows the thumb in any case.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (fromUser && (audioService != null)) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeUtils.formatTime(progress));
							}
						}
					});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Nothing of this playlist is playing: the seek bar is disabled and zeroed, times read
			// 0:00 and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressBlink();

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private TextView currentTimeView;

	/**
	 * Views are looked up lazily and the call does nothing while the view cannot be found.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText always records the last title set, even when the view is missing, so it can be
	 * saved and compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run of this runnable flips the current time between visible and invisible, so repeated
	 * runs make it blink while playback is paused.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (progressVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});

	private boolean progressVisible = false;

	/**
	 * The running flag keeps a second start from scheduling the runnable twice.
	 */
	private void startProgressBlink() {
		if (progressBlinker != null) {
			Blinker blinker = progressBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Removes the scheduled runnable and leaves the time visible; while currentTimeView is null
	 * nothing is changed, including the running flag.
	 */
	void stopProgressBlink() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			Blinker blinker = progressBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private SeekBar seekBar;

	/**
	 * Refreshes the seek bar and elapsed time, then reschedules itself one second later while the
	 * service is playing; once playback stops it ends on its own.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getCurrentPosition();
				String text;
				if (position != -1) {
					text = TimeUtils.formatTime(position);
				} else {
					text = "0:00";
				}
				// A position of -1 is shown as "0:00", and ProgressBar clamps the -1 progress to
				// its minimum.
				seekBar.setProgress(position);
				setCurrentTime(text);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private TextView totalTimeView;

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index (0 without a playlist). Previous and next go to the service when it is playing this
	 * playlist; otherwise they only move the list's selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX,
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);

				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and confirms the new one with a
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
			// back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
	 * indicator, stores the mode and shows the optional message. Switching to SHUFFLE reshuffles
	 * the activity's list first so its new order can be copied to the service.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list copies the activity's shuffle order when it has no items or the same
		// number of items, so both play in one order; example: 5 shuffled positions and 5 service
		// items are copied, while 5 and 7 make the service shuffle on its own.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedList = false;
				if (playlist != null) {
					if ((playlist != null) && (playlist.shuffleOrder != null) &&
							((servicePlaylist.items == null) ||
									(servicePlaylist.items.size() == 0) ||
									(playlist.shuffleOrder.size() ==
											servicePlaylist.items.size()))) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						copiedList = true;
					}
				}
				if (!copiedList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// commit writes synchronously, so getShuffleMode returns the new mode right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent colour; every other mode restores the shuffle icon
	 * with the muted indicator colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the repeat mode on the service and the activity's playlist, updates the indicator,
	 * stores the mode and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		AudioService service = audioService;
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon and every other mode uses the plain repeat icon, set
	 * after the switch; an active mode is tinted with the accent, OFF and unknown modes with the
	 * muted indicator colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			int drawableId = R.drawable.ic_repeat_black_24dp;
			switch (mode) {
				case ONE_TRACK:
					drawableId = R.drawable.ic_repeat_one_black_24dp;
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:	// repeat off
					image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
					default:
						image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
						break;
			}
			image.setImageDrawable(getResources().getDrawable(drawableId));
		}
	}

	/**
	 * getPrefs appends ".AudioActivity" to this prefix to name the shared mode file.
	 */
	public static final String PREFERENCES_PACKAGE_STRING = "com.alvovo.manalon";

	/**
	 * Group ids here match the cases in onContextItemSelected and the item id is the track
	 * position, so the handler can recover both. The ringtone entry appears only on devices with a
	 * phone radio; positions outside the playlist get no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also gives true.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ((telephonyManager != null) &&
				(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			result = false;
		}
		return result;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.alvovo.manalon.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.alvovo.manalon.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Sends a track to SetRingtoneService, together with the playlist folder and the
	 * RingtoneManager type. Mounted external storage is required, then a playlist, a valid item, a
	 * track that is not a live stream, and for ringtones a phone radio; each failed check ends
	 * with a toast.
	 */
	private void setAsSound(final int trackIndex, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// isValidIndex guards getItem, so an index left over from an older playlist gives the
			// error toast rather than an item.
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (audioItem.type.isLiveStream()) {
				String msg = getString(R.string.
						unable_to_set_live_stream, getSoundTypeName(ringtoneType));
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.alvovo.manalon.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.alvovo.manalon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.alvovo.manalon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * These values double as permission request codes and as the sound type kept in
	 * pendingPermissionRequest, which lets onRequestPermissionsResult recognise the request.
	 */
	public static final int RC_RINGTONE =	1;
	public static final int RC_NOTIFICATION = 2;
	public static final int RC_ALARM =		3;

	/**
	 * A sound is set only when the first grant result is PERMISSION_GRANTED; an empty result
	 * array, as in an interrupted request, counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case RC_RINGTONE:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case RC_NOTIFICATION:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case RC_ALARM:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared for every request code, including those passed to the base
		// class.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds "title (artist, album, genre)" from the parts present, followed by the item's address
	 * for remote items, and wraps it in the listening_to string. Example: title "Intro", artist
	 * "A", no album, genre "Jazz" gives "Intro (A, Jazz)". Without a title the address alone is
	 * used; a null item gives the format applied to an empty string.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String result = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String genre = trackItem.genre;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveGenre = (genre != null) && (genre.length() > 0);
				// Commas go only between parts that exist, and the parentheses are added only when
				// at least one part does.
				if (haveArtist || haveAlbum || haveGenre) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", ";
							title += album;
							if (haveGenre) {
								title += ", ";
								title += genre;
							}
						} else if (haveGenre) {
							title += ", ";
							title += genre;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveGenre) {
							title += ", ";
							title += genre;
						}
					} else if (haveGenre) {
						title += genre;
					}
					title += ")";
				}
				if (trackItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += trackItem.uri;
				}
				result = title;
			} else {
				// An item with neither title nor address leaves result empty.
				String path = trackItem.uri;
				if ((path != null) && (path.length() > 0)) {
					result = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * The cache item's file name is used as a file path; without a bound cache service the answer
	 * is false.
	 */
	private boolean cachedFileExists(String filename) {
		return (cacheService != null) && (filename != null) && (filename.length() > 0) &&
				new File(filename).exists();
	}

	/**
	 * Hands a new playlist object to the service while keeping the service's current track. When
	 * the service's list differs from the activity's, it is replaced only if it matches the new
	 * list, and the current index is found again: first by equal item, then by case-insensitive
	 * address. Example: the service plays "b.mp3" at index 1 and the new list has it at index 3,
	 * so index 3 becomes current.
	 */
	private void mergeIntoService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				Playlist current = playlist;
				boolean unchanged = true;
				// The same object means nothing can differ, so no search is needed.
				if (current != servicePlaylist) {
					// field-by-field comparison of the service's playlist with this activity's one
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.position, current.position)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.advanceType, current.advanceType)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					// A different playlist is left in the service untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item the service
					// reports as current.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// look up the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String uri = currentItem.uri;
								if ((newPlaylist.items != null) && (uri != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// When no match was found (index -1), the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's real state, so savePlaylistState and the rows
				// reflect actual playback.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, so the new list is installed there
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Background pass that brings each track's cache entry in line with storage and playback. The
	 * result is a Boolean telling whether any entry changed; onPostExecute then redraws the list
	 * unless the task was cancelled.
	 */
	final class CacheStateTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params) {
			// Work runs on a background thread while the fields it reads can change on the main
			// thread.
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (cacheService != null)) {
				String externalStorageState = Environment.getExternalStorageState();
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean connected = NetworkState.isConnected();
				// With a bound service, playback states are also reconciled; without one only the
				// cached-file flags are checked.
				if (audioService != null) {
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThis) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					changed = false;
					// isCancelled is checked on every track so cancelling in onStop ends the loop
					// early.
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent;
							// Addresses are normalised and compared without case, so the same
							// track under differently written addresses still counts as current.
							if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null)) {
								isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(currentItem.uri));
							} else {
								isCurrent = false;
							}
							// Only tracks the cache service has a record of are corrected: a
							// cached flag whose file is gone (or storage unmounted) is cleared,
							// and a DOWNLOADED entry becomes cached when its file exists,
							// otherwise READY.
							if (cacheService.isSaved(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && cachedFileExists(cacheItem.filename))) {
										cacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(cacheItem.filename)) {
										cacheService.setCached(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.Status.READY);
									}
									changed = true;
								}
								// When online, queued downloads are started for downloadable
								// non-stream tracks; a PLAYING or STREAMING mark on a track that
								// is not the one playing here becomes STOPPED.
								CacheItem.Status state = cacheItem.status;
								if (connected && (state == CacheItem.Status.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cacheService.downloadFile(track.uri);
									}
								} else if (((state == CacheItem.Status.PLAYING) ||
										(state == CacheItem.Status.STREAMING)) &&
										(!playingThis || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the entry unchanged.
							if (playingThis && isCurrent) {
								CacheItem.Status newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only cached flags are checked against the files
					// on storage, using the same rules as above.
					int count = playlist.size();
					changed = false;
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (cacheService.isSaved(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && cachedFileExists(cacheItem.filename)) {
										continue;
									}
									cacheService.setCached(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cachedFileExists(cacheItem.filename)) {
										cacheService.setCached(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.Status.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when something changed and the task was not cancelled; the view may already
		 * be gone after onStop.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (playlistView != null)) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
