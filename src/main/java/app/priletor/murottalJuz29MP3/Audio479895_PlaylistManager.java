/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. A load reads a saved playlist file and
 * keeps it only if it is young enough. An expand rebuilds the static current playlist from
 * string-array resources and can then save it, and a save writes the current playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so
 * other components can query progress through the static readStatus-based helpers. Cancel intents
 * are handled in onStartCommand on the main thread so they can flag work already running.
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

public class Audio479895_PlaylistManager extends IntentService
{
    /**
     * Returned by getActionPrefix and used to build the request action names below.
     */
    private static final String CLASS_PREFIX = "app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.";
    /**
     * Receivers register for these actions to learn how a request ended; they are sent only
     * through the local broadcast manager.
     */
    private static final String BROADCAST_ACTION_PREFIX = "app.priletor.murottalJuz29MP3.Audio479895" + ".PlaylistManager.broadcast.";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on.
     */
    private static final String ACTION_PREFIX = CLASS_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String KEY_PREFIX = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.";
    private static final String MAX_AGE_MILLISECS_EXTRA = KEY_PREFIX + "MAX_AGE_MILLISECS";
    private static final String TRACK_TYPES_RES_ID_EXTRA = KEY_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String FILENAME_EXTRA = KEY_PREFIX + "FILENAME";
    private static final String STATUS_EXTRA = KEY_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = KEY_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = KEY_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = KEY_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file where setStatus persists the status and readStatus
     * reads it back.
     */
    private static final String PREFERENCES_NAME = "app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager";
    private static final String STATUS_KEY_NAME = "STATUS";

    /**
     * Static, so it outlives a single service instance and can be read and set through the static
     * accessors; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand on the main thread cancels this loader while the worker
     * thread is using it; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by the load and expand handlers.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    public Audio479895_PlaylistManager()
    {
        super("Audio479895_PlaylistManager");
    }


    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio479895_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, fileName);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return result;	
    }


    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file's
     * age is within the limit; otherwise returns null. The status is then STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist result = null;
        
        // Stored in the field rather than a local so a cancel intent can reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try
            {
                long beforeLoadMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                if ((!loader.isCancelled()) && (!loader.hasFailed()))
                {
                    // Age is measured from just before the load. With a limit of 86400000 and a
                    // timestamp 90000000 ms earlier, the age exceeds the limit and the result is
                    // STALE. A timestamp in the future gives a negative age, which is also
                    // rejected unless the limit is 0 or less.
                    long playlistAgeMillis = beforeLoadMillis - loader.timestamp;

                    // A max age of zero or less accepts a saved playlist of any age.
                    if ((maxAgeMillis <= 0L) ||
                        ((playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis)))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must come first or
                // every missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Gives UNKNOWN when no status was ever stored. Because it reads persisted preferences, it can
     * be called from any component and sees the last status written, even from an earlier process.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(STATUS_KEY_NAME))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }   
    
    
    public static String getActionPrefix()
    {
        return CLASS_PREFIX;
    }


    /**
     * Lets other components supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist or a null or empty file name is rejected with ERROR_SAVING and an error
     * broadcast, and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a cancel intent now targets this save. onDestroy
            // leaves a loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(outgoingIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Updates the field used by broadcasts and onDestroy, then persists the same value. commit
     * writes synchronously, so readStatus called elsewhere right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(STATUS_KEY_NAME, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Carries the current status name, so callers set the failure status first. The file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(ERROR_BROADCAST_ACTION);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(STATUS_EXTRA, status.name());

        if (fileName != null)
        {
            outgoingIntent.putExtra(FILENAME_EXTRA, fileName);
        }

        if (playlistId != null)
        {
            outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(outgoingIntent);        
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    

    /**
     * All three queries read the persisted status. EXPANDING counts as loading and as saving too,
     * so an expand in progress makes each of these return true.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast path finds this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy()
    {
        // Marks an unfinished load as cancelled when the service is torn down, but not while the
        // status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }


    /**
     * Intents arrive here one at a time on the worker thread, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            String fileName = null;

            if (ACTION_LOAD.equals(action))
            {
                // Set before reading extras so isLoading is already true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                // A missing or empty file name skips loading and is reported as ERROR_LOADING.
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation wins over the result: a playlist loaded before the cancel
                    // arrived is dropped and reported as CANCELLED_LOADING. The expander check
                    // looks at whichever builder the last expand left behind.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent outgoingIntent = new Intent();

                            if (playlist != null)
                            {
                                outgoingIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist changes only on a successful load, so a
                                // failed load keeps the previous one for expand and save.
                                currentPlaylist = playlist;
                                outgoingIntent.putExtra(FILENAME_EXTRA, fileName);
                                outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(outgoingIntent);
                            }
                        }
                        else
                        {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed or was cancelled
                            // without throwing.
                            outgoingIntent.putExtra(STATUS_EXTRA, status.name());
                            outgoingIntent.putExtra(FILENAME_EXTRA, fileName);
                            broadcastManager.sendBroadcast(outgoingIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on whatever the last load or setCurrentPlaylist left; with none, it
                // ends as ERROR_EXPANDING with no ids in the broadcast.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String sourcePlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    fileName = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;

                    // A null file name passes this test, so the flag can still be set;
                    // savePlaylist later rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                    
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder keeps the source id and title, so the expanded playlist
                            // keeps the same id that receivers saw when it was loaded.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // The four arrays are passed in this order to addTracks; build
                                // then creates the new playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A builder cancelled mid-build is reported as CANCELLED_EXPANDING even if
                    // build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outgoingIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outgoingIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving happens only after the expanded broadcast, so the status
                            // moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null current playlist or a bad name ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No-op. Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread for every start, before IntentService queues the intent. This lets a
     * cancel reach a load or expand that is still running on the worker thread.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    // The state is set directly rather than through a method; loadPlaylist and
                    // onHandleIntent then see isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

            }
        }
        
		// The superclass queues the intent, so a cancel intent also reaches the no-op branch of
		// onHandleIntent later.
		return super.onStartCommand(intent, flags, startId);
	}
}
