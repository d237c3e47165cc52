/*
 * Names each phase of a playlist manager's load, expand and save work, with its results, errors
 * and cancellations.
 */
package app.priletor.murottalJuz29MP3;

/**
 * The state of a playlist manager's last request. The names are stored in the manager's
 * preferences and sent in its broadcasts, so they must never be renamed.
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
}
