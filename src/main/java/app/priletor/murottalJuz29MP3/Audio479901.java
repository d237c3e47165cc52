/*
 * An activity screen that lists one audio playlist and drives a bound playback service, keeping
 * its seek bar, time labels, buttons and rows in step with what the service plays. onCreate either
 * builds the playlist from resource arrays or asks a playlist manager service to load or expand
 * it; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist, a sync with the service and a redraw. onStart binds the audio service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat modes persist
 * in named shared preferences, while list scroll and playback state go to per-activity
 * preferences. Context-menu actions lead through permission dialogs for ringtones, cache service
 * calls for downloads, and a progress dialog plus an async metadata task for track info.
 */
package app.priletor.murottalJuz29MP3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, track-selection and row context-menu callbacks itself, so the control
 * buttons and the playlist adapter all route their events back into this activity.
 */
public class Audio479901 extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {

	/**
	 * Group ids for context-menu items: onContextItemSelected picks the action from the group id
	 * and reads the track position from the item id. onCreateTrackContextMenu adds items only in
	 * groups 1 to 4 and 6; the other groups are handled when an item carries them.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1,
	                         CONTEXT_GROUP_NOTIFICATION = 2,
	                         CONTEXT_GROUP_ALARM = 3,
			                 CONTEXT_GROUP_SHARE = 4,
			                 CONTEXT_GROUP_TRACK_INFO = 6,
			                 CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11,
			                 CONTEXT_GROUP_DOWNLOAD = 12,
			                 CONTEXT_GROUP_CANCEL_DOWNLOAD = 13,
			                 CONTEXT_GROUP_PLAY = 14,
			                 CONTEXT_GROUP_RESUME = 15,
			                 CONTEXT_GROUP_PAUSE = 16,
			                 CONTEXT_GROUP_STOP = 17,
			                 CONTEXT_GROUP_RESTART = 18,
			                 CONTEXT_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: one shows finished track
	 * info, the other is the progress dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2,
	                         DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; this key holds the
	 * parcelable item whose info was being fetched, and its presence means a fetch must restart.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTIVITY_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	private static boolean firstRun = true;

	/**
	 * Shared across instances and used only by isParentReachable to test the current theme.
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; refreshPlaybackUi and the receivers compare it with the no_track string
	 * before overwriting it.
	 */
	private String statusText;
	/**
	 * Set from the binder when the service connects and cleared in onDestroy; it can be null at
	 * any time, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection when the cache service connects; callers fall back to starting
	 * the cache service with an intent when it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * State of the track-info dialog, filled by showTrackInfoDialog or restored from the bundle,
	 * and read by onPrepareDialog to fill the dialog rows.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context-menu choice until
	 * showTrackInfoDialog runs, and saved so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last item shown in the info dialog; isNewBadHtml compares against it, so asking
	 * again for the same live stream skips the network fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager service must expand; such a
	 * playlist comes from the manager, is saved on stop and is reloaded on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready, then the flag
	 * is cleared.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it may be replaced by the service's own instance when both describe
	 * the same playlist, so index and state changes are then seen by both.
	 */
	private Playlist playlist;
	private CacheBinding cacheConnectionHolder;

	private SeekBar seekBar;
	private TextView currentTimeView,
	                 totalTimeView,
	                 trackTitleView;
	private ImageButton playButton,
	                    pauseButton;

	/**
	 * -1 until onCreate resolves this activity's index; the share actions use it to name the
	 * screen when no track text exists.
	 */
	int activityIndex = -1;

