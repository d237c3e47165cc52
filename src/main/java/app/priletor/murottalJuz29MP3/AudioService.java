/*
 * Single playback engine for all the screens. Requests arrive as start intents in onStartCommand
 * or through the binder from onBind. Both paths end in playTrack, which builds a fresh MediaPlayer
 * for each track, and the MediaPlayer callbacks then drive the PlaybackState. setState is the one
 * place the state changes: it mirrors the state into the held Playlist, refreshes the notification
 * and broadcasts STATE_CHANGED. A PLAY for a list the service does not hold is parked in
 * pendingPlaylistId until a manager delivers the list through the static hooks, which reach the
 * instance via runningService on the main thread.
 */
package app.priletor.murottalJuz29MP3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer. The screens bind it with the START action and
 * drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; every change goes out as a local
 * broadcast (category DEFAULT). While a track is loaded a notification with the controls is shown;
 * tapping it reopens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Mixed case as the screens write it: they apply valueOf to the STATE extra.
	 */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String PREFIX = "app.priletor.murottalJuz29MP3.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** The screens' preferences, where they store the shuffle and repeat modes by enum name. */
	static final String PREFS_NAME = PREFIX + "AudioActivity";
	static final String NOTIFICATION_CHANNEL_ID = "AudioService";
	/**
	 * One fixed id, so every update replaces the same notification and stopForeground removes it.
	 */
	static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the static hooks the playlist managers call. Written and read on
	 * the main thread only.
	 */
	private static AudioService runningService;

	/**
	 * The index PLAY starts from when it names no track (TRACK_INDEX -1). The screens write 0
	 * after each setPlaylist.
	 */
	int startIndex = 0;
	/**
	 * May be null; PLAY then broadcasts error_no_playlist.
	 */
	private Playlist playlist;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next releasePlayer. Position, duration and seek read or
	 * act only while it is true.
	 */
	private boolean prepared = false;
	/**
	 * The track loaded in mediaPlayer. onPlayRequest compares it by uri and type to resume the
	 * track instead of reloading it.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Echoed in every STATE_CHANGED broadcast. Bind, START and PLAY set it, and it keeps its last
	 * value when their extra is absent.
	 */
	private int playerType = 0;
	/** The service's own modes, used while it holds no playlist. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	/**
	 * A PLAY request for a playlist the service does not hold waits here until the playlist's
	 * manager loads it (onPlaylistLoaded) or a screen hands it over (setPlaylist).
	 */
	private String pendingPlaylistId;
	/**
	 * -1 means the track is chosen when the list arrives: the list's cursor, or else startIndex.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Registered only while a request is pending; clearPendingRequest unregisters it.
	 */
	private BroadcastReceiver managerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Records whether startForeground is in effect, so stopForeground is called only when it is.
	 */
	private boolean foreground = false;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored strings are enum names read back with valueOf; absent keys fall back to OFF
		// and SEQUENTIAL.
		repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		// Set here and cleared in onDestroy only if it still points at this instance.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		if (runningService == this) {
			runningService = null;
		}
		// The pending receiver is unregistered and the player released before the final Stopped
		// state, whose setState removes the foreground notification.
		clearPendingRequest();
		releasePlayer();
		setState(PlaybackState.Stopped);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			// Binding may carry a new player type; without the extra, the previous one stays.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		return new AudioServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayRequest(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		} else if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		// START_NOT_STICKY: a service killed with its process is not restarted on its own.
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread after a fresh LOAD. A service that holds
	 * a list with the same id adopts the new one, keeping its place; one that waits for it plays
	 * the requested track.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		if (playlist == null) return;
		// Posted to the main looper so instance fields are touched on one thread only, as
		// runningService requires. runningService is looked up when the post runs, not when the
		// manager calls.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (runningService != null) {
					runningService.adoptPlaylist(playlist, true);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager with the expanded playlist. A held list is replaced through the
	 * screen's setPlaylist, not here; only a waiting PLAY request is served when this list has tracks.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (runningService != null) {
					runningService.adoptPlaylist(playlist, false);
				}
			}
		});
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list's own modes are kept; the index stays where the caller put it. A PLAY request
	 * waiting for this list is served.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The list takes on the service's current state, so its playbackState is right even
			// before the next setState.
			playlist.playbackState = state;
			// An empty list leaves the request pending, waiting for a later list.
			if (isPendingPlaylist(playlist) && (playlist.size() > 0)) {
				playPending();
			}
		}
	}

	/**
	 * With true, a held playlist starts playing at startIndex when the service is stopped.
	 */
	public void setAutoPlay(boolean autoPlay) {
		if (autoPlay && (playlist != null) && (state == PlaybackState.Stopped)) {
			playTrack(startIndex);
		}
	}

	/** In ms; -1 while no track is prepared. */
	public int getPosition() {
		if (prepared && (mediaPlayer != null)) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	/** In ms; -1 while no track is prepared or the length is unknown (a live stream). */
	public int getDuration() {
		if (prepared && (mediaPlayer != null)) {
			int duration = mediaPlayer.getDuration();
			// Any value of 0 or less becomes -1.
			return (duration > 0) ? duration : -1;
		}
		return -1;
	}

	/** Playing, or preparing a track to play. */
	public boolean isPlaying() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Preparing);
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing a remote track straight from the network. */
	public boolean isStreaming() {
		return isPlaying() && (currentItem != null) && currentItem.isRemote();
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded, so its title, position and duration are valid. */
	public boolean isPrepared() {
		return prepared;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int ms) {
		if (prepared && (mediaPlayer != null)) {
			mediaPlayer.seekTo(ms);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		if ((playlist != null) && (playlist.repeatMode != null)) {
			return playlist.repeatMode;
		}
		return repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		if ((playlist != null) && (playlist.shuffleMode != null)) {
			return playlist.shuffleMode;
		}
		return shuffleMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * PLAY names a track of the held playlist. When it names another playlist (PLAYLIST_ID), that
	 * list is loaded first through the PLAYLIST_LOAD_INTENT and the track plays once it arrives.
	 * The track already loaded resumes when paused and keeps playing otherwise.
	 */
	private void onPlayRequest(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

		// Example: PLAY with PLAYLIST_ID b while list a is held goes to requestPlaylist and
		// returns. Without PLAYLIST_ID, the held list is used.
		if ((playlistId != null) && ((playlist == null) || (!isRequestedPlaylist(playlist, playlistId)))) {
			requestPlaylist(intent, playlistId, trackIndex);
			return;
		}
		// A PLAY on the held list cancels any earlier wait, so a late load no longer starts
		// another track.
		clearPendingRequest();

		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (trackIndex == -1) {
			// TRACK_INDEX -1 resumes at the list's cursor, or at startIndex when the cursor is
			// unset.
			trackIndex = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : startIndex;
		}
		AudioItem item = playlist.getItem(trackIndex);
		// Same uri and type and not stopped: only the cursor moves. A Paused track resumes, and a
		// Playing or Preparing one is left alone, so tapping the playing track does not restart
		// it.
		if ((item != null) && AudioItem.isSameItem(item, currentItem) && (state != PlaybackState.Stopped)) {
			playlist.setCurrentIndex(trackIndex);
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		playTrack(trackIndex);
	}

	/**
	 * The playlist's manager is asked for the list and its broadcasts are watched for a failure.
	 * Until the list arrives, the request's title is the now-playing text.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int trackIndex) {
		clearPendingRequest();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// The old track is dropped at once, so the notification and state refer to the requested
		// list while it loads.
		releasePlayer();
		currentItem = null;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;

		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			// Only failures are watched here; success comes through onPlaylistLoaded or
			// setPlaylist, not a broadcast.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent broadcast) {
					// Ignores a broadcast that arrives after the request was already served or
					// cleared.
					if (pendingPlaylistId != null) {
						clearPendingRequest();
						setState(PlaybackState.Stopped);
						broadcastError(getString(R.string.error_no_playlist));
					}
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}

		String title = intent.getStringExtra(EXTRA_TITLE);
		setNowPlayingText((title != null) ? title : "");
		// Preparing shows the wait in the notification and on the screens before any track exists.
		setState(PlaybackState.Preparing);
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			clearPendingRequest();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void clearPendingRequest() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		// A second call only resets the fields, since the receiver is unregistered once and then
		// nulled.
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Audio479915 sends its playlist's owner class name as PLAYLIST_ID, the others the id.
	 */
	private static boolean isRequestedPlaylist(Playlist playlist, String playlistId) {
		return playlistId.equals(playlist.id) || playlistId.equals(playlist.ownerClassName);
	}

	private boolean isPendingPlaylist(Playlist playlist) {
		return (pendingPlaylistId != null) && isRequestedPlaylist(playlist, pendingPlaylistId);
	}

	private void playPending() {
		int trackIndex = pendingTrackIndex;
		// The index is read before clearPendingRequest resets it to -1.
		clearPendingRequest();
		if (trackIndex == -1) {
			trackIndex = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : startIndex;
		}
		playTrack(trackIndex);
	}

	/**
	 * A waiting request is served by a list with tracks. With adoptHeld, a list with the id of the
	 * held one replaces it: the playing track is looked up in it and the state carried over.
	 */
	private void adoptPlaylist(Playlist newPlaylist, boolean adoptHeld) {
		// A waiting request is served first, and nothing else happens even if the list is also the
		// held one.
		if (isPendingPlaylist(newPlaylist)) {
			if (newPlaylist.size() > 0) {
				setPlaylist(newPlaylist);
			}
			return;
		}
		// A replacement needs adoptHeld, a held list, a different object, and
		// Playlist.isSamePlaylist agreeing.
		if (!adoptHeld || (playlist == null) || (newPlaylist == playlist) || (!playlist.isSamePlaylist(newPlaylist))) {
			return;
		}
		if (currentItem != null) {
			// Looked up by item first, then by uri alone; if neither finds it, the new list keeps
			// its own cursor.
			int index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOf(currentItem.uri);
			}
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
		}
		// The modes in use carry over, so a reload does not reset repeat or shuffle.
		newPlaylist.repeatMode = getRepeatMode();
		newPlaylist.shuffleMode = getShuffleMode();
		setPlaylist(newPlaylist);
	}

	/**
	 * Loads the track at trackIndex of the held playlist and plays it once prepared.
	 */
	private void playTrack(int trackIndex) {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			releasePlayer();
			currentItem = null;
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The cursor moves before loading, so a track that fails to open still leaves the list
		// pointing at it.
		playlist.setCurrentIndex(trackIndex);
		releasePlayer();
		currentItem = item;
		// An item with no title shows its uri instead.
		setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
		// TRACK_CHANGED goes out before preparation, so screens update even if the track then
		// fails.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Example: folder juz29 and uri 001.mp3 open asset juz29/001.mp3; an empty or null
				// folder opens 001.mp3 from the assets root.
				String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					// The offset and length pick the track out of the asset's descriptor, which is
					// closed once setDataSource returns.
					mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				// File, remote and live tracks all go through a parsed Uri.
				mediaPlayer.setDataSource(this, Uri.parse(item.uri));
			}
		} catch (IOException | RuntimeException e) {
			// Failures thrown as runtime exceptions by setDataSource take the same path as
			// IOException.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(item.isAsset() ? getString(R.string.asset_not_found)
					: getString(R.string.audio_unable_to_play, nowPlayingText));
			return;
		}
		setState(PlaybackState.Preparing);
		// prepareAsync returns at once; playback starts in onPrepared, unless onError fires first.
		mediaPlayer.prepareAsync();
	}

	private void pause() {
		if ((state == PlaybackState.Playing) && (mediaPlayer != null)) {
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if ((state == PlaybackState.Paused) && (mediaPlayer != null)) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		clearPendingRequest();
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service, but one still bound stays alive until it is unbound.
		stopSelf();
	}

	/**
	 * Next moves the playlist's cursor on and plays the track there; at the last track it does
	 * nothing unless all tracks repeat.
	 */
	private void next() {
		if ((playlist == null) || (playlist.size() == 0)) return;
		int index = playlist.getCurrentIndex();
		advance();
		// Example: with one track and ALL_TRACKS, the index stays 0 and the same track plays
		// again; with OFF, nothing happens.
		if ((playlist.getCurrentIndex() == index) && (getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS)) return;
		playTrack(playlist.getCurrentIndex());
	}

	/**
	 * Previous moves the cursor back (from the first track to the last when all tracks repeat,
	 * otherwise the first track starts again) and plays the track there.
	 */
	private void previous() {
		if ((playlist == null) || (playlist.size() == 0)) return;
		playlist.previous();
		playTrack(playlist.getCurrentIndex());
	}

	/**
	 * At the end of a track: ONE_TRACK plays it again; otherwise the next track plays, and after
	 * the last one ALL_TRACKS starts over while OFF stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist == null) {
			stop();
			return;
		}
		int index = playlist.getCurrentIndex();
		Playlist.RepeatMode mode = getRepeatMode();
		if (mode == Playlist.RepeatMode.ONE_TRACK) {
			playTrack(index);
		} else if ((index + 1 < playlist.size()) || (mode == Playlist.RepeatMode.ALL_TRACKS)) {
			advance();
			playTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Moves the cursor on (Playlist.next wraps by the repeat mode). In shuffle mode a list that
	 * starts over is shuffled again, and plays from its new first track.
	 */
	private void advance() {
		int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// Example: in a 5-track list, a move from 4 to 0 is a start-over; in SHUFFLE mode the
		// order is reshuffled and its new first track plays.
		boolean startsOver = (index == playlist.size() - 1) && (playlist.getCurrentIndex() == 0);
		if (startsOver && (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE)) {
			playlist.shuffle();
			playlist.setCurrentIndex(0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepare that finishes for a player already replaced by playTrack is ignored.
		if (mp != mediaPlayer) return;
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_unable_to_play, nowPlayingText));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Carries the position actually reached after the seek, read from the player.
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	private void releasePlayer() {
		// prepared is cleared first, so position and duration read -1 from here on.
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlaybackState newState) {
		boolean changed = (state != newState);
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// The notification is refreshed even when the state is unchanged, so a new title under the
		// same state still reaches it.
		updateNotification();
		if (changed) {
			Intent intent = new Intent(BROADCAST_STATE_CHANGED);
			intent.putExtra(EXTRA_STATE, newState.name());
			intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
			broadcast(intent);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shown in the foreground while preparing or playing, kept (not foreground) while paused,
	 * removed when stopped.
	 */
	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			if (foreground) {
				stopForeground(true);
				foreground = false;
			}
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists changes nothing, so this can run on every
			// update.
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		builder.setContentTitle(nowPlayingText);
		if ((playlist != null) && (playlist.title != null)) {
			builder.setContentText(playlist.title);
		}
		builder.setContentIntent(createScreenIntent());
		builder.setOnlyAlertOnce(true);
		builder.setShowWhen(false);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// Ongoing while playing or preparing, dismissable while paused.
		builder.setOngoing(state != PlaybackState.Paused);
		builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.button_prev), createActionIntent(ACTION_PREVIOUS));
		if (state == PlaybackState.Paused) {
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.button_play), createActionIntent(ACTION_PLAY));
		} else {
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.button_pause), createActionIntent(ACTION_PAUSE));
		}
		builder.addAction(android.R.drawable.ic_media_next, getString(R.string.button_next), createActionIntent(ACTION_NEXT));
		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.button_stop), createActionIntent(ACTION_STOP));

		// Paused leaves the foreground but keeps the notification, reposting it with notify;
		// playing or preparing re-enters the foreground on every update.
		if (state == PlaybackState.Paused) {
			if (foreground) {
				stopForeground(false);
				foreground = false;
			}
			manager.notify(NOTIFICATION_ID, builder.build());
		} else {
			startForeground(NOTIFICATION_ID, builder.build());
			foreground = true;
		}
	}

	private PendingIntent createActionIntent(String action) {
		// All actions share request code 0, but the intents differ in action, so each gets its own
		// PendingIntent.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
	}

	/**
	 * Opens the screen that owns the playlist, or the start screen when it is unknown.
	 */
	private PendingIntent createScreenIntent() {
		Intent intent = null;
		if ((playlist != null) && (playlist.ownerClassName != null)) {
			intent = new Intent();
			intent.setClassName(this, playlist.ownerClassName);
		} else {
			// The launcher intent is preferred; Activity000 is used only when the package has
			// none.
			intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (intent == null) {
				intent = new Intent(this, Activity000.class);
			}
		}
		// Marks the launch as coming from the notification; SINGLE_TOP delivers to a screen
		// already on top of its task instead of stacking a new one.
		intent.putExtra("fromNotification", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent for the same
		// target.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
