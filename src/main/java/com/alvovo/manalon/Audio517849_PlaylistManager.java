package com.alvovo.manalon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread. The latest status is also written to shared
 * preferences, so other components can query it through the static helpers.
 */
public class Audio517849_PlaylistManager extends IntentService {
	// Actions for intents sent to this service:
	private static final String ACTION_PREFIX = "com.alvovo.manalon." +
			"Audio517849" + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Actions for intents broadcast by this service:
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras contained in intents sent to this service:
	private static final String EXTRA_PREFIX = "com.alvovo.manalon.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Extras contained in intents broadcast by this service:
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Preference file for storing shared preferences associated with this component:
	private static final String PREF_FILE = "com." + "alvovo.manalon" + ".Audio517849" + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS"; // used to store status
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. It is never reset, so once a cancel arrives, later load and expand
	 * intents handled by this instance report cancellation.
	 */
	private volatile boolean cancelled = false;

	private volatile Playlist.PlaylistFile playlistFile;
	volatile private Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static and shared by every instance. It is replaced after each successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() { return ACTION_PREFIX; }
	

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // readStatus
	
	public Audio517849_PlaylistManager() {
		super("Audio517849_PlaylistManager");
	} // Audio517849_PlaylistManager

	/**
	 * Creates an intent for loading the file with the specified file name.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio517849_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 = any age, no expiration; without this extra the default is 24 hours.
		// An explicit 0 overrides the 86,400,000 ms (24 h) default that onHandleIntent applies
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	} // getCurrentPlaylist
	

	/**
	 * Sets the current playlist from external sources.
	 */
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	} // setCurrentPlaylist
	 
	
	/**
	 * Returns true if the stored status shows that a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} // isLoadingOrExpanding
	
	
	/**
	 * Returns true if the stored status shows that a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c); // read "status" information from the shared preferences file associated with this class.
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding
	
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} // isSavingOrExpanding
	
	
	// Lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy() {
        // savePlaylist sets status to SAVING before it creates its file, so in practice only a
        // load in progress is marked cancelled here.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING
                        || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING)) {
            // We must be destroying service before load/save complete.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
				 || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
			// We must be destroying service before expansion complete.
			playlistExpander.cancel();
		}
        super.onDestroy();
	} // onDestroy
	

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				String intentFilename = intent.getStringExtra(EXTRA_FILENAME);		
				
				// Maximum file cache time (0 = any age, no expiration), 24 hours by default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename fails at once. The error broadcast then carries no
				// filename extra when the name is null.
				if (intentFilename == null || "".equals(intentFilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(intentFilename, null);
				} else {
					Playlist result = loadPlaylist(intentFilename, maxAgeMillisecs);
					// Cancellation is checked after the load and wins over a loaded result. A
					// cancelled expander left over from an earlier expand intent in this instance
					// also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(intentFilename, null);
					} else if (result != null) {
						// Set the loaded playlist as the current one and broadcast it to any interested receivers.
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = result;					
							broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
						// the file ended in FAILED without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, intentFilename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// This local shadows the static field, which is why the expanded result is stored
				// through the class name further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = "";
				String currentPlaylistId = "";
				Playlist playlist = null;
				
				if (currentPlaylist != null) {
					currentPlaylistId = currentPlaylist.id;
					// A missing extra gives id 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here. All four ids must be
					// supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					
					// "".equals(null) is false, so a null filename still reads the save flag.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do expansion with a PlaylistExpander built from the current playlist.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.name);
							// Perform expansion.
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.version = currentPlaylist.version;
								playlistExpander.format = currentPlaylist.format;
								playlistExpander.category = currentPlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}			
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);						
						
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast the expanded playlist to any receivers that may be interested.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Qualified to reach the static field past the local of the same name.
							Audio517849_PlaylistManager.currentPlaylist = playlist;						
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same intent, after the expanded broadcast, so the
						// stored status moves from EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before expanding has already been reported above.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			} // if
		}
	} // onHandleIntent
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Deal with cancellation before handling intents queued up using startService.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	
	// Internal methods

	/**
	 * Loads the playlist from the file with the specified name; a playlist older than maxCacheAgeMillisecs is
	 * rejected as stale unless maxCacheAgeMillisecs is zero or less.
	 */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs) {
    	Playlist playlist = null;
    	
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				// Try to load the playlist from file.
				playlistFile.load(this, filename);
				
				// Examine any relevant properties of the loaded playlist.
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
					// Check playlist age.
					long ageMillisecs = now - playlistFile.timestamp;
					// A future timestamp (negative age) also counts as stale. Example: limit
					// 86,400,000 and age 90,000,000 gives STALE, while limit 0 accepts any age.
					if (maxCacheAgeMillisecs > 0 && 
							(ageMillisecs < 0 || ageMillisecs > maxCacheAgeMillisecs)) { // zero or less means no expiration
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, this);
						updateStatus(PlaylistStatus.FRESH);
						// The AudioService is notified before the caller stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}	
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} // try
		} // if
		return playlist;
	} // loadPlaylist

	
	/**
	 * Saves the playlist to the private file with the specified name.
	 */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		
		// Save the playlist to a file.
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile != null) {
			try {
				DataOutputStream dos = null;
				try {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
					// MODE_PRIVATE replaces any existing file of that name in the app's private
					// storage.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.COMPLETE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
					// The exception is rethrown so the outer catch reports ERROR_SAVING. The
					// finally block still flushes and closes the stream, and an IOException from
					// there reaches the same catch.
					throw e;
				} finally {
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				} 
				updateStatus(PlaylistStatus.SAVED);
				// Broadcast the saved playlist's filename to any receivers that may be interested.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	} // savePlaylist
	

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * readStatus that follows sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	} // updateStatus
	

	/**
	 * The status comes from the field, so callers must call updateStatus before this. Null
	 * arguments leave their extras out.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		// Broadcast the error, with status appended to other extras, to any receivers that may be interested.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	} // broadcastError
} // class Audio517849_PlaylistManager