	/**
	 * Pending ringtone request carried across permission dialogs and the write-settings screen:
	 * the code is 1 for ringtone, 2 for notification, 3 for alarm, and -1 in both fields means
	 * nothing is pending. Each outcome path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both are replaced by applyToolbarTheme: accentColor tints active controls and text, iconTint
	 * tints the idle shuffle and repeat indicators.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	/**
	 * serviceBindRequested is set at the bindService call, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound; onStop clears both when it unbinds.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	/**
	 * Gate both the context-menu entries and their handlers, so a disabled action is neither
	 * offered nor run.
	 */
	private boolean ringtoneMenuEnabled = true,
	                notificationMenuEnabled = true,
	                alarmMenuEnabled = true,
	                shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Next visibility for the blinking time label; the blinker flips it on each tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created when the activity is constructed, which happens on the main thread, so runnables
	 * posted here run on the UI thread; metadata results are moved through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index taken from the starting intent's AutoPlayTrack extra; it is played once when the
	 * service and playlist are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts the bound audio service, reconciles playlists with it, runs any pending auto-play and
	 * restores the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder binder ) {
			// The binder hands out the service through a reference whose get can return null,
			// which is why the following steps test audioService again.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			// Redraws controls from the service state first, so the screen matches playback even
			// if no playlist exists yet.
			refreshPlaybackUi();

			// Resumes the time blink when the service is paused on this same playlist, as it would
			// be after the activity was recreated.
			if ( audioService != null &&
			     isServicePlayingPlaylist() &&
			     audioService.getState() == AudioService.PlaybackState.Paused ) {

				startTimeBlink(); }

			if ( playlist != null &&
			     audioService != null ) {

				// A non-empty service list that is the same playlist replaces the activity's copy
				// so both share one object; a null or empty service list is given ours instead.
				// When the service holds a different non-empty playlist, neither side changes, so
				// its playback is left alone.
				Playlist serviceList = audioService.getPlaylist();
				if ( serviceList != null &&
				     serviceList.size() != 0 ) {

					if ( playlist.isSamePlaylist( serviceList ) ) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( serviceList ); }}}
				else {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false ); }

				// Auto-play runs only here, after the playlists are reconciled, so the index
				// refers to the list the service now holds; an explicit track wins over playing
				// the first one.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false; }
				else if ( autoPlayFirst ) {
					playTrack( 0 );
					autoPlayFirst = false; }}

			updateShuffleIcon( loadShuffleMode() );
			updateRepeatIcon( loadRepeatMode() ); }

		@Override
		public final void onServiceDisconnected( ComponentName componentName ) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false; }};

	/**
	 * On connect, merges the shared audio_cache.dat into the cache service and then opens this
	 * screen's own cache file; disconnect clears the bound flag and the holder.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder binder ) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();

			cacheServiceBound = true;

			audioCacheService.mergeCache( "audio_cache.dat" );

			audioCacheService.openCache( "Audio479901_cache.dat" ); }

		@Override
		public final void onServiceDisconnected( ComponentName componentName ) {
			cacheServiceBound = false;

			cacheConnectionHolder = null; }};

	// Makes the current time blink while playback is paused.
	private BlinkController blinker = new BlinkController( new Runnable() {

		@Override
		public final void run() {
			// Each tick shows the label if titleVisible is true and hides it otherwise, then flips
			// the flag; starting from false, the ticks go hidden, shown, hidden and so on.
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility( titleVisible ?
				                               View.VISIBLE : View.INVISIBLE );

				titleVisible = !titleVisible; }}} );

	/**
	 * Reads the service position once a second while playing and reposts itself through the seek
	 * bar, so the loop ends by itself when playback stops, the service is gone or the bar is
	 * dropped in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the label shows 0:00
					// instead of a formatted time.
					if ( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position )); }
					else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" ); }

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L ); }}}}};

	/**
	 * Builds the share text for one track: the title followed by whichever of artist, album and
	 * year exist, in parentheses and comma-separated, plus the URI for remote tracks. For example,
	 * title Track 1, artist Reader, no album, year 2001 gives Track 1 (Reader, 2001). Without a
	 * title only the URI is used. The result is always wrapped in the listening_to resource
	 * string.
	 */
	private String buildTrackText(AudioItem track) {
		String listeningTo = "";

		if (track != null) {
			final String title = track.title;
			if (title != null && title.length() > 0) {
				listeningTo = title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}

				if (track.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Runs a ringtone request of type 1, 2 or 3 once storage write permission is held. The type
	 * and track are stored first, because the rationale dialog and onRequestPermissionsResult both
	 * read them later. With permission already granted it sets the ringtone right away.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the app's own confirm dialog comes first
			// and only its OK button issues the real permission request; the request code is the
			// type, so the result maps back to it.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				/* Reminder to users that the WRITE_EXTERNAL_STORAGE permission is necessary. */
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The user agreed, so ask for the permission.
								ActivityCompat.requestPermissions(Audio479901.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE,
										},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Permission denied at user's request.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Permission denied implicitly by canceling the dialog.
						permissionRequestCode = -1;
						permissionTrackIndex = -1;

					}
				};
				showConfirmDialog( getString( R.string.file_save_permission_request ), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
						},
						type);
			}
		} else {
			// Already granted: each type maps to its RingtoneManager constant; other values do
			// nothing, and the pending fields are cleared in every case.
			switch(type) {
				default:
					break;
				case 1:
					setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from its JSON file, passing maxAge in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.action.LOAD", null, this, Audio479901_PlaylistManager.class);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479901_playlist.json");
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Receives fetched metadata and opens the info dialog. The task and pending item are cleared
	 * at once so a later save does not restart the fetch. The dialog work is posted to the
	 * main-thread handler so it can touch views whatever thread the callback arrives on.
	 */
	void showTrackInfoDialog ( final AudioItem item,
	                                   final TrackMetadata metadata ) {

		metadataTask = null;
		pendingTrackInfoItem = null;

		final Handler handler = this.handler;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GET_TRACK_INFO );

					// Stream metadata other than the empty sentinel builds a multi-line text of
					// status, current and unique listeners, peak, maximum and bitrate. A non-empty
					// song title is added under the item title after a blank line, so Radio and
					// Song give Radio, an empty line, then Song.
					if ( metadata != null && metadata != TrackMetadata.empty() ) {
						String lineSeparator = System.getProperty( "line.separator" );

						String trackInfo = "";

						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

						trackInfo += getString( metadata.status != 0 ?
						                        R.string.metadata_status_online : R.string.metadata_status_offline );
						trackInfo += lineSeparator;

						trackInfo += getString( R.string.metadata_current_listeners,
						                        metadata.currentListeners, metadata.uniqueListeners );
						trackInfo += lineSeparator;

						trackInfo += getString( R.string.metadata_peak_listeners, metadata.peakListeners );
						trackInfo += lineSeparator;

						trackInfo += getString( R.string.metadata_max_listeners, metadata.maxListeners );
						trackInfo += lineSeparator;

						trackInfo += getString( R.string.metadata_bitrate, metadata.bitrate );

						trackInfoShoutcast = trackInfo; }
					else {
						trackInfoTitle = item.title;

						trackInfoShoutcast = ""; }

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// rows; only title, stream text and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					// Remembers this URI so a second request for the same live stream is answered
					// without a new fetch.
					lastBadHtml = item.uri; }}); }}

	/**
	 * Sequential mode restores the plain shuffle drawable with the idle tint; shuffle mode only
	 * re-tints the current drawable with the accent colour.
	 */
	private void updateShuffleIcon ( Playlist.ShuffleMode mode ) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById( R.id.indicator_shuffle );

		if ( shuffleIndicatorView != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
				default:
					shuffleIndicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));

					shuffleIndicatorView.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN );
					break;

				case SHUFFLE:
					shuffleIndicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break; }}}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, redraws rows,
	 * updates the icon, stores the mode and shows the message if any. The activity list is
	 * shuffled whenever shuffle is chosen; the service list is shuffled only when there is no
	 * activity list or its order differs from it.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode mode, String message ) {
		Playlist.ShuffleMode currentMode;
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			currentMode = playlist.shuffleMode;

			if ( currentMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle(); }}

		Playlist currentServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if ( currentServicePlaylist != null ) {
			currentServicePlaylist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE &&
			     (playlist != null ?
			            !currentServicePlaylist.hasSameOrder(playlist) : true )) {

				currentServicePlaylist.shuffle(); }}

		// recyclerView is set in onCreate, so this must not run before onCreate.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				// commit writes synchronously, so loadShuffleMode sees the new mode as soon as
				// this returns.
				editor.putString( "PLAYLIST_MODE", mode.name() );

				editor.commit(); }}

		if ( message != null &&
		     message.length() > 0 ) {

			showToast( message ); }}

	/**
	 * OFF and unknown modes show the plain repeat drawable with the idle tint; ONE_TRACK switches
	 * to the repeat-one drawable and ALL_TRACKS keeps the plain one, both tinted with the accent
	 * colour.
	 */
	private void updateRepeatIcon ( Playlist.RepeatMode mode ) {
		ImageView repeatIndicatorView = (ImageView) findViewById( R.id.indicator_repeat );

		if ( repeatIndicatorView != null ) {
			switch ( mode ) {
				case OFF:
					repeatIndicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

					repeatIndicatorView.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));

					repeatIndicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				case ALL_TRACKS:

					repeatIndicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

					repeatIndicatorView.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ));
					repeatIndicatorView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatIndicatorView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));

					repeatIndicatorView.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN );
					break; }}}

	/**
	 * Applies a repeat mode to the service and the playlist, updates the icon, stores the mode and
	 * shows the message when there is one.
	 */
	private void setRepeatMode ( Playlist.RepeatMode mode, String message ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode ); }

		if ( playlist != null ) {
			playlist.repeatMode = mode; }

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );

				editor.commit(); }}

		if ( message != null &&
		     message.length() > 0 ) {

			showToast( message ); }}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or outside touch goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new android.app.AlertDialog.Builder( this )
		        .setMessage( message )
		        .setPositiveButton( android.R.string.ok, listener )
		        .setNegativeButton( android.R.string.cancel, listener )
		        .setOnCancelListener( cancelListener )
		        .create()
		        .show(); }

	/**
	 * Shows exactly one of play and pause: pause only while playing and the service is on this
	 * playlist, so a service playing another list leaves play visible here.
	 */
	private void updatePlayPauseButtons( final boolean isPlaying ) {

		boolean replaceFlag = isPlaying &&
		                      isServicePlayingPlaylist();

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play); }

		if ( playButton != null ) {
			if ( replaceFlag ) {
				playButton.setVisibility(View.GONE); }
			else {
				playButton.setVisibility(View.VISIBLE); }}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause); }

		if ( pauseButton != null ) {
			if ( replaceFlag ) {
				pauseButton.setVisibility(View.VISIBLE); }
			else {
				pauseButton.setVisibility(View.GONE); }}}

	/**
	 * False without a cache service or with a null or empty name; otherwise checks for the file at
	 * the path the cache service gives for that name.
	 */
	private boolean cacheFileExists( String fileName ) {
		return audioCacheService != null &&
		       fileName != null &&
		       fileName.length() > 0 &&
		       new File( audioCacheService.getCachePath( fileName )).exists(); }

	/**
	 * True for a non-null URI that differs from the last one whose info dialog was shown.
	 */
	private boolean isNewBadHtml( String html ) {

		return html != null &&
		       !html.equals( lastBadHtml ); }

	/**
	 * First step of a ringtone request when settings cannot be written: OK opens the system
	 * write-settings screen for this package, and onActivityResult continues to the storage
	 * permission with the stored type and track. Cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:

							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break; }}};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog) {
					// Permission denied implicitly by canceling the dialog.
					permissionRequestCode = -1;
					permissionTrackIndex = -1; }};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener); }

	// Hands the newly loaded playlist to the audio service, keeping the track it is on.
	private void syncServicePlaylist( Playlist loadedPlaylist ) {
		// Nothing is handed over without a service or a loaded list; with a service but no service
		// list, the loaded list is given without index repair.
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if ( currentServicePlaylist != null ) {
				Playlist.prepare();

				// When the service list differs from the activity's but is the same playlist as
				// the loaded one, the current index is carried over. It keeps the service list's
				// index if its item is still the service's current item, otherwise finds that item
				// in the loaded list by item, then by URI; for example, a current track that moved
				// from index 4 to 6 gives setCurrentIndex(6). A different playlist returns early
				// and is left untouched.
				if ( !currentServicePlaylist.isEqualTo( playlist ) ) {
					if ( !currentServicePlaylist.isSamePlaylist( loadedPlaylist ) ) {
						return; }

					int currentIndex = currentServicePlaylist.getCurrentIndex();
					if ( currentIndex == -1 ||
					     !AudioItem.isSameItem( currentServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {

						AudioItem currentServiceItem = audioService.getCurrentItem();
						if ( currentServiceItem != null ) {
							currentIndex = loadedPlaylist.indexOf( currentServiceItem );

							if ( currentIndex == -1 ) {
								currentIndex = loadedPlaylist.indexOf( currentServiceItem.uri ); }}
						else {
							currentIndex = -1; }}

					if ( loadedPlaylist.isValidIndex( currentIndex ) ) {
						loadedPlaylist.setCurrentIndex( currentIndex ); }}

				// Copies the service's playback state onto the loaded list so the rows show the
				// right state after the swap.
				loadedPlaylist.playbackState = audioService.getState(); }

			audioService.setPlaylist( loadedPlaylist );
			audioService.startIndex = 0; }}

	/**
	 * Reuses one Toast, so quick repeated messages replace its text instead of queueing separate
	 * toasts.
	 */
	private void showToast ( String message ) {

		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

			if ( toast != null ) {
				toast.setText( message );

				toast.show(); }}}

	/**
	 * Works out the accent and icon tints and applies them to all player controls. A colour of -1
	 * means none was given: the primary colour of the toolbar_theme attribute is used if that
	 * attribute exists, and the accent stays unchanged otherwise. The icon tint comes from that
	 * theme's secondary colour, with the accent as fallback.
	 */
	private void applyToolbarTheme(int themePrimaryColor ) {

		int resId;

		if ( themePrimaryColor == -1 ) {
			resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if ( resId != 0 ) {
				themePrimaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.obtainTheme( this, resId ));

				accentColor = themePrimaryColor; }} else {

					accentColor = themePrimaryColor; }

		iconTint = accentColor;

		resId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );

		if ( resId != 0 ) {
			iconTint = ThemeUtils.getSecondaryColor( ThemeUtils.obtainTheme( this, resId ), accentColor ); }

		ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if ( playButtonImage != null ) {
			playButtonImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN ); }

		ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if ( pauseButtonImage != null ) {
			pauseButtonImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN ); }

		TextView trackTextPlaying = (TextView) findViewById(R.id.track_title);
		if ( trackTextPlaying != null ) {
			trackTextPlaying.setTextColor( accentColor ); }

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor( accentColor ); }

		ImageView previousButtonImage = (ImageView) findViewById(R.id.prev);
		if ( previousButtonImage != null ) {
			previousButtonImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN ); }

		ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
		if ( nextButtonImage != null ) {
			nextButtonImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN ); }

		ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleIndicatorImage != null ) {
			shuffleIndicatorImage.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN ); }

		ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIndicatorImage != null ) {
			repeatIndicatorImage.setColorFilter( iconTint, PorterDuff.Mode.SRC_IN ); }

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if ( totalTimeText != null ) {
			totalTimeText.setTextColor( accentColor ); }}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream, then hands item, folder and type to SetRingtoneService. Each failed
	 * check shows its own toast instead.
	 */
	private void setRingtone ( int trackIndex, int ringtoneType ) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem ringtoneTrack =
						playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (ringtoneTrack != null) {
					if (ringtoneTrack.type.isLiveStream()) {

						String resultText =
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();

					} else {

						// A ringtone needs a phone radio; notification and alarm sounds are still
						// allowed on devices without one.
						if (!hasPhoneService() &&
						    ringtoneType == RingtoneManager.TYPE_RINGTONE) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;
						}
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", ringtoneTrack);
						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(ringtoneIntent);

					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {

				String resultText =
						getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, resultText, Toast.LENGTH_LONG).show(); }}

	private void setTotalTime( String text ) {

		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total ); }

		if ( totalTimeView != null ) {
			totalTimeView.setText( text ); }}

	/**
	 * Selects a track on the playlist and asks the service to play it. The service is given this
	 * playlist first, so the index in the play intent refers to it. Binding happens here if
	 * onStart's bind has not completed.
	 */
	private void playTrack(int index) {

		if ( playlist != null ) {

			playlist.setCurrentIndex( index ); }

		// The item is taken through the adapter, so a null adapter or an index it cannot serve
		// means nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem selectedItem = adapter != null ?
		                         adapter.getItem( index ) :
		                         null;

		if ( selectedItem != null &&
		     audioService != null ) {

			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );

			Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

			playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index );

			startService( playIntent );

			// Dropping the cached title view makes refreshPlaybackUi's title check pass, so the
			// new now-playing text replaces the old title.
			trackTitleView = null;

			if ( !serviceBound ) {
				serviceBindRequested = true;
				bindService( playIntent, audioServiceConnection, BIND_AUTO_CREATE ); }
			else {
				refreshPlaybackUi(); }}}

	private void setCurrentTime( String text ) {

		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current ); }

		if ( currentTimeView != null ) {
			currentTimeView.setText( text ); }}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName( ) {

		return "Audio".toLowerCase() + "_event"; }

	/**
	 * Maps the three RingtoneManager types to their display strings and throws
	 * IllegalArgumentException for any other value, so callers pass only those three.
	 */
	private String getRingtoneTypeName ( int ringtoneType ) {

		int titleResId;
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_RINGTONE:
				titleResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				titleResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType ); }

		return getString( titleResId ); }

	/**
	 * statusText is stored before the view lookup, so the title survives recreation even if the
	 * view was missing.
	 */
	private void setTrackTitle( String text ) {

		statusText = text;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title ); }

		if ( trackTitleView != null ) {
			trackTitleView.setText( text ); }}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A playlist with
	 * the fixed id, stored modes and owner class is set as the manager's current playlist, and the
	 * intent names the arrays to expand into it and asks for a save afterwards. The answer arrives
	 * as PLAYLIST_EXPANDED, which stops the refresh animation started here.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479901_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

		builder.id = "Audio479901/playlist_908941_613807_479901";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio479901_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479901_track_files);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479901_track_titles);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479901_track_descriptions);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479901_track_types);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479901_playlist.json");
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter for the current playlist, restores the scroll position saved
	 * by savePlaybackState, then runs any pending auto-play. Auto-play starts only when the
	 * service is stopped or paused on another playlist, so playback already running here is not
	 * restarted. Without a service, auto-play waits for onServiceConnected.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return; }

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio479901) );

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist ); }}

		SharedPreferences appPreferences = getPreferences( MODE_PRIVATE );
		if ( appPreferences != null ) {
			int listIndex = appPreferences.getInt( "listIndex", 0 );

			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex ); }}

		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean audioServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() ||
				     (audioService.isPaused() &&
				      !audioServicePlayingPlaylist) ) {

					playTrack( autoPlayTrack ); }

				autoPlayTrack = -1; }

			else {
				// Nothing pending to play; returning leaves autoPlayFirst as it is, which is
				// already false.
				if ( !autoPlayFirst ) {
					return; }

				boolean audioServicePlayingPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() ||
				     (audioService.isPaused() &&
				      !audioServicePlayingPlaylist) ) {

					playTrack( 0 ); }}

			autoPlayFirst = false; }}

	/**
	 * Shuffle and repeat modes live in this named file. getPreferences is per activity and
	 * holds scroll and playback state.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences( "app.priletor.murottalJuz29MP3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode name, defaulting to OFF; valueOf throws
	 * IllegalArgumentException if the stored name matches no mode. The playlist, service and OFF
	 * fallbacks apply only when no preferences are returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		mode = null;

		if ( prefs != null ) {
			String modeName = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode; }
			else if ( audioService != null ) {
				mode = audioService.getRepeatMode(); }
			else {
				mode = Playlist.RepeatMode.OFF; }

		}

		return mode; }

	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL, with the same valueOf rule and
	 * the same fallback chain as loadRepeatMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		String modeName;
		Playlist.ShuffleMode mode;
		mode = null;

		if ( prefs != null ) {
			modeName = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );

			mode = Playlist.ShuffleMode.valueOf(modeName); }

		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode; }
			else if ( audioService != null ) {
				mode = audioService.getShuffleMode(); }
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL; }}

		return mode; }

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state and current index; refreshAdapter scrolls back to that row.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index != RecyclerView.NO_POSITION ? index : 0;

			SharedPreferences savedData = getPreferences( MODE_PRIVATE );
			if ( savedData != null ) {
				SharedPreferences.Editor dataEditor = savedData.edit();
				if ( dataEditor != null ) {
					dataEditor.putInt( "listIndex", index );

					if ( playlist != null ) {
						dataEditor.putString( "playerState", playlist.playbackState.name() );
						dataEditor.putInt( "currentTrack", playlist.getCurrentIndex() ); }

					dataEditor.commit(); }}}}

	/**
	 * True only when the service exists and holds the same playlist as this activity; most UI
	 * updates and every service broadcast are gated on it.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
		       playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
	 * true; from then on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite( this ); }

		return result; }

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService() {

		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

	/**
	 * Expands the refresh item's action view as a progress sign; if the options menu does not
	 * exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {

			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );

			startProgressWhenReady = false; }

		else {
			startProgressWhenReady = true; }}

	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar ); }

		if ( seekBar != null ) {
			seekBar.setProgress( 0 ); }

		setCurrentTime( "0:00" ); }

	/**
	 * Collapses the refresh action view and drops any deferred start, so a later menu creation
	 * does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {

			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem ); }

		startProgressWhenReady = false; }

	/**
	 * Re-reads the seek bar, then draws one of two states. When the service plays this playlist,
	 * the bar is enabled and, once the service is prepared, gets duration, position, times and the
	 * progress loop, plus a listener that seeks on user drags. Otherwise the bar is disabled and
	 * every control is reset to the no-track look.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null ) {

			if ( audioService != null &&
			     isServicePlayingPlaylist() ) {

				seekBar.setEnabled(true);
				if ( audioService.isPrepared() ) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no cached view, no text yet, or the
					// no-track placeholder, so blank or error titles set by broadcasts are kept.
					if ( trackTitleView == null || statusText == null ||
					     statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int position = audioService.getPosition();

					String currentTime;

					if ( position != -1 ) {
						seekBar.setProgress( position );
						currentTime = TimeFormatter.format( position ); }
					else {
						seekBar.setProgress( 0 );
						currentTime = "0:00"; }

					setCurrentTime( currentTime );

					int totalTime = audioService.getDuration();

					setTotalTime( totalTime != -1 ? TimeFormatter.format( totalTime ) : "0:00" );

					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L ); }} else {
					seekBar.setProgress( 0 ); }

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged( SeekBar seekBar,
						                                     int progress, boolean fromUser ) {
							// Only user drags seek, and only while the service plays this
							// playlist; the time label still follows the drag either way.
							if ( fromUser &&
							     audioService != null ) {

								if ( isServicePlayingPlaylist() ) {
									audioService.seekTo( progress ); }

								setCurrentTime( TimeFormatter.format( progress )); }}
						@Override
						public final void onStartTrackingTouch( SeekBar seekBar ) {}
						@Override
						public final void onStopTrackingTouch( SeekBar seekBar ) {}} );

				updatePlayPauseButtons( audioService.isPlaying() );
				return; }

			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );

			updatePlayPauseButtons( false );
			setCurrentTime( "0:00" );
			setTotalTime( "0:00" );
			setTrackTitle( getString( R.string.no_track ));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged(); }}}

	/**
	 * Sets the activity's playlist as the manager's current one, then asks the manager to write it
	 * to the JSON file; the result arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.action.SAVE", null, this, Audio479901_PlaylistManager.class);
		saveIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479901_playlist.json");

		Audio479901_PlaylistManager.setCurrentPlaylist( playlist );

		startService( saveIntent ); }

	private void startTimeBlink() {
		if ( blinker != null ) {
			blinker.start(); }}

	/**
	 * Leaves the label visible after stopping, since the blink could have stopped on a hidden
	 * tick.
	 */
	private void stopTimeBlink() {
		if ( blinker != null &&
		     currentTimeView != null ) {

			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE); }}

	/**
	 * Negative positions, which the adapter may report for rows without a position, are ignored.
	 */
	@Override
	public void onTrackSelected ( int position ) {
		if ( position < 0 )
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu with the position as every item's id; entries appear only for a
	 * valid index, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ( playlist != null &&
		     playlist.isValidIndex( position ) ) {

			AudioItem item = playlist.getItem( position );

			if ( item != null ) {
				menu.setHeaderTitle( item.title );

				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneMenuEnabled && hasPhoneService() ) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if ( notificationMenuEnabled ) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			}

			if ( alarmMenuEnabled ) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareMenuEnabled ) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio479901_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the theme check passes for material.
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen continues a pending ringtone request to the
	 * storage-permission step only if writing is now allowed; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_WRITE_SETTINGS) {
			if ( canWriteSettings() ) {
				if ( permissionRequestCode != -1 &&
				     permissionTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex); }}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1; }}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands this playlist to the service and starts the
	 * current index, falling back to 0 without a playlist. Previous and next go to the service
	 * when it plays this playlist; otherwise they only move the playlist's cursor and redraw the
	 * rows.
	 */
	@Override
	public void onClick( View view ) {

		if ( view != null ) {
			int id = view.getId();

			if ( id == R.id.play ) {

				if ( audioService != null ) {

					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;

					Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
					        : 0 );
					playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0 );

					startService( playIntent );

					getEventName();

					getActivityTitleForAnalytics(); }
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {

					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent ); }}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {

					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent ); }}
			else if ( id == R.id.prev ) {
				if ( isServicePlayingPlaylist() ) {

					Intent previousIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( previousIntent ); }
				else {
					if ( playlist != null ) {

						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged(); }}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }}}
			else if ( id == R.id.next ) {
				if ( isServicePlayingPlaylist() ) {

					Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( nextIntent ); }

				else {

					if ( playlist != null ) {

						playlist.next( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged(); }}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }}}

			else if ( id == R.id.indicator_shuffle ) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {

					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) ); }

				else {
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) ); }}

			else if ( id == R.id.indicator_repeat ) {
				// Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
				Playlist.RepeatMode mode = loadRepeatMode();

				switch (mode) {
					case OFF:

						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song));

						break;

					case ONE_TRACK:

						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs));

						break;

					case ALL_TRACKS:

						setRepeatMode( Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off));

						break;

					default:
						break; }}}}

	/**
	 * Runs a context-menu action; the item id is the track index and -1 passes the item to the
	 * superclass. Track info is handled apart from the switch, and any group not listed falls
	 * through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {

		int trackIndex = item.getItemId();

		if ( trackIndex != -1 ) {
			int group = item.getGroupId();

			if ( group != CONTEXT_GROUP_TRACK_INFO ) {
				switch ( group ) {
					// Ringtone actions first need write-settings access, then storage permission;
					// each branch returns true even if a dialog is still pending.
					case CONTEXT_GROUP_RINGTONE:
						if ( ringtoneMenuEnabled ) {
							if ( canWriteSettings() ) {
								requestStoragePermission(1, trackIndex);
							}
							else {
								requestWriteSettingsPermission(1, trackIndex);
							}
							return true;
						}
						break;
					case CONTEXT_GROUP_NOTIFICATION:
						if ( notificationMenuEnabled ) {
							if ( canWriteSettings() ) {
								requestStoragePermission(2, trackIndex);
							}
							else {
								requestWriteSettingsPermission(2, trackIndex);
							}
							return true;
						}
						break;
					case CONTEXT_GROUP_ALARM:
						if ( alarmMenuEnabled ) {
							if ( canWriteSettings() ) {
								requestStoragePermission(3, trackIndex);
							}
							else {
								requestWriteSettingsPermission(3, trackIndex);
							}
							return true;
						}
						break;
					case CONTEXT_GROUP_SHARE:
						if (shareMenuEnabled) {
							Intent shareIntent = null;

							if ( playlist != null ) {
								AudioItem shareItem = playlist.getItem(trackIndex);
								if (shareItem != null) {
									String listeningTo = buildTrackText(shareItem);

									if (listeningTo.length() == 0)
										listeningTo = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, activityIndex));

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);

								return true;
							}
						}
						break;
					// Downloads a track and plays it when done. The play intent is wrapped in a
					// PendingIntent under a fresh request code, so PendingIntents from separate
					// downloads are not merged. A second PendingIntent lets the player reload this
					// playlist from its JSON file. The cache service is called directly when
					// bound, else started with a DOWNLOAD intent.
					case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
						if ( playlist != null ) {
							AudioItem track = playlist.getItem( trackIndex );
							if ( track != null &&
							     track.isDownloadable() &&
							     !track.type.isLiveStream() ) {

								int requestCode = IdGenerator.nextId();

								Playlist cachePlaylist = playlist;
								String trackTitle = track.title;

								Intent playIntent = new Intent( "app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class );
								playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex );
								playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);

								if ( cachePlaylist != null ) {
									playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", cachePlaylist.id ); }

								playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio479901_PlaylistManager.getActionPrefix());

								if ( trackTitle != null && !trackTitle.isEmpty() ) {
									playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.TITLE", trackTitle ); }

								Intent loadIntent = Audio479901_PlaylistManager.createLoadIntent(this, "Audio479901_playlist.json");

								playIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT",
								                     PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

								PendingIntent audioServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

								// A null PendingIntent stops the action with an error toast
								// instead of starting a download that could never play.
								if ( audioServiceIntent == null ) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

									return true; }

								if ( audioCacheService != null ) {
									audioCacheService.download( track.uri, false, true, audioServiceIntent ); }
								else {
									Intent cacheIntent = new Intent( "app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri );
									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true );
									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", audioServiceIntent );

									startService( cacheIntent ); }

								getEventName();
								getActivityTitleForAnalytics(); }}
						break; }
					case CONTEXT_GROUP_DOWNLOAD: {
						if ( playlist != null ) {
							AudioItem track = playlist.getItem( trackIndex );
							if ( track != null &&
							     track.isDownloadable() &&
							     !track.type.isLiveStream() ) {

								if ( audioCacheService != null ) {
									audioCacheService.download( track.uri ); }
								else {
									Intent cacheIntent = new Intent( "app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );

									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri );
									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false );

									startService( cacheIntent ); }}}
						break; }
					case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
						if ( playlist != null && audioCacheService != null ) {
							AudioItem track = playlist.getItem( trackIndex );
							if ( track != null ) {
								audioCacheService.cancelDownload( track.uri ); }}
						break; }
					case CONTEXT_GROUP_PLAY:
					case CONTEXT_GROUP_RESUME:
						playTrack( trackIndex );

						getEventName();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only on the track the service is currently playing from
					// this playlist; any other row leaves playback alone.
					case CONTEXT_GROUP_PAUSE:
						if ( audioService != null &&
						     playlist != null &&
						     playlist.isSamePlaylist( audioService.getPlaylist() ) &&
						     playlist.isCurrentIndex( trackIndex ) ) {

							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( pauseIntent ); }
						break;
					case CONTEXT_GROUP_STOP:
						if ( audioService != null &&
						     playlist != null &&
						     playlist.isSamePlaylist( audioService.getPlaylist() ) &&
						     playlist.isCurrentIndex( trackIndex ) ) {

							audioService.startIndex = 0;
							audioService.setAutoPlay( false );

							Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( stopIntent ); }
						break;
					// Restarting the current service track seeks to 0 and resets its stored cache
					// progress; for any other track only the stored progress is reset, which needs
					// the cache service. Rows are redrawn only if something was reset.
					case CONTEXT_GROUP_RESTART:
						if ( audioService != null &&
						     playlist != null ) {

							boolean positionReset = false;

							if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
							     playlist.isCurrentIndex( trackIndex ) ) {

								audioService.startIndex = 0;
								audioService.setAutoPlay( false );
								audioService.seekTo( 0 );

								if ( audioCacheService != null ) {
									audioCacheService.setProgress( playlist.getItemUri( trackIndex ), 0 ); }

								positionReset = true; }
							else if ( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getItemUri( trackIndex ), 0 );

								positionReset = true; }

							if ( positionReset ) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null ) {
									adapter.notifyDataSetChanged(); }}}
						break;
					case CONTEXT_GROUP_DELETE: {
						if ( playlist != null ) {
							AudioItem track = playlist.getItem( trackIndex );
							if ( track != null ) {
								if ( audioCacheService != null ) {
									audioCacheService.delete( track.uri ); }
								else {
									Intent cacheIntent = new Intent( "app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri );

									startService( cacheIntent ); }}}
						break; }
					default:
						return super.onContextItemSelected( item ); }}

			else if ( playlist != null ) {
				AudioItem track = playlist.getItem( trackIndex );
				if ( track != null ) {
					track.type.isLiveStream();

					pendingTrackInfoItem = track;

					showDialog( DIALOG_GET_TRACK_INFO ); }}

			return true; }

		return super.onContextItemSelected( item );
	}

	/**
	 * Sets up controls and the list, restores saved state, then obtains the playlist in one of
	 * three ways: ask the manager to load it, build it straight from resource arrays, or reuse the
	 * manager's list while it is still loading. Then it sets the volume stream, loads the ad,
	 * records the display rotation and applies the default toolbar tint.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio479901_activity_title );

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if ( controlsStub != null ) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, and the stub is hidden when nothing was
			// inflated.
			controlsStub.setInflatedId(View.NO_ID);

			View layout = controlsStub.inflate();
			if ( layout == null ) {
				controlsStub.setVisibility(View.GONE); }}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if ( previousButton != null ) {
			previousButton.setOnClickListener(this); }

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if ( nextButton != null ) {
			nextButton.setOnClickListener(this); }

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this); }

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener(this); }

		// The layout must contain this RecyclerView; later code calls it without null checks.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager(layoutManager);

		if ( activityIndex == -1 ) {
			activityIndex = ActivityIndexResolver.resolve( this ); }

		boolean showTrackInfo = false;

		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( KEY_LAST_BAD_HTML );

			// A saved pending item means a fetch was interrupted; showTrackInfo then picks a zero
			// maximum age for the playlist load.
			pendingTrackInfoItem = savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
			showTrackInfo = pendingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

			statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
			if ( statusText != null ) {
				setTrackTitle( statusText ); }

			startProgressWhenReady = savedInstanceState.getBoolean( KEY_START_PROGRESS_WHEN_ACTIVITY_READY );

			needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_IS_EXPANDABLE ); }

		Intent startingIntent = getIntent();
		// Auto-play comes from the intent only on a fresh start, so recreating the activity does
		// not start the same track again.
		if ( startingIntent != null && savedInstanceState == null ) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if ( !Audio479901_PlaylistManager.isLoading( this )) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio479901_track_types, R.array.Audio479901_track_files);

			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Uses a maximum age of 0 while a track-info dialog is showing or pending, and one
				// day (86,400,000 ms) otherwise.
				long maxCacheAge = showingTrackInfo || showTrackInfo ? 0L : 86400000L;

				loadPlaylist(maxCacheAge); }

			else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes, so the list shows at once without a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.id = "Audio479901/playlist_908941_613807_479901";

				builder = builder.fromResources(this, R.array.Audio479901_track_files, R.array.Audio479901_track_titles, R.array.Audio479901_track_descriptions, R.array.Audio479901_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();

				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshAdapter(); }}

		else {
			// needRefreshAction is recomputed only on a fresh start; after recreation the saved
			// flags are kept.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio479901_track_types, R.array.Audio479901_track_files );

				needRefreshAction = playlistExpandable; }

			// The list the manager holds is shown until its running request reports.
			playlist = Audio479901_PlaylistManager.getCurrentPlaylist();
			refreshAdapter();
			if ( Audio479901_PlaylistManager.isExpanding(this))
				startRefreshAnimation(); }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation(); }

		applyToolbarTheme(-1); }

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. Cancelling the progress dialog cancels the running
	 * fetch and removes the dialog, so it is rebuilt fresh for the next request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch ( id ) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);

				return new android.app.AlertDialog.Builder( this )
				        .setCancelable( true )
				        .setView( trackInfoView )
				        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialogInterface, int which ) {
							showingTrackInfo = false; }})

				        .setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialogInterface ) {
							showingTrackInfo = false; }})
				        .create(); }

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage( getString( R.string.getting_track_info ));

				dialog.setIndeterminate( true );

				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialogInterface ) {
							if ( metadataTask != null ) {
								metadataTask.cancel( true );
								metadataTask = null;

								pendingTrackInfoItem = null;

								removeDialog( DIALOG_GET_TRACK_INFO ); }}});

				return dialog; }}

		return super.onCreateDialog(id); }

	/**
	 * Share is forced into the toolbar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a deferred refresh animation starts now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareActionEnabled ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp); }}}
		else {
			menu.removeItem(R.id.share); }

		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );

			if ( startProgressWhenReady ) {
				startRefreshAnimation(); }}

		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh ); }

		return super.onCreateOptionsMenu( inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout) );
	}

	/**
	 * Cancels any fetch and clears the pending item and service reference, so callbacks arriving
	 * after destruction find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		if ( metadataTask != null ) {
			metadataTask.cancel( true );
			metadataTask = null; }

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items marked unhandled, including both shuffle items, are also
	 * passed to the superclass, and its answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {

		boolean handled;

		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			// Saves the scroll position before expanding, so refreshAdapter can restore it when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:

				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true; }
				else {
					handled = false; }
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true; }
				else {
					handled = false; }
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true; }
				else {
					handled = false; }
				break;

			// Share text comes from the service's now-playing text, plus the URI for remote
			// tracks, when the service is prepared; otherwise from the playlist's current item.
			// The activity's name is the last fallback.
			case R.id.share:
				String listeningTo = "";

				if ( audioService != null &&
				     audioService.isPrepared() ) {

					String title = audioService.getNowPlayingText();
					if ( title != null &&
					     title.length() > 0 &&
					     !title.equals(getString(R.string.no_track)) ) {

						listeningTo = getString(R.string.listening_to, title);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += track.uri;
					}
				}
				else if (playlist != null &&
				         playlist.getCurrentIndex() != -1) {

					listeningTo = buildTrackText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, activityIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.stop:

				if ( audioService != null ) {
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
					startService( stopIntent ); }

				handled = true;
				break;
			default:
				handled = false;
				break; }

		if ( !handled ) {

			if ( super.onOptionsItemSelected( menuItem ) ) {

				return true; }

			return false; }

		return true; }

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground, and
	 * clears the flag set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each section and hides its heading, divider and text together
	 * when the value is empty, so no empty section shows. For the progress dialog, it starts the
	 * metadata fetch that fits the item type.
	 */
	@Override
	protected void onPrepareDialog ( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		if ( id == DIALOG_TRACK_INFO ) {
			if ( showingTrackInfo &&
			     trackInfoView != null ) {

				TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleTextView != null ) {
					titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					                       trackInfoTitle : getString(R.string.track_has_no_title)); }

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
				     artistLineView = trackInfoView.findViewById(R.id.artist_line);

				TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );

				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.VISIBLE ); }

					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.VISIBLE ); }

					if ( artistTextView != null ) {
						artistTextView.setText( trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE ); }} else {

					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.GONE ); }

					if ( artistLineView != null ) {
						artistLineView.setVisibility(View.GONE); }

					if ( artistTextView != null ) {
						artistTextView.setVisibility(View.GONE); }}

				View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
				View albumLineView = trackInfoView.findViewById( R.id.album_line );

				TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );

				if ( trackInfoAlbum != null &&
				     trackInfoAlbum.length() > 0 ) {

					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.VISIBLE ); }

					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.VISIBLE ); }

					if ( albumTextView != null ) {
						albumTextView.setText(trackInfoAlbum);

						albumTextView.setVisibility( View.VISIBLE ); }} else {

					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.GONE ); }

					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.GONE ); }

					if ( albumTextView != null ) {
						albumTextView.setVisibility(View.GONE); }}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
				     yearLineView = trackInfoView.findViewById(R.id.year_line);

				TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );

				if ( trackInfoYear != null &&
				     trackInfoYear.length() > 0 ) {

					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility(View.VISIBLE); }

					if ( yearLineView != null ) {
						yearLineView.setVisibility(View.VISIBLE); }

					if ( yearTextView != null ) {
						yearTextView.setText( trackInfoYear );
						yearTextView.setVisibility(View.VISIBLE); }} else {

					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility( View.GONE ); }

					if ( yearLineView != null ) {
						yearLineView.setVisibility( View.GONE ); }

					if ( yearTextView != null ) {
						yearTextView.setVisibility(View.GONE); }}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
				     shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

				if ( trackInfoShoutcast != null &&
				     trackInfoShoutcast.length() > 0 ) {

					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility(View.VISIBLE); }

					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility(View.VISIBLE); }

					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText(trackInfoShoutcast);

						shoutcastTextView.setVisibility(View.VISIBLE); }} else {

					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility( View.GONE ); }

					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility( View.GONE ); }

					if ( shoutcastTextView != null ) {
						shoutcastTextView.setVisibility( View.GONE ); }}

				View descriptionHeadingTextView =
				        trackInfoView.findViewById(R.id.description_heading),
				     descriptionLineView = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionTextView = (TextView)
				        trackInfoView.findViewById( R.id.description_text );

				if ( trackInfoDescription != null &&
				     trackInfoDescription.length() > 0 ) {

					if ( descriptionHeadingTextView != null ) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE); }

					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.VISIBLE ); }

					if ( descriptionTextView != null ) {
						descriptionTextView.setText( trackInfoDescription );

						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog's layout, when the
						// description has a height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY); }}); }}} else {

					if ( descriptionHeadingTextView != null ) {
						descriptionHeadingTextView.setVisibility( View.GONE ); }

					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.GONE ); }

					if ( descriptionTextView != null ) {
						descriptionTextView.setVisibility(View.GONE); }}}}

		else if ( id == DIALOG_GET_TRACK_INFO ) {

			final AudioItem item = pendingTrackInfoItem;
			if ( item != null ) {
				// A live stream is fetched only if it differs from the last one shown; repeats get
				// empty metadata right away, which shows title and description only.
				if ( item.type.isLiveStream() ) {

					if ( isNewBadHtml( item.uri )) {

						pendingTrackInfoItem = item;

						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady( TrackMetadata metadata ) {
								showTrackInfoDialog( item, metadata ); }};

						LiveStreamInfoTask task = new LiveStreamInfoTask( listener );
						metadataTask = task;
						task.execute( item.uri );
						return; }

					showTrackInfoDialog( item, TrackMetadata.empty() );
					return; }

				pendingTrackInfoItem = item;

				TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
					@Override
					public void onTrackInfoReady( TrackMetadata metadata ) {
						showTrackInfoDialog( item, metadata ); }};

				// Assets are opened by path inside the playlist folder: folder audio and URI
				// t1.mp3 give audio/t1.mp3, while a null or empty folder leaves the URI as is. A
				// missing asset logs the error and shows the dialog with empty metadata.
				if ( item.isAsset() ) {

					AssetAsyncTask task = new AssetAsyncTask( listener );
					metadataTask = task;
					try {
						String path = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;

						path = folder != null && !"".equals( folder ) ? folder + "/" + path : path;

						task.execute( getAssets().openFd( path ) );
						return;

					} catch ( IOException e ) {
						e.printStackTrace();

						metadataTask = null;
						pendingTrackInfoItem = null;

						Handler handler = this.handler;
						if ( handler != null ) {
							handler.post( new Runnable() {
								@Override
								public final void run() {
									showTrackInfoDialog( item, TrackMetadata.empty() ); }}); }
						return; }}

				// Items that are neither live streams nor assets are read from their URI by the
				// file task.
				FileAsyncTask task = new FileAsyncTask( listener );
				metadataTask = task;
				task.execute( item.uri );
				return; }

			// With no pending item, removal of the progress dialog is posted so it runs after this
			// prepare call returns.
			Handler handler = this.handler;
			if ( handler != null ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						removeDialog( DIALOG_GET_TRACK_INFO ); }}); }}}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * always reflects the saved modes rather than the playlist's fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int currentShuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
				        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedMenuItem = shuffleSubMenu.findItem(currentShuffleMenuId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int currentRepeatMenuId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						currentRepeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentRepeatMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedMenuItem = repeatSubMenu.findItem(currentRepeatMenuId);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu); }

	/**
	 * Request codes 1 to 3 are the ringtone types passed to requestPermissions; on a grant the
	 * stored track is used, so requestStoragePermission(2, 5) leads to setRingtone(5,
	 * TYPE_NOTIFICATION). The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE ); }
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION ); }
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_ALARM ); }
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break; }

		permissionRequestCode = -1;
		permissionTrackIndex = -1; }

	/**
	 * For an expandable playlist, the manager's last status decides: EXPANDED expands again and
	 * SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Audio479901_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return; }

			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L ); }}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, taking the scroll offset live from the dialog when it is
	 * showing, plus the title text and the refresh and expansion flags that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingTrackInfoItem != null ) {
			outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingTrackInfoItem ); }

		outState.putString( KEY_LAST_BAD_HTML, lastBadHtml );
		outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );

		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY ); }}

		outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( KEY_START_PROGRESS_WHEN_ACTIVITY_READY, startProgressWhenReady );
		outState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
		outState.putString( KEY_STATUS_TEXT, statusText );
	}

	/**
	 * Binds the audio service unless a bind is already done or pending, then registers the player,
	 * ringtone and playlist-manager receivers. Each receiver field is non-null only while
	 * registered, so onStart registers each one once and onStop can unregister it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBindRequested ) {
			serviceBindRequested = true;

			Intent bindIntent = new Intent( "app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class );
			bindIntent.putExtra( "app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0 );

			bindService( bindIntent, audioServiceConnection, BIND_AUTO_CREATE ); }

		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter ); }}

		if ( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter ); }}

		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter ); }}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
	 * unbinds and unregisters. Unbinding also runs when a bind was only requested, so a connection
	 * still in progress is released. The cached title view and seek bar are dropped so they are
	 * looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( playlistExpandable && !Audio479901_PlaylistManager.isSaving( this ) ) {
			savePlaylist(); }

		if ( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null; }

		if ( serviceBound || serviceBindRequested ) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBindRequested = false; }

		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null; }

		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null; }

		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null; }

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if ( backgroundColor != -1 ) {
			toolbarColor = backgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( controlsLayout != null ) {
				controlsLayout.setBackgroundColor( toolbarColor ); }}

		applyToolbarTheme( textColor );
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();
			if ( !"app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals( action )) {
				"app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals( action ); }}}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the manager's playlist with
	 * the stored modes, sync it with the service, redraw and update the icons; LOADED also saves
	 * and redraws the player, EXPANDED stops the refresh animation. NOT_LOADED triggers an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			boolean updateService = true;

			if ( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

				// Evaluated as a || (b && c): the service is not updated when it is missing or
				// holds a non-null playlist that is not the same as the current one. The check
				// runs before playlist is replaced, so it compares against the old list.
				if ( audioService == null ||
				     audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
					updateService = false; }

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio479901_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshAdapter();
					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					savePlaylist();
					// updateService is true only with a service present, so the calls below cannot
					// hit a null service.
					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0; }

					refreshPlaybackUi();

					// Starts the blink if the service is paused on the list just installed,
					// matching what onServiceConnected does.
					if ( audioService != null &&
					     isServicePlayingPlaylist() &&
					     audioService.getState() == AudioService.PlaybackState.Paused ) {

						startTimeBlink(); }}
				return; }

			if ( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				expandPlaylist();
				return; }

			if ( "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {

				if ( audioService == null ||
				     audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) ) {
					updateService = false; }

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio479901_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshAdapter();
					updateShuffleIcon( loadShuffleMode() );
					updateRepeatIcon( loadRepeatMode() );

					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0; }}

				stopRefreshAnimation();
				return; }

			// Only ERROR broadcasts reach the status switch; valueOf throws
			// IllegalArgumentException for a status name that matches no constant. ERROR_EXPANDING
			// stops the refresh animation started by expandPlaylist.
			if ( !"app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
			     "app.priletor.murottalJuz29MP3.Audio479901.PlaylistManager.broadcast.ERROR".equals( action )) {

				String status = intent.getStringExtra( "app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					switch ( PlaylistStatus.valueOf( status ) ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return; }}}}}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}}

	/**
	 * Applies player broadcasts to the UI only while the service plays this playlist; broadcasts
	 * about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if ( !isServicePlayingPlaylist() ) {
				return; }

			if ( "app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals( action )) {
				String state = intent.getStringExtra( "app.priletor.murottalJuz29MP3.extra.STATE" );
				intent.getIntExtra( "app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0 );

				// The broadcast must carry a state name: valueOf throws NullPointerException for
				// null and IllegalArgumentException for an unknown name.
				switch ( AudioService.PlaybackState.valueOf( state ) ) {
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() ); }

						updatePlayPauseButtons( true );

						stopTimeBlink();

						if ( seekBar != null ) {
							seekBar.setProgress( 0 ); }
						setCurrentTime( "0:00" );

						break;

					// A stop resets the bar and time and blanks the title, unless the title is
					// already the no-track placeholder.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons( false );
						stopTimeBlink();

						if ( statusText != null &&
						     !statusText.equals( getString( R.string.no_track ))) {

							setTrackTitle( "" ); }

						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopTimeBlink();

						break;
					case Paused:
						updatePlayPauseButtons( false );

						startTimeBlink();

						break;
					default:
						break; }

				// Rows are redrawn after every state change so each row's play indicator follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); }
				return; }

			if ( "app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals( action )) {
				if ( seekBar != null ) {
					int position = intent.getIntExtra( "app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position )); }
				return; }

			if ( "app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {

				String trackTitle = intent.getStringExtra( "app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT" );

				// A non-empty title is blanked while the service is stopped, unless the current
				// title is the placeholder; an empty or missing title shows the no-track text.
				if ( trackTitle != null && trackTitle.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					     statusText != null && !statusText.equals(getString(R.string.no_track))) {

						trackTitle = ""; }}
				else {
					trackTitle = getString( R.string.no_track ); }

				setTrackTitle( trackTitle );
				return; }

			// Only ERROR broadcasts with a message change the title; TRACK_CHANGED needs nothing
			// here.
			if ( !"app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals( action ) &&
			     "app.priletor.murottalJuz29MP3.broadcast.ERROR".equals( action )) {
				String errorText = intent.getStringExtra( "app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE" );
				if ( errorText != null ) {
					setTrackTitle( errorText ); }}}}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the worker thread.
		 */
		Audio479901 activity;

		/**
		 * For each playlist track with a cache entry, pinned entries lose their downloaded mark
		 * when caching is off or the file is missing, and DOWNLOADED entries are re-marked or
		 * reset to NONE. With a service, queued downloads start when auto-download is on, and
		 * PLAYING or STREAMING marks are set to STOPPED on tracks the service is not playing. The
		 * current track is then marked STREAMING, PLAYING or PAUSED. Without a service only the
		 * file checks run. The loop stops as soon as the task is cancelled.
		 */
		@Override
		protected final Object doInBackground( Object[] params ) {

			Playlist currentPlaylist = activity.playlist;
			boolean cacheWasUpdated = false;

			if ( currentPlaylist != null &&
			     activity.audioCacheService != null ) {

				boolean cacheUsable = NetworkState.isCacheEnabled(),
				        canDownload = NetworkState.isAutoDownloadEnabled();

				if ( activity.audioService != null ) {
					boolean audioServicePlayingPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

					// When the service plays another list, the empty item is used, so no track
					// here counts as current.
					AudioItem currentTrack = audioServicePlayingPlaylist ?
					                         activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = activity.playlist.size();

					for ( int i = 0; i < playlistSize && !isCancelled(); i ++ ) {
						AudioItem playlistTrack = activity.playlist.getItem( i );
						if ( playlistTrack != null ) {
							final String trackUri = playlistTrack.uri;
							boolean isCurrentTrack = playlistTrack.matches( currentTrack );

							if ( activity.audioCacheService.hasItem( trackUri )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( trackUri );

								if ( cacheItem.pinned ) {
									if ( !(cacheUsable && activity.cacheFileExists( cacheItem.fileName )) ) {
										activity.audioCacheService.setDownloaded( trackUri, false );

										cacheWasUpdated = true; }}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( cacheUsable && activity.cacheFileExists( cacheItem.fileName ) ) {
										activity.audioCacheService.setDownloaded( trackUri, true ); }
									else {
										activity.audioCacheService.setState( trackUri, CacheItem.CacheState.NONE ); }

									cacheWasUpdated = true; }

								CacheItem.CacheState cacheState = cacheItem.state;

								if ( canDownload &&
								     cacheState == CacheItem.CacheState.QUEUED ) {

									if ( playlistTrack.isDownloadable() &&
									     !playlistTrack.type.isLiveStream() ) {
										activity.audioCacheService.download( playlistTrack.uri ); }}

								else if ( (cacheState == CacheItem.CacheState.PLAYING ||
								           cacheState == CacheItem.CacheState.STREAMING) &&
								          (!audioServicePlayingPlaylist || !isCurrentTrack) ) {

									activity.audioCacheService.setState( trackUri, CacheItem.CacheState.STOPPED );
									cacheWasUpdated = true; }}

							if ( audioServicePlayingPlaylist &&
							     isCurrentTrack ) {

								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setState( trackUri, CacheItem.CacheState.STREAMING ); }
									else {
										activity.audioCacheService.setState( trackUri, CacheItem.CacheState.PLAYING ); }

									cacheWasUpdated = true; }
								else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setState( trackUri, CacheItem.CacheState.PAUSED );

									cacheWasUpdated = true; }}}}}

				else {
					int playlistSize = activity.playlist.size();
					for ( int i = 0; i < playlistSize && !isCancelled(); i ++ ) {
						AudioItem playlistTrack = activity.playlist.getItem( i );
						if ( playlistTrack != null ) {
							final String trackUri = playlistTrack.uri;
							if ( activity.audioCacheService.hasItem( trackUri )) {
								CacheItem cacheItem = activity.audioCacheService.getItem( trackUri );

								if ( cacheItem.pinned ) {
									if ( !(cacheUsable && activity.cacheFileExists( cacheItem.fileName )) ) {
										activity.audioCacheService.setDownloaded( trackUri, false );

										cacheWasUpdated = true; }}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( cacheUsable && activity.cacheFileExists( cacheItem.fileName ) ) {
										activity.audioCacheService.setDownloaded( trackUri, true ); }
									else {
										activity.audioCacheService.setState( trackUri, CacheItem.CacheState.NONE ); }

									cacheWasUpdated = true; }}}}}}

			else if ( activity.playlist != null ) {
				AudioCacheService cacheService = activity.audioCacheService; }

			return Boolean.valueOf(cacheWasUpdated); }

		@Override
		protected final void onCancelled() { }

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result ) {

			Boolean cacheWasUpdated = (Boolean) result;

			if ( !isCancelled() &&
			     cacheWasUpdated &&
			     activity.recyclerView != null ) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); }}}}}
