/*
 * Runs playlist requests one at a time on the IntentService worker thread: load, expand, save,
 * plus a cancel request handled as soon as it arrives. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader, keeps it only if it is recent enough, and stores it as the shared
 * current playlist. EXPAND builds a new playlist from the current one's metadata plus tracks taken
 * from four resource string arrays, and can save it afterwards. SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus in a field and in private SharedPreferences, and
 * reports its outcome through LocalBroadcastManager. EXPAND and SAVE need a current playlist, set
 * by a prior LOAD or by setCurrentPlaylist.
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

public class Audio478586_PlaylistManager extends IntentService {
    static final String TAG = "app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager";
    /**
     * Intent actions and broadcast actions share this prefix; getActionPrefix exposes it so
     * receivers can match every action the service sends.
     */
    public static final String BROADCAST_ACTION_PREFIX = TAG + '.';
    public static final String INTENT_ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD";
    public static final String INTENT_ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND";
    public static final String INTENT_ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE";
    public static final String INTENT_ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a separate prefix that does not include the class-specific part of TAG.
     */
    public static final String EXTRA_PREFIX = "app.priletor.murottalJuz29MP3." + "PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The status is persisted under this preferences file so that readStatus and the is... helpers
     * can query it from any ContextWrapper without a reference to the service.
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = TAG;
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read it, and successful
     * LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio478586_PlaylistManager() {
        super("Audio478586_PlaylistManager");
    }

    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, from, Audio478586_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 accepts the saved playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns without setting a status, so the LOADING
                // status set in onHandleIntent remains.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                long fileAge = timeNow - loader.timestamp;
                // With the one-day default of 86400000 ms, a file written two hours earlier has an
                // age of 7200000, which is within range, so it is FRESH. A timestamp later than
                // timeNow gives a negative age and is STALE.
                if (maxAgeMilliseconds <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliseconds) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper parent) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = parent.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // On success the broadcast carries only the filename; on IOException the code falls
            // through to the ERROR_SAVING path below.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences  prefs;

        // The field is updated before the preferences, so broadcastError can read the new value
        // even if the preferences are unavailable.
        status = newStatus;

        prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, newStatus.name());
            // commit writes synchronously, so a readStatus call that follows sees the new value.
            editor.commit();
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
    	PlaylistStatus status = readStatus(parent);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = readStatus(parent);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING, so a save in progress keeps
        // its state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age defaults to one day; createLoadIntent always
            // sends 0, which disables the age check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliseconds);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A cancel received during the load discards even a successfully loaded playlist and
            // reports CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra tells receivers why nothing was loaded, for example NOT_FOUND,
            // STALE or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from the current playlist and keeps its id, title and other
            // metadata.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // Each id defaults to 0; Resources.getStringArray throws Resources.NotFoundException
            // for an id that does not exist, so callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename still passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Because cancelled is never reset in the code shown, every EXPAND this instance
            // handles after a cancel stops here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
                return;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.link = source.link;
                        expander.author = source.author;
                        expander.imageUrl = source.imageUrl;
                        // The four arrays are passed to addTracks in this fixed order: files,
                        // titles, descriptions and types.
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Checked after build, so a cancel that arrives while tracks are being added discards
            // the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the broadcast is sent and before the optional
                // save.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the current playlist means a later SAVE writes the expanded
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (INTENT_ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again; setting it here marks SAVING before any of the
            // checks run.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still running on the worker thread.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
        }
        // Passing the intent to the superclass queues it as usual, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
