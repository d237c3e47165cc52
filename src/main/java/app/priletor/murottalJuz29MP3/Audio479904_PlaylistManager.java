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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio479904_PlaylistManager extends IntentService
{
  /** Load the playlist from the given filename. */
  public static final String ACTION_LOAD          = getPackagePrefix() + "action.LOAD";
  /** Expand the currently loaded playlist. */
  public static final String ACTION_EXPAND   = getPackagePrefix() + "action.EXPAND";
  /** Save the currently loaded playlist. */
  public static final String ACTION_SAVE          = getPackagePrefix() + "action.SAVE";
  /** Cancel any pending load or expand operations. */
  public static final String ACTION_CANCEL        = getPackagePrefix() + "action.CANCEL";
  
  /** Resource id of the string array with the files that make up the playlist. */
  public static final String EXTRA_FILES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID";
  /** Resource id of the string array with the titles of the files. */
  public static final String EXTRA_TITLES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID";
  /** Resource id of the string array with the descriptions of the files. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Resource id of the string array with the track types of the files. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** Whether to save the playlist once it has been expanded. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /** The name of the file to load or save. */
  public static final String EXTRA_FILENAME = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME";
  
  /** The maximum allowed age of stored result in milliseconds. */
  public static final String EXTRA_MAX_AGE_MILLISECS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /** The ID of the playlist. */
  public static final String EXTRA_PLAYLIST_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID";
  /** The status of the playlist manager. */
  public static final String EXTRA_STATUS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS";
  
  /** Broadcast sent when a playlist has been loaded successfully. */
  public static final String BROADCAST_PLAYLIST_LOADED   = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
  /** Broadcast sent when a playlist could not be loaded. You can get the filename and status from the received intent. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED   = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  /** Broadcast sent on an error. You can get the status and, if known, the filename and playlist ID from the received intent. */
  public static final String BROADCAST_ERROR   = getPackagePrefix() + "broadcast.ERROR";
  /** Broadcast sent when a playlist has been saved. Filename contains the filename. */
  public static final String BROADCAST_PLAYLIST_SAVED   = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
  /** Broadcast sent when a playlist has been expanded. Contains the playlist ID. */
  public static final String BROADCAST_PLAYLIST_EXPANDED   = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent. The
   * field is volatile so the worker sees the write. Nothing sets it back to false.
   */
  private volatile boolean isCancelled;
  
  /**
   * Both fields are replaced on the worker thread and read on the main thread by onStartCommand
   * and onDestroy to cancel work, so they are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  private LocalBroadcastManager broadcastManager;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * A max age of 0 turns off the staleness check, so the stored file is accepted however old it
   * is. Without this extra, onHandleIntent uses a 24-hour default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio479904_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, loader error, stale file, missing file or I/O error. On cancel or
   * loader error it returns before touching the status, so the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    boolean raiseError = false;
    PlaylistStatus errorStatus = null;

    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      // Check if this file is older than set maximum age.
      long currentTime = System.currentTimeMillis();
      
      try
      {
        loader.load(this, filename);
        
        if ((loader.isCancelled() || loader.hasFailed()))
        {
      	  return null;
        }
        // Example: timestamp 5000 ms before currentTime gives an age of 5000, which passes a
        // max age of 86400000.
        long age = currentTime - loader.timestamp;
        
        // A max age of 0 or less skips the check completely.
        if (maxAgeMillis > 0)
        {
          // A timestamp in the future gives a negative age; treat that as stale too.
          if ((age < 0 || age > maxAgeMillis))
          {
            // Do not load stored result, report this as an error.
            errorStatus = PlaylistStatus.STALE;
            raiseError = true;
          }
        }

        if (!raiseError)
        {
          playlist = loader.getPlaylist(this);

          status = PlaylistStatus.FRESH;
          // The status is committed before AudioService is notified, so a status read from that
          // callback already returns FRESH.
          setStatus(status);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
        raiseError = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
        raiseError = true;
      }       
    }
    
    // Only the status is recorded here. The caller sends the NOT_LOADED broadcast, which carries
    // this status.
    if (raiseError)
    {
      setStatus(errorStatus);
    }
    
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING. This
   * replaces the loader field, and onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // broadcastError reads the status field, so setStatus must run first for the broadcast to
      // carry ERROR_SAVING.
      broadcastError(filename, null);
      return;
    }

    status = PlaylistStatus.SAVING;
    setStatus(status);

    loader = new Playlist.PlaylistLoader(playlist);
    
    if (loader != null)
    {
      try
      {
        loader.save(this, filename);
        // SAVED is set only when save returns without an IOException.
        status = PlaylistStatus.SAVED;
        setStatus(status);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }      
    }
  }

  /**
   * Updates the field and the stored copy. commit() writes synchronously, so readStatus in another
   * component sees the new value once this returns. The preferences name and key must match
   * readStatus.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN if nothing has been stored. valueOf throws IllegalArgumentException for a
   * stored name that matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return (status);
  }
  
  /**
   * The status comes from the field at call time. The filename and ID are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Calls the IntentService constructor with a name for the worker thread.
   */
  public Audio479904_PlaylistManager()
  {
    super("Audio479904_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so broadcasts only work after onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
	  // A save in progress is left alone; a pending or running load or expansion
	  // is cancelled.
	  if (status != PlaylistStatus.SAVING && 
			  (
				loader != null &&
				(loader.isPending() || loader.isRunning())
			  )
		 )
	  {
		  // The worker checks loader.isCancelled() after load returns and then reports
		  // CANCELLED_LOADING.
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if (	expander != null && 
			  (expander.isPending() || expander.isRunning())
		 )
	  {
		  expander.cancel();
	  }
	  super.onDestroy();
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Requests run one at a time, in arrival order, on the worker thread. ACTION_CANCEL also
    // reaches this method but matches no branch, so it does nothing here.
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        status = PlaylistStatus.LOADING;
        setStatus(status);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to 86400000 ms, which is 24 hours, when the extra is absent.
        long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

        // This check runs after the load. An earlier cancel flag, or an expander already
        // cancelled, also turns this load into CANCELLED_LOADING.
        if (isCancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null)
        {
          // Playlist got loaded successfully, let listeners know.
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Later EXPAND and SAVE requests act on this playlist.
            lastLoadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the loader was cancelled or reported an error.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        status = PlaylistStatus.EXPANDING;
        setStatus(status);

        // Expansion always works on the last loaded playlist. If there is none, the request ends
        // with ERROR_EXPANDING.
        Playlist playlistToExpand = getLastPlaylist();

        Playlist playlist = null;
        String playlistId = null;
        if (playlistToExpand != null)
        {
        	playlistId = playlistToExpand.id;
        }
        
        // All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray throws
        // Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns the save off. A null filename still reaches savePlaylist, which
        // reports ERROR_SAVING.
        boolean saveAfterExpanding = !("".equals(filename)) && 
        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        // A cancel that arrived before this request started reports CANCELLED_EXPANDING without
        // building anything.
        if (playlistToExpand != null && isCancelled)
        {
          status = PlaylistStatus.CANCELLED_EXPANDING;
          setStatus(status);
          broadcastError(null, playlistToExpand.id);
          return;
        }
        else if (playlistToExpand != null)
        {
          Resources res = getResources();
          if (res != null)
          {
        	// The builder takes the ID and title, then the remaining metadata is copied across.
        	expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
        	if (expander != null)
            {
                String[] filesArr = res.getStringArray(filesResId);
                String[] titlesArr = res.getStringArray(titlesResId);
                String[] descriptionsArr = res.getStringArray(descriptionsResId);
                String[] trackTypesArr = res.getStringArray(trackTypesResId);

                if (playlistToExpand != null)
                {
                    expander.author = playlistToExpand.author;
                    expander.description = playlistToExpand.description;
                    expander.link = playlistToExpand.link;
                    expander.imageUrl = playlistToExpand.imageUrl;
                }
            	
            	// The four arrays are passed together as parallel per-track lists.
            	playlist = expander.
                		addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).
                		build();
            }
          }
        }
        else
        {
            status = PlaylistStatus.ERROR_EXPANDING;
            setStatus(status);
            broadcastError(null, null);
            return;
        }
                

        // Catches a cancel that happened while the tracks were being built.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        
        if (playlist != null)
        {
        	setStatus(PlaylistStatus.EXPANDED);
        	// AudioService, the broadcast and lastLoadedPlaylist receive the expanded playlist.
        	AudioService.onPlaylistExpanded(playlist);
        	
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replacing the last playlist means a later SAVE writes the expanded version.
              lastLoadedPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            
            // The save runs after the EXPANDED broadcast, so listeners hear of the expansion
            // before any save result.
            if (saveAfterExpanding)
            {
            	savePlaylist(playlist, filename);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // SAVING is set even when no playlist is loaded. savePlaylist then replaces it with
        // ERROR_SAVING.
        status = PlaylistStatus.SAVING;
        setStatus(status);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getLastPlaylist(), filename);
      }
    }
  }

  /**
   * Runs on the main thread, so a cancel takes effect while the worker is busy instead of waiting
   * in the queue. The intent is still passed on to super and gets queued as well.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
    	if (ACTION_CANCEL.equals(intent.getAction()))
    	{
    		// Flag the cancellation so that a running request notices it.
    		isCancelled = true;
    		if (loader != null)
    		{
    			// Lets the running loader know that it should cancel.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
            if (expander != null)
            {
            	expander.cancel();
            }            
    	}
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Static, so it outlives this service instance and is shared with other classes through
   * getLastPlaylist. It is held only in memory.
   */
  private static Playlist lastLoadedPlaylist = null;

  static void setLastPlaylist(Playlist playlist)
  {
	lastLoadedPlaylist = playlist;
  }

  static Playlist getLastPlaylist()
  {
    return (lastLoadedPlaylist);
  }

  static boolean isExpanding(ContextWrapper context)
  {
	  return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * These checks use the stored status, so they work from other components whether or not the
   * service is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
	  PlaylistStatus status = readStatus(context);
	  return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
	  PlaylistStatus status = readStatus(context);
	  return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The action and broadcast names are built from this value during static initialisation, so it
   * must end with a dot.
   */
  public static String getPackagePrefix()
  {
    return("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.");
  }
  
}
