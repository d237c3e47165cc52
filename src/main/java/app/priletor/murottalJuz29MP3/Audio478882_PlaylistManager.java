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
 * Manages the loading, expanding and saving of playlist files, separately from the
 * playing, pausing and stopping of audio files provided by AudioService.
 * 
 * As an IntentService it deals with only one playlist operation at a time.
 * 
 * The Playlist Manager broadcasts status events when loading, expanding or saving
 * playlists, whether with success or error.
 */
public class Audio478882_PlaylistManager extends IntentService {

	 // Actions to request the various operations for the playlist manager.
	private static final String ACTION_PLAYLIST_LOAD = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_CANCEL = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_SAVE = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.action.EXPAND";

	// Parameters used in various operations of the playlist manager.
	private static final String EXTRA_PLAYLIST_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS";

	// Broadcast messages sent by various playlist manager operations.
	private static final String BROADCAST_PLAYLIST_LOADED = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.broadcast.ERROR";
	
	// Preferences file name of playlist-manager-specific persisted values.  Note that these are per app/package, not per activity.
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance and other components can read it through
	 * getPlaylist() even while the service is not running. Load and expand replace it only
	 * on success.
	 */
	private static Playlist currentPlaylist = null;  // The current playlist, loaded from file storage and then possibly expanded and saved again.

	
	/**
	 * Volatile because onHandleIntent() runs on the IntentService worker thread, while
	 * onStartCommand() and onDestroy() read or change these fields on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Available across all invocations of the service, including while operations are running.
	private volatile Playlist.PlaylistLoader loader = null;  // Available across all invocations of the service, including while operation is running.
	private volatile Playlist.PlaylistBuilder expander = null;  // Available across all invocations of the service, including while operation is running.
	/**
	 * Set only from onStartCommand() on a cancel request and checked by onHandleIntent() on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;  // Available across all invocations of the service, including while operation is running.
	
	private LocalBroadcastManager localBroadcastManager;  // Sends broadcast messages, limited in scope to only this app's components.

	
	// Create a Playlist Manager service intent to load a playlist file.
	static Intent createLoadIntent( Context context, String filename ) {
		// The zero age limit makes this intent load the file whatever its age. Without the extra,
		// onHandleIntent() would use its one-day default.
		Intent serviceIntent = new Intent( ACTION_PLAYLIST_LOAD, null, context, Audio478882_PlaylistManager.class );
		serviceIntent.putExtra( EXTRA_FILENAME, filename );
		serviceIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return serviceIntent;
	}
	
	// Load a playlist file into memory, without broadcasting messages about its progress.
	// Return the loaded Playlist on success or null on failure.
	// A maxAgeMillisecs of zero (or less) loads the file whatever its age.
	private Playlist loadPlaylistFile( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		
		// Use PlaylistLoader to load the playlist file and create a Playlist from it.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before loading, so the age is measured from when the load began, not from
				// when it finished.
				long timeStamp = System.currentTimeMillis();
				loader.load( this, filename );
				// Returns without setting a status; onHandleIntent() checks the loader afterwards
				// and reports cancellation itself.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					return null;
				}
				// For example, a file written 30 minutes before the load began has an age of
				// 1,800,000 ms, well inside the one-day default of 86,400,000 ms.
				long fileAgeMillisecs = timeStamp - loader.timestamp;
				// Only load if not obsolete (or maxAgeMillisecs = 0)...
				if ( maxAgeMillisecs > 0 ) {
					// A negative age (the device time has been set back) or an age over the limit counts as stale.
					if ( fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) {
						setStatus( PlaylistStatus.STALE );
						return null;
					}
				}
				// FRESH is set only after the playlist is built, so a STALE or NOT_FOUND status is
				// never overwritten here.
				playlist = loader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				AudioService.onPlaylistLoaded( playlist );  // New playlist is set in AudioService.
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				return null;
			}
		}
		return playlist;
	}
	
	// Get the status of playlist operations from preference file values.  Return it if found or UNKNOWN
	// otherwise.  Doing this via a static method means that it can be determined even when the
	// Playlist Manager service is not running.
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Default
		SharedPreferences preferences = context.getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE );
		if ( preferences != null ) {
			// Overwrite default status with the one persisted in preferences, if found.
			if ( preferences.contains( PREFERENCE_STATUS ) ) {
				// The stored string must be the name of a PlaylistStatus constant, as setStatus()
				// writes it; any other value makes valueOf() throw IllegalArgumentException.
				status = PlaylistStatus.valueOf( preferences.getString( PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		return status;
	}
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant here, but not the EXTRA_ keys,
	 * which lack the "Audio478882." part.
	 */
	public static String getActionPrefix() {
		return "app.priletor.murottalJuz29MP3.Audio478882.PlaylistManager.";
	}
	
