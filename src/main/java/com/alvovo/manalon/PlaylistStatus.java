package com.alvovo.manalon;

/**
 * Status of the playlist manager's latest load, expansion or save. The manager stores its name in
 * shared preferences and sends it in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
} // enum PlaylistStatus
