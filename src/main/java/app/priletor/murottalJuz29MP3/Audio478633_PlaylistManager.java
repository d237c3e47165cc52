/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the
 * work by the action of each incoming Intent. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers can check progress from any
 * ContextWrapper. Results go out as local broadcasts for loaded, not loaded, expanded, saved or
 * error, carrying the filename, playlist id or status name. The static loadedPlaylist is shared
 * state: LOAD fills it, EXPAND needs it non-null and replaces it, and SAVE writes it out. Cancel
 * intents act in onStartCommand, flagging the current loader and expander.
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

public class Audio478633_PlaylistManager extends IntentService {

  /**
   * PACKAGE is the common prefix for the preferences file name, the start actions, the broadcast
   * actions and the extra keys.
   */
  private static final String PACKAGE = "app.priletor.murottalJuz29MP3";

  /**
   * setStatus stores the status in this preferences file under PREF_STATUS, and readStatus reads
   * it back, so callers without the service instance can see progress.
   */
  private static final String PREFS = PACKAGE + ".Audio478633.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * getActionPrefix returns PREFS plus a dot, which is a prefix of both these start actions and
   * the broadcast actions below.
   */
  private static final String ACTION_PREFIX = PACKAGE + ".Audio478633.PlaylistManager.action.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  private static final String BROADCAST_PREFIX = PACKAGE + ".Audio478633.PlaylistManager.broadcast.";
  private static final String ACTION_PLAYLIST_LOADED          = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED        = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED           = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_NOT_LOADED      = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_ERROR           = BROADCAST_PREFIX + "ERROR";

  /**
   * Extra keys use a shorter prefix than actions and broadcasts, so receivers must read them
   * through these exact constants.
   */
  private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
  private static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
   * onHandleIntent uses 86400000 ms, which is 24 hours.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Static, so the playlist outlives a single service instance and is reachable through
   * getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * loader, expander and cancelled are volatile because onStartCommand writes them on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value written by setStatus; the error and not-loaded broadcasts report its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio478633_PlaylistManager() {
    super("Audio478633_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio478633_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is missing or throws; on those
   * cancel and failure paths the status stays LOADING from the caller. Only success sets FRESH and
   * notifies AudioService before returning.
   */
  private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) return playlist;

    try {
      // now is taken before loading, so age counts from the start of the load. Example: max age
      // 86400000 and a timestamp 90000000 ms before now give an age above the limit, so the status
      // becomes STALE; a timestamp in the future gives a negative age and is also STALE.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) return playlist;
      final long age_millisecs = now - loader.timestamp;
      if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
   * stored string is not an enum name.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return PREFS + ".";
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * The field is set first, then commit() writes synchronously, so a readStatus call right after
   * returns the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast; success broadcasts SAVED and returns early to skip that path.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && ! "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Saving goes through a loader wrapping the playlist; storing it in the field makes it
      // visible to onDestroy, which leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status name tells receivers which step failed, such as ERROR_LOADING or
   * CANCELLED_EXPANDING; filename and id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlist_id) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_PLAYLIST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlist_id != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getLoadedPlaylist() { return loadedPlaylist; }

  /**
   * These checks read the stored status rather than the field, so they work from any context.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses broadcastManager, which the framework sets up here before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running load is marked cancelled unless a save is in progress, so destruction does not
    // interrupt writing the file.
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
    // Intents are handled one at a time on the worker thread.
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename check so readers see the load as started at once.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
      // Any cancellation flag overrides the result, so a playlist loaded just before a cancel is
      // not stored in loadedPlaylist.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null) {
        if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      } else {
        // The status extra gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
        final Intent nonloadedIntent = new Intent();
        nonloadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        nonloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nonloadedIntent.putExtra(EXTRA_STATUS, status.name());
        nonloadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(nonloadedIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = loadedPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,null);
        return;
      }
      String playlist_id = playlist.id;
      Playlist expanded = null;
      // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException for an
      // id that does not exist, so callers must supply all four.
      final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // "".equals(null) is false, so a null filename passes this test; savePlaylist then rejects
      // it with ERROR_SAVING.
      boolean save_after_expanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // The builder takes id and title; author, link, description and imageUrl are copied
          // across, and the tracks come from the four string arrays.
          expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
          if (expander != null) {
            final String[] files = resources.getStringArray(files_res_id);
            final String[] titles = resources.getStringArray(titles_res_id);
            final String[] descriptions = resources.getStringArray(descriptions_res_id);
            final String[] track_types = resources.getStringArray(track_types_res_id);
            expander.author = playlist.author;
            expander.link = playlist.link;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expanded = expander.addTracks(files,titles,descriptions,track_types).build();
          }
        }
      }
      // A cancelled expander wins even if a built playlist exists.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist_id);
        return;
      } else if (expanded != null) {
        // Replacing loadedPlaylist below means a later SAVE writes the expanded version.
        setStatus(PlaylistStatus.EXPANDED);
        // This receives the expanded playlist.
        AudioService.onPlaylistExpanded(expanded);
        playlist = expanded;
        if (playlist != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          loadedPlaylist = playlist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        if (save_after_expanding) {
          savePlaylist(playlist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlist_id);
        return;
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist stores SAVING again itself, so the status is the same whether or not it is
      // reached here.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * The framework calls this on the main thread for every start request before queuing it for
   * onHandleIntent, which is how a cancel can reach a loader or expander already running.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Cancel requests act at once instead of waiting in the work queue
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