	// Set the current playlist to be kept in the global 'currentPlaylist' in this service, so that other components can access it.
	static void setPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	
	public Audio478882_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super( "Audio478882_PlaylistManager" );
	}

	@Override
	public void onCreate()	{
		super.onCreate();
		
		// Connect to the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {
		// Try to cleanly cancel any operation underway.
		if ( status != PlaylistStatus.SAVING ) {
			// A loader that is saving is left alone, so a save is not cut off halfway; only
			// loading or parsing is cancelled.
			if ( ( loader != null && ( loader.isPending() || loader.isRunning() ) ) )  {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
    	if ( intent != null ) {
    		// Cancel is handled here on the main thread because onHandleIntent() would only see it
    		// after every queued intent.
    		if ( ACTION_PLAYLIST_CANCEL.equals( intent.getAction() ) ) {
		    		cancelled = true;
		    		// Try to cleanly cancel any operation underway.
		    		if ( loader != null ) {
		    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    		}
		    		if ( expander != null ) {
		    			expander.cancel();
		    		}
	    	}
	    }

    	// All intents, including cancel, are still passed to IntentService, which queues them for
    	// onHandleIntent().
    	return super.onStartCommand( intent, flags, startId );
	}
	
	
	// Save a playlist as a text file, ready for re-loading later on.
	// Broadcast a message indicating whether this succeeded or failed.
	private void savePlaylist( Playlist playlistToSave, String filename ) {
		// A null or empty filename or a missing playlist counts as a failed save, and the error
		// broadcast carries whatever filename was given.
		if ( playlistToSave == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		// SAVING must be set before the loader is replaced, so that onDestroy() does not cancel
		// the save.
		setStatus( PlaylistStatus.SAVING );
		
		// Create a PlaylistLoader to save the playlist as a file.
		loader = new Playlist.PlaylistLoader( playlistToSave );
		if ( loader == null ) {
			return;
		}
		
		// Try to save the file.
		try {
			// Uses the loader field, so a cancel request sets the state of this saving loader too.
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			// Send a broadcast event to notify listeners of the new file.
			Intent localIntent = new Intent();
			localIntent.setAction( BROADCAST_PLAYLIST_SAVED );
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra( EXTRA_FILENAME, filename );
			localBroadcastManager.sendBroadcast( localIntent );
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	// Set the status of playlist operations, store this into preferences so that other components
	// can retrieve it at times when this service is not active.
    private void setStatus( PlaylistStatus newStatus ) {
    	status = newStatus;
		SharedPreferences preferences = getSharedPreferences( PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE );
        if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( PREFERENCE_STATUS, newStatus.name() );
				// commit() writes synchronously, so getStatus() in other components sees the new
				// value as soon as this returns. This runs on the worker thread.
				editor.commit();
			}
        }
    }
    
    // Create a broadcast message to indicate an error with the most recent playlist operation performed.
    // The filename and Playlist ID are only added when given.
    // The status can also be obtained via static method getStatus().
    private void broadcastError( String filename, String currentPlaylistId ) {
    	Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_ERROR );
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field as it is now, so callers must call setStatus() before
		// broadcastError().
		localIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null) {
    		localIntent.putExtra( EXTRA_FILENAME, filename );
    	}
		if ( currentPlaylistId != null ) {
    		localIntent.putExtra( EXTRA_PLAYLIST_ID, currentPlaylistId );
    	}
		localBroadcastManager.sendBroadcast( localIntent );
		return;
    }
    
    // Return the Playlist that is currently stored in the static variable 'currentPlaylist' currently held by this service.
    static Playlist getPlaylist() { 
    	return currentPlaylist;
    }
    
    // Convenience method to determine whether a Playlist Manager is expanding a Playlist.
    static boolean isExpanding( ContextWrapper context ) { 
    	return getStatus( context ) == PlaylistStatus.EXPANDING;
    }
    
    // Convenience method to determine whether a Playlist Manager is loading or expanding a Playlist.
    static boolean isLoadingOrExpanding( ContextWrapper context ) { 
    	PlaylistStatus status = getStatus( context );
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    // Convenience method to determine whether a Playlist Manager is saving or expanding a Playlist.
    static boolean isSavingOrExpanding( ContextWrapper context ) { 
    	PlaylistStatus status = getStatus( context );
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // Handle the Intent to do a particular playlist operation.
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_PLAYLIST_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				// Load a playlist file and broadcast a message if loading succeeded or failed.
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// 86,400,000 ms = 24 × 60 × 60 × 1000, one day. It applies only when the extra is
				// absent; createLoadIntent() always sets 0.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );  // Maximum allowed age of the file, one day by default; 0 allows any age of file.

				if (filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist playlist = loadPlaylistFile( filename, maxAgeMillisecs );
				// If loading or expanding of this playlist was cancelled, report it as an error.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
	    			setStatus( PlaylistStatus.CANCELLED_LOADING );
    				broadcastError( filename, null );
    				return;
				}
				if ( playlist != null ) {
					// If this playlist was loaded then copy the loaded Playlist into the 'currentPlaylist' global that can be shared across instances of other app activities.
					if ( playlist != null ) {
				    	// Send a broadcast event to notify listeners that the file has been loaded successfully.
				    	Intent localLoadedIntent = new Intent();
				    	localLoadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
				    	localLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a listener calling getPlaylist()
						// gets the new playlist.
						currentPlaylist = playlist;
				    	localLoadedIntent.putExtra( EXTRA_FILENAME, filename );
				    	localLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						localBroadcastManager.sendBroadcast( localLoadedIntent );
					}
					return;
				}
		    	// Send a broadcast event to notify listeners that the file has not been loaded.
		    	Intent localLoadIntent = new Intent();
		    	localLoadIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		    	localLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The status is whatever loadPlaylistFile() left, such as STALE, NOT_FOUND or
		    	// ERROR_LOADING.
		    	localLoadIntent.putExtra( EXTRA_STATUS, status.name() );
		    	localLoadIntent.putExtra( EXTRA_FILENAME, filename );
				localBroadcastManager.sendBroadcast( localLoadIntent );
				return;
			} else if ( ACTION_PLAYLIST_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Expand the current playlist to add extra media named in String arrays in the app's resources and broadcast a message if expanding succeeded or failed.
				Playlist playlistToExpand = currentPlaylist;
				if ( playlistToExpand == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// Kept so the error broadcasts below can name the playlist.
				String playlistId = playlistToExpand.id;
				Playlist playlist = null;
				// All four resource ids must be supplied. 0 is not a valid resource id, and
				// getStringArray() throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String filename = intent.getStringExtra( EXTRA_FILENAME );  // Where to save expanded playlsit, if requested
				// An empty filename turns saving off, but a null one gets through here and
				// savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = ( "".equals( filename ) == false ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );  // Optionally save the playlist to a file afterwards
				// A cancelled expansion is reported here and ends the request.
				if ( cancelled ) {
	    			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    				broadcastError( null, playlistToExpand.id );
	    			return;
				} else if ( playlistToExpand != null) {
					// Expand the playlist with the tracks listed in the resource String arrays.
					Resources resources = getResources();
					if ( resources != null ) {
						// Stored in the field so that onStartCommand() and onDestroy() can cancel
						// it while addTracks() or build() runs.
						expander = new Playlist.PlaylistBuilder( playlistToExpand.id, playlistToExpand.title );
						if ( expander != null ) {
							String[] trackFilenames = resources.getStringArray( filesResId );
							String[] trackTitles = resources.getStringArray( titlesResId );
							String[] trackDescriptions = resources.getStringArray( descriptionsResId );
							String[] trackTypes = resources.getStringArray( trackTypesResId );
							// Carries over these fields so the expanded playlist keeps the
							// original author, image, description and link.
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.description = playlistToExpand.description;
							expander.link = playlistToExpand.link;
							playlist = expander.addTracks( trackFilenames, trackTitles, trackDescriptions, trackTypes ).build();
						}
					}
				}
				// Catches a cancel that arrived while addTracks() or build() was running.
				if ( expander != null && expander.isCancelled() ) {
	    			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    				broadcastError( null, playlistId );
    				return;
				}
				
				// Set the current playlist to the expanded playlist.
				if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( playlist );
					if ( playlist != null ) {
				    	// Send a broadcast event to notify listeners that the playlist has been expanded successfully.
				    	Intent localLoadIntent = new Intent();
				    	localLoadIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
				    	localLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so listeners reading getPlaylist()
						// see the expanded playlist.
						currentPlaylist = playlist;
						localLoadIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				    	localBroadcastManager.sendBroadcast( localLoadIntent );
					}

			    	// Optionally save the expanded Playlist to persistent file storeage.
			    	if ( saveAfterExpanding ) {
			    		// Runs after the EXPANDED broadcast. It moves the status on to SAVING and
			    		// then SAVED or ERROR_SAVING, and sends its own broadcast.
			    		savePlaylist( playlist, filename );
			    	}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
				return;
			} else if ( ACTION_PLAYLIST_SAVE.equals( action ) ) {
				// savePlaylist() sets SAVING again, or ERROR_SAVING when the playlist or filename
				// is missing.
				setStatus( PlaylistStatus.SAVING );
				// Save the playlist to permanent storage and broadcast a message if saving succeeded or failed.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
				return;
			} else if ( ACTION_PLAYLIST_CANCEL.equals( action ) ) {
				// Cancellation is already dealt with in onStartCommand() so that it is
				// dealt with immediately and is not queued behind any existing Intent's.
			}
		}
	}

}
