/*
 * Runs playlist load, expand and save jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. Progress is a PlaylistStatus
 * kept both in an instance field and in private SharedPreferences, so static helpers such as
 * isExpanding can query it from any ContextWrapper. A loaded or expanded playlist is held in a
 * static field that receivers read through getPlaylist after a LOADED or EXPANDED broadcast. A
 * CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the service and the
 * current loader or builder, which the worker checks after each job step.
 */
package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478602_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every caller through getPlaylist and setPlaylist; this service sets it only after
	 * a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * This instance's copy of the persisted status; volatile because onDestroy reads it on the
	 * main thread while the worker writes it. broadcastError sends its name, so callers set it
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by each load and save; volatile so the main thread, on CANCEL or destroy, flags the
	 * one the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by CANCEL in onStartCommand and checked by the LOAD and EXPAND jobs on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	
	
	public Audio478602_PlaylistManager()
	{
		super("Audio478602_PlaylistManager");
	}
	
	
	
	/**
	 * Action and broadcast names below start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix()
	{
		return "app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.";
	}
	
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name is mapped back with valueOf,
	 * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs
			= ctx.getSharedPreferences("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusPrefs != null)
		{
			if (statusPrefs.contains("STATUS"))
			{
				String statusName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees
	 * newStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences statusPrefs
			= getSharedPreferences("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 * Example: a stored EXPANDING gives true, while SAVING or FRESH gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING
						|| status == PlaylistStatus.EXPANDING
							? true : false);
		
		return(loadingOrExpanding);
	}
	
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		boolean expanding = (status == PlaylistStatus.EXPANDING ? true : false);
		
		return(expanding);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING
						|| status == PlaylistStatus.EXPANDING
							? true : false);
		
		return(savingOrExpanding);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A load is cancelled by setting its state directly, but not while saving, so a loader that is
	 * writing a playlist is left to finish; a pending or running builder is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * job is still on the worker; the CANCEL intent is still passed on to the queue, where
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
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
	 * A max age of 0 makes loadPlaylist accept a file of any age; intents without that extra fall
	 * back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.LOAD", null, context, Audio478602_PlaylistManager.class);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	
	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed, and is young
	 * enough; otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			PlaylistStatus errorStatus = null;
			
			try
			{
				// Taken before loading, so age is measured from the start of the read. Example:
				// maxAgeMillis 86400000 and a timestamp 1000 ms before now gives age 1000, so
				// FRESH; a timestamp after now gives a negative age, so STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					if (maxAgeMillis <= 0) // Any age is OK.
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else if (age >= 0 && age <= maxAgeMillis)
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
	 * broadcast before any loader is created.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field while status is SAVING, so onDestroy leaves this loader to
		// finish.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			
			Intent intent = new Intent();
			intent.setAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Receivers get the current status name plus whichever of filename and playlist id is
	 * non-null; EXPAND errors pass only the playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before validation so isLoadingOrExpanding reports true for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the result, so a cancel that arrived after a
				// successful read is still reported as CANCELLED_LOADING and the playlist is not
				// published.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
					// the loader failed without throwing.
					Intent noPlaylistIntent = new Intent();
					noPlaylistIntent.setAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					noPlaylistIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS", status.name());
					noPlaylistIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(noPlaylistIntent);
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so a receiver calling getPlaylist gets the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// Copied to a local so that a concurrent setPlaylist cannot swap the source
				// mid-expansion.
				Playlist source = currentPlaylist;
				
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept for the error broadcasts sent after the builder has run.
				final String sourceId = source.id;
				
				int filesResId;
				int titlesResId;
				int descrsResId;
				
				int trackTypesResId;
				
				boolean save;
				String filename;
				
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0.
				filesResId = intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", 0);
				descrsResId = intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME");
				
				// A null filename passes this test, so save may be true and savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = (intent.getBooleanExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				}
				else {
					save = false;
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null)
				{
					Resources resources = getResources();
					
					if (resources == null) {
						playlist = null;
					} else
					{
						// The builder keeps the source's id, title and metadata; only the tracks
						// come from the resource arrays.
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						
						if (expander == null) {
							playlist = null;
						} else
						{
							String[] files;
							String[] titles;
							String[] descrs;
							String[] trackTypes;
							
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descrs = resources.getStringArray(descrsResId);
							
							trackTypes = resources.getStringArray(trackTypesResId);
							
							
							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							
							expander.link = source.link;
							
							playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				
				
				if (playlist != null)
				{
					// Order matters: status becomes EXPANDED, AudioService is notified, the
					// playlist is published and broadcast, and only then does the optional save
					// move status through SAVING to SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, which becomes current just below.
					AudioService.onPlaylistExpanded(playlist);
					
					
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist stores SAVING again; with no current playlist it ends in
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			}
			else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
