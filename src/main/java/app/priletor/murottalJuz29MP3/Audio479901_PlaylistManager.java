/*
 * Runs playlist load, expand and save requests as queued intents on a background worker, one at a
 * time, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader and may reject it as stale. An expand rebuilds the current playlist with tracks
 * taken from string-array resources and can save the result, and a save writes the current
 * playlist to a file. The latest playlist lives in a static field shared with callers, and every
 * status change is also written to shared preferences, so static checks such as isLoading can read
 * it without a service instance. Cancel intents are caught before queueing and flag the loader or
 * builder in use.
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

/**
 * Manages storage and retrieval of playlists to/from files.
 */
public class Audio479901_PlaylistManager extends IntentService {
    /**
     * Static so that it outlives each service instance; a successful load or expand sets it, as
     * does setCurrentPlaylist, and expand and save read it as their input.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Set by a cancel intent on the main thread while onHandleIntent runs on the worker thread,
     * hence volatile; load and expand check it after their work.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the last load or save created, so a cancel or onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the status last written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    private final static String ACTION_PREFIX = "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String EXTRA_MAX_AGE_MILLISECS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000); used as the max age when a load intent
     * carries no max-age extra.
     */
    final static long ONE_DAY = 86400000L;
    final static String EXTRA_FILENAME = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS";
    final static String EXTRA_PLAYLIST_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * The prefix without its trailing dot, used as the name of the shared-preferences file that
     * holds the status.
     */
    private final static String NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private final static String STATUS = "STATUS";

    // A max age of 0 disables the staleness check when loading.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so the system starts this service and queues the
        // request for onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio479901_PlaylistManager.class);
        intent.putExtra(Audio479901_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio479901_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio479901_PlaylistManager() {
        super("Audio479901_PlaylistManager");
    }

    // Playlist loading.

    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    // Tries to load the given playlist file.
    // Returns null if the saved file does not exist, cannot be read
    // or if the playlist is stale.
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent in load() is not counted in
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here
                // and null is returned, leaving the LOADING status set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMilliseconds = now - loader.timestamp;
                    // Example: with a max age of ONE_DAY (86400000), a file stamped 90000000 ms
                    // before now gives an age of 90000000 > 86400000, so it is STALE and null is
                    // returned. A negative age, where the timestamp is later than now, is also
                    // treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent stores
                        // it in sharedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    // Reads and returns the last status from the saved shared preferences.
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Works from any component because the status is kept in preferences rather than in the
        // service; setStatus stores the enum name, which valueOf maps back, and UNKNOWN is
        // returned when nothing was stored.
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio479901_PlaylistManager.NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(Audio479901_PlaylistManager.STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(Audio479901_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // Getters and setters.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    // Playlist saving and expansion.

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Missing input is reported as ERROR_SAVING with an error broadcast rather than an
        // exception; when filename is null, broadcastError leaves out the filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // A loader built around the playlist does the writing; it replaces the loader field,
            // so onDestroy sees it but skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Receivers get the name of the file written; on IOException they get
                // BROADCAST_ERROR with ERROR_SAVING instead.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    // Saves the status to the saved shared preferences.
    {
        status = newStatus;
        SharedPreferences settings = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString(STATUS, status.name());
                // commit() writes synchronously, so once this returns, a readStatus call from
                // another component sees the new value.
                settingsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status first; filename and
        // playlist id are optional extras added only when non-null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(Audio479901_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcast);
    }

    // Getters.

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus plistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and as saving in isSaving, because an expand builds a
        // new playlist and may save it afterwards.
        return plistStatus == PlaylistStatus.LOADING || plistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus plistStatus = readStatus(contextWrapper);
        return plistStatus == PlaylistStatus.SAVING || plistStatus == PlaylistStatus.EXPANDING;
    }

    // Methods called by the system.

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through this in-process
        // LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled, and a pending or running builder is cancelled too.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here on one worker thread, one at a time, so load,
        // expand and save never overlap.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to ONE_DAY; intents from createLoadIntent pass
                // 0 and so accept a file of any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes priority over the result: a cancel flag on the service,
                    // the loader or an earlier builder turns the load into CANCELLED_LOADING even
                    // if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // The broadcast carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist left; with none, it ends in ERROR_EXPANDING with no ids in
                // the broadcast.
                Playlist playlist = sharedPlaylist;
                Playlist extPlaylist =  null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String targetPlistFilename = "";
                boolean autoSave = false;

                if (playlist != null) {
                    String targetPlistID = playlist.id;

                    // Each resource id defaults to 0 when absent; the four arrays are read with
                    // getStringArray and passed together to addTracks.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    targetPlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Auto-save is read whenever the filename is not the empty string, including a
                    // missing (null) filename; saving a null filename then reports ERROR_SAVING.
                    if (!"".equals(targetPlistFilename))
                        autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes the source playlist's id and title, and the
                            // author, link, description and image URL are copied from it below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                extPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled mid-build by onStartCommand or onDestroy yields
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlistID);
                    } else if (extPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        // sharedPlaylist is replaced just below.
                        AudioService.onPlaylistExpanded(extPlaylist);

                        if (extPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = extPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, extPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs in this same worker call after the EXPANDED broadcast, so
                        // receivers see the expand result before any save broadcast; the status
                        // then moves to SAVING and on to SAVED or ERROR_SAVING.
                        if (autoSave) savePlaylist(extPlaylist, targetPlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and checks the filename itself; a null
                // sharedPlaylist gives ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel reaches the loader
            // and builder of the request already running on the worker instead of waiting behind
            // it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
            }
        }

        // The cancel intent is still passed on and queued, then ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
