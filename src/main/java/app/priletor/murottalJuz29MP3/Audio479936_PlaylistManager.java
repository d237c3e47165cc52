/*
 * A background service that loads, expands and saves one playlist on a worker thread. It records
 * progress as a status persisted in private SharedPreferences and reports outcomes through local
 * broadcasts. LOAD reads a file through PlaylistLoader and rejects it as stale past a maximum age.
 * EXPAND builds a new playlist from the static loaded playlist plus four string-array resources,
 * optionally saving it, and SAVE writes the loaded playlist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag work that the single worker thread is still
 * running.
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

public class Audio479936_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance while the process lives; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written on the worker thread but read from onDestroy on the main thread, hence volatile;
     * setStatus also mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so the main thread can reach whichever loader or builder the worker thread is
     * currently using and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio479936_PlaylistManager() {
        super("Audio479936_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness test, because loadPlaylist only checks age when
     * maxAgeMillis is above zero.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {

        Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.LOAD",
                null, context, Audio479936_PlaylistManager.class);

        loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
                filename);
        loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and is not stale.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the
     * loader reports failure or cancellation without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // Captured before loading, so the age compares the stored timestamp with the
                // moment loading began.
                long millis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    long ageMillis = millis - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                    // millis, ageMillis is 90000000, which exceeds the limit, so the result is
                    // STALE and null. A negative age, from a timestamp in the future, is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                }

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any context without starting the service and returns UNKNOWN when no status has
     * been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                    .name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "app.priletor.murottalJuz29MP3" +
                ".Audio479936.PlaylistManager.";
    }


    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast. The return after a successful save is what keeps the
     * error path from running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcast);


                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static status readers in other components see the new
     * value once this returns. It also blocks the calling worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, letting receivers tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
            broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
                    filename);
        if (playlistId != null)
            broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        broadcastManager.sendBroadcast(broadcast);

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers report the last persisted status, which stays in preferences after the service
     * stops.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent uses it, and onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so a write in progress is not cut off; a running
        // or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (playlistExpander != null) {

            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();

            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if ("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.LOAD".equals
                    (action)) {

                // LOADING is stored before the filename is checked, so an invalid request moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit defaults to one day; buildLoadIntent always
                // supplies 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading finishes, so a cancel that arrives mid-load discards even
                // a successfully loaded playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is updated before sending, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlist;

                        broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }


                    return;
                }

                // STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader failed without throwing.
                Intent broadcast = new Intent();
                broadcast.setAction("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS",
                        status.name());
                broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcast);
                return;

            }
            else if ("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the base
                // midway through expansion.
                final Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = basePlaylist.id;

                // All four IDs need to name string-array resources, since each is passed to
                // getStringArray below.
                int fileNamesResId =
                        intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID",
                                0);
                int titlesResId =
                        intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int descriptionsResId =
                        intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesResId =
                        intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                String newFilename =
                        intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME");
                // The flag alone is not enough: an empty filename disables saving. A null filename
                // with the flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(newFilename)
                        && intent.getBooleanExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist newPlaylist = null;

                // A cancel that arrived before this intent was handled stops expansion before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;

                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(fileNamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the base playlist's metadata onto the builder, which was
                            // given only the id and title.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.link = basePlaylist.link;

                            newPlaylist = playlistExpander.addTracks(fileNames,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                        }
                    }
                }

                // Expansion can be cancelled from the main thread while addTracks or build is
                // running, so this is checked after building.
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {

                    // Order of effects: EXPANDED is stored, AudioService is notified, the static
                    // playlist is replaced and broadcast, and then an optional save moves status
                    // on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID",
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, newFilename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again when its inputs are valid; with no loaded
                // playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(
                        "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Cancellation is handled in onStartCommand.
            else if ("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.CANCEL".equals
                    (action)) {}
        }


    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.Audio479936.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // builder uses its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();

                }

            }
        }

        // Every intent, CANCEL included, is still passed on, so CANCEL is also queued and later
        // reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
