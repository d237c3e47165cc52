package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This IntentService loads a playlist from a file, expands the playlist items from string
 * array resources (files, titles, descriptions and track types) and saves a playlist to a file.
 *
 * Results are reported through local broadcasts. The current status is also kept in the
 * service's SharedPreferences so that other components can read it with getStatus().
 * A CANCEL intent stops a running load or expansion.
 */
public class Audio479072_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the root of every action name, so
     * changing it renames all actions and broadcasts and makes any stored status unreadable.
     */
    private static String prefsName = "app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager";
    private static String actionPrefix = prefsName + ".";
    private static String action_broadcastPrefix = actionPrefix + "broadcast.";
    private static String action_load = actionPrefix + "action.LOAD";
    private static String action_expand = actionPrefix + "action.EXPAND";
    private static String action_save = actionPrefix + "action.SAVE";
    private static String action_cancel = actionPrefix + "action.CANCEL";
    private static String action_loaded = action_broadcastPrefix + "PLAYLIST_LOADED";
    private static String action_not_loaded = action_broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static String action_expanded = action_broadcastPrefix + "PLAYLIST_EXPANDED";

    /**
     * Extra keys use their own prefix, not actionPrefix. Senders and receivers must build the keys
     * from these same strings.
     */
    private static String extraPrefix = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.";
    private static String extra_filename = extraPrefix + "FILENAME";
    private static String extra_max_age = extraPrefix + "MAX_AGE_MILLISECS";
    private static String extra_status = extraPrefix + "STATUS";
    private static String extra_playlistId = extraPrefix + "PLAYLIST_ID";
    private static String extra_filesId = extraPrefix + "FILES_RES_ID";
    private static String extra_titlesId = extraPrefix + "TITLES_RES_ID";
    private static String extra_descriptionsId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static String extra_trackTypesId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static String extra_saveAfter = extraPrefix + "SAVE_AFTER_EXPANDING";

    // The current playlist, shared with the other components through the static accessors.
    private static Playlist currentPlaylist;

    // Flag set by onStartCommand() when a cancel request arrives.
    private volatile boolean cancelled;

    // Local broadcast manager used to report the results of the operations.
    private LocalBroadcastManager broadcastManager;

    // References to the current PlaylistLoader and PlaylistBuilder (may be null).
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    // The status of the playlist manager; it is also stored in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Key for the stored status. The value is an enum constant name, so renaming a PlaylistStatus
     * constant makes getStatus() fail on a value stored under the old name.
     */
    private static String STATUS = "STATUS";

    // A getter and setter for the current playlist.
    static Playlist getCurrentPlaylist() {
        return Audio479072_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio479072_PlaylistManager.currentPlaylist = playlist;
    }

    /*
     * Creates an explicit Intent that makes this service load the given file without
     * checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service. A max age of 0 turns the age check off in
        // loadPlaylist().
        Intent intent = new Intent(action_load, null, context, Audio479072_PlaylistManager.class);
        intent.putExtra(extra_filename, filename);
        intent.putExtra(extra_max_age, 0L);
        return intent;
    }
    /*
     * The name passed to the superclass names the worker thread.
     */
    public Audio479072_PlaylistManager() {
        super("Audio479072_PlaylistManager");
    }

    /*
     * Load a playlist from the given file. This is done synchronously.
     *
     * If maxAgeMilliseconds is positive and the file is older than that (or its time lies in
     * the future), the status is set to PlaylistStatus.STALE and null is returned.
     * On success the status is set to PlaylistStatus.FRESH and the playlist is returned.
     * If the loader has been cancelled or has failed, null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file age is measured against when the
                // request started, not when parsing ended.
                long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, then just return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // If we have set a positive maximum age for the playlist and the file
                // is too old, set the status to stale and return null.
                long loadTime = loader.timestamp;
                long fileAge = requestTime - loadTime;
                // A max age of zero or less skips the check. Example: max age 86,400,000 ms (one
                // day) and a file modified 25 hours before the request gives an age of 90,000,000,
                // which is STALE. A negative age means the modification time is after the request.
                if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The status becomes FRESH only after getPlaylist returns, and before the audio
                // service sees the playlist.
                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Hand the newly loaded playlist to the audio service.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    // Change the status of the playlist manager. The status is also saved in the
    // shared preferences so that other components can read it with getStatus().
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences managerPrefs = getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);

        if (managerPrefs != null) {
            SharedPreferences.Editor prefsEditor = managerPrefs.edit();
            if (prefsEditor != null) {
                // commit() writes synchronously, so getStatus() in another component sees the new
                // value as soon as setStatus() returns.
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    // Getter for the current status of the playlist manager.
    // If the shared preferences for the playlist manager contain a status, return it,
    // otherwise return PlaylistStatus.UNKNOWN.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(prefsName,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    // Getter for the action prefix.
    public static String getActionPrefix() {
        return actionPrefix;
    }

    // Checks whether the playlist manager is currently expanding a playlist.
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Checks whether the playlist manager is currently loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Checks whether the playlist manager is saving or expanding a playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Save the given playlist to the file named by 'filename'.
     * On success the status is set to PlaylistStatus.SAVED and a PLAYLIST_SAVED broadcast is
     * sent; otherwise the status is set to PlaylistStatus.ERROR_SAVING and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // a file. A null filename leaves the filename extra out of the error.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field. onDestroy() leaves the loader alone while the status is
        // SAVING, so a save is not cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Post an internal broadcast to notify that the playlist file has been saved.
            Intent intent = new Intent();
            intent.setAction(action_broadcastPrefix + "PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(extra_filename, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Post an internal broadcast to notify of an error during playlist operations.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(action_broadcastPrefix + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(extra_status, status.name());
        if (filename != null) { intent.putExtra(extra_filename, filename); }
        if (playlistId != null) { intent.putExtra(extra_playlistId, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    // Handles the LOAD, EXPAND and SAVE actions on the worker thread, one Intent at a time.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String action = intent.getAction();
        if (action_load.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(extra_filename);
            // The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000 ms,
            // one day. createLoadIntent always sets 0.
            long maxAge = intent.getLongExtra(extra_max_age,
                    1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // If the service has been cancelled while loading the playlist or
            // the loader or builder has been cancelled, post the cancelled status
            // instead of the result.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Notify that the playlist has been loaded.
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(action_loaded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only when loading succeeds.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(extra_filename, filename);
                    broadcast.putExtra(extra_playlistId, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Notify that the playlist has not been loaded, together with the status.
                Intent broadcast = new Intent();
                broadcast.setAction(action_not_loaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the
                // loader failed or was cancelled without throwing.
                broadcast.putExtra(extra_status, status.name());
                broadcast.putExtra(extra_filename, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (action_expand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = getCurrentPlaylist();
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Get the id of the current playlist so that we can include it in the messages.
            String playlistId = current.id;
            // All four resource ids are required. A missing extra gives 0, which is not a valid
            // resource id, so getStringArray throws Resources.NotFoundException.
            int filesId = intent.getIntExtra(extra_filesId, 0);
            int titlesId = intent.getIntExtra(extra_titlesId, 0);
            int descriptionsId = intent.getIntExtra(extra_descriptionsId, 0);
            int trackTypesId = intent.getIntExtra(extra_trackTypesId, 0);
            String filename = intent.getStringExtra(extra_filename);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist(), which reports ERROR_SAVING.
            boolean saveAfter = !("".equals(filename)) &&
                    intent.getBooleanExtra(extra_saveAfter, false);
            Playlist playlist;
            /*
             * If the service has been cancelled, we don't want to do any more processing,
             * but post a cancelled status instead.
             */
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // Instantiate a PlaylistBuilder.
                    builder = new Playlist.PlaylistBuilder(current.id, current.title);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        // Set the parameters for the playlist builder and then run it (synchronously).
                        builder.description = current.description;
                        builder.author = current.author;
                        builder.imageUrl = current.imageUrl;
                        builder.link = current.link;

                        playlist = builder.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            // A builder cancelled while build() ran overrides its result, even if a playlist was
            // returned.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // Notify that the playlist has been expanded.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Hand the expanded playlist to the audio service.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(action_expanded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the broadcast, so receivers
                    // calling getCurrentPlaylist() already see it.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(extra_playlistId, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving happens after EXPANDED has been broadcast. A failed save changes the
                // status to ERROR_SAVING but does not undo the expansion.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Notify that an error has occurred during the expansion.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (action_save.equals(action)) {
            // savePlaylist() sets SAVING again unless its arguments are rejected.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(extra_filename);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (action_cancel.equals(action)) {
            // A cancel request is handled in onStartCommand().
        }
    }

    // A cancel request is handled here, before it is queued, so that a running load or
    // expansion can be stopped.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() runs on the worker thread. That is
        // why cancelled, loader, builder and status are volatile.
        if (intent != null) {
            String action = intent.getAction();
            if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly. The load itself
                    // checks isCancelled() after it returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to super below, and onHandleIntent() ignores
                // it; the service stops once its queue is done.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // When the service is destroyed, cancel a loader that is still running (unless the
    // service is saving) and a builder that is still running.
    @Override
    public void onDestroy() {
        // A running load or parse is cancelled on destroy, except while saving, so a save in
        // progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of a broadcast manager so that we can send out our intents from this
        // service.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
