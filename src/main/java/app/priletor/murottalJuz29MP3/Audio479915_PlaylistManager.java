/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast. Progress is
 * kept in the volatile status field and also persisted to a private SharedPreferences entry, so
 * other components can poll it through readStatus and the is helpers without binding to the
 * service. The loaded or expanded playlist lives in a static field shared across service
 * instances: expansion reads it as its source, and a plain save writes whatever it holds. A cancel
 * request is caught in onStartCommand on the main thread and reaches the work in progress through
 * the cancelled flag and the loader and expander fields.
 */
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

/** Loads, expands and saves the current playlist in the background and reports the results through local broadcasts. */
public class Audio479915_PlaylistManager extends IntentService {

    /**
     * Every action name starts with this prefix, and getActionPrefix exposes it so other code can
     * match the actions; the broadcast names extend it with "broadcast.".
     */
    private static final String ACTION_PREFIX = "app.priletor.murottalJuz29MP3.Audio479915.PlaylistManager.";
    /**
     * Preferences file that holds only the STATUS key written by setStatus.
     */
    private static final String PREFERENCES_NAME = "app.priletor.murottalJuz29MP3.Audio479915.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use their own prefix, separate from the action prefix, so senders and receivers
     * must build keys from these constants.
     */
    private static final String EXTRA_PREFIX = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.";
    private static final String EXTRA_SAVE_LIST_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance; set by setCurrentPlaylist, postPlaylistLoaded
     * and postPlaylistExpanded, and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel action and not reset here, so it stays true for later
     * load or expand requests handled by the same service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; held in a field so a cancel or onDestroy on the main
     * thread reaches the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; used only when a load intent lacks the max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    public Audio479915_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio479915_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, through its
     * maxAgeMillis <= 0 branch.
     */
    static Intent createLoadIntent(Context context, String filename ) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio479915_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
     * string that names no constant, while setStatus only ever writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here too, because an expand request with the save extra goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every post and broadcastError method sends through this manager, so it must be set
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not interrupt saving.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
            // Only a load that is pending or running is marked, by setting its state directly; the
            // SAVING check keeps this from touching the loader a save puts in the same field.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no action to dispatch.
        if (intent == null) {
            return;
        }
        String actionString = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(actionString)) {
            // LOADING is written first, so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename ends as ERROR_LOADING; broadcastError leaves out the
            // filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the result, so even a playlist that was read is dropped;
                // expander may still hold the builder from an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (thePlaylist != null) {
                    if (thePlaylist != null) {
                        postPlaylistLoaded(thePlaylist, filename);
                    }
                } else {
                    // No cancellation but no playlist: loadPlaylist has set STALE, NOT_FOUND or
                    // ERROR_LOADING, or left LOADING when the loader failed, and
                    // postPlaylistNotLoaded passes that name on.
                    postPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(actionString)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist thePlaylist = null;
            // The shared playlist is read once into a local, so the id, title and metadata below
            // all come from the same object.
            Playlist toExpand = currentPlaylist;
            if (toExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = toExpand.id;
                // An absent resource-id extra leaves 0, for which Resources.getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check when the extra is true and is then refused by
                // savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_LIST_AFTER_EXPANDING, false);
                // A cancel that arrived before building starts ends the request with
                // CANCELLED_EXPANDING and the source playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder is stored in the field before the arrays are read, so a
                        // cancel arriving now reaches it through expander.cancel().
                        expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only the tracks come from the resource arrays; id and title go to
                            // the constructor and the remaining metadata is copied from the source
                            // playlist.
                            expander.author = toExpand.author;
                            expander.imageUrl = toExpand.imageUrl;
                            expander.description = toExpand.description;
                            expander.link = toExpand.link;
                            thePlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a built playlist is dropped if
                // cancel() ran during building.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (thePlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. It becomes current only in
                    // postPlaylistExpanded.
                    AudioService.onPlaylistExpanded(thePlaylist);
                    if (thePlaylist != null) {
                        // This makes the expanded playlist current before the optional save, which
                        // writes thePlaylist directly.
                        postPlaylistExpanded(thePlaylist);
                    }
                    if (saveAfterExpanding) {
                        // Saving then moves the status from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(thePlaylist, filename);
                    }
                } else {
                    // Also reached when getResources returned null, since thePlaylist then stays
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(actionString)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at this moment; a null one ends as ERROR_SAVING.
            Playlist toSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toSave, filename);
        } else if (ACTION_CANCEL.equals(actionString)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
        // cancel takes effect while the worker is still busy; the cancel intent is then queued and
        // reaches onHandleIntent as well.
        if (intent != null) {
            String actionString = intent.getAction();
            if (ACTION_CANCEL.equals(actionString)) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
            }
        }
        // The superclass queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        // This local shadows the field; it only carries the value handed to setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so age counts from the start of the load: a
                // timestamp of 1,000,000 with now 1,050,000 gives 50,000 ms, within one day, so
                // FRESH; a timestamp later than now gives a negative age, which is STALE unless
                // the max age is 0 or less.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);
                        // The audio service gets the playlist here, while it becomes current only
                        // later in postPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which lets a missing file be told apart as NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Refuses a null playlist or a null or empty filename with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist replaces the field; onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    postPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first for onDestroy, then commit() writes the preference synchronously, so
     * a readStatus call after setStatus returns sees the new value.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void postPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void postPlaylistLoaded(Playlist thePlaylist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A loaded playlist becomes current here, before any receiver gets the broadcast.
        currentPlaylist = thePlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void postPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void postPlaylistExpanded(Playlist thePlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An expanded playlist replaces the current one here, before receivers get the broadcast.
        currentPlaylist = thePlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status setStatus wrote last, which names the failed or cancelled step.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
