/*
 * Runs an audio playlist screen: a track list, transport buttons, a seek bar with elapsed and
 * total time, shuffle and repeat toggles, an options menu and a per-track context menu for
 * sharing, ringtone use, caching and track details. Playback happens in AudioService, which is
 * bound in onStart and released in onStop; commands go out as intents and state comes back as
 * local broadcasts handled by inner receivers. The track list is either built straight from
 * resource arrays or loaded and expanded by Audio478602_PlaylistManager, whose broadcasts replace
 * the playlist field and merge it into the service. The playlist and audioService fields are
 * shared by the controls, receivers and menus, and shuffle and repeat modes are persisted in
 * shared preferences.
 */
package app.priletor.murottalJuz29MP3;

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
 * Acts as the click listener for the transport and mode buttons and as the adapter's callback for
 * row taps and row context menus, so one instance owns the playlist, the service connections and
 * the dialogs.
 */
public class Audio478602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// model
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation, restored in onCreate, and compared with the no_track string to decide
	 * whether service text may replace the title.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" theme.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	// playback controls and track position/duration display
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	// track title display
	private TextView trackTitleView;
	// track info
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
	 * from the live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each
	 * newly fetched track.
	 */
	int trackInfoScrollY;
	// live stream URL that last failed to deliver track info
	volatile String lastBadHtml;
	/**
	 * The six trackInfo strings are filled by applyTrackMetadata and rendered by onPrepareDialog
	 * for dialog 2; a null or empty value hides that section's heading, divider and text. They
	 * survive recreation through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched behind the progress dialog (id 3). A non-null value on
	 * restore sets gettingTrackInfo in onCreate, which gives an expandable playlist load a max age
	 * of 0; showTrackInfo and a cancelled progress dialog clear it.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Background fetch that ends in showTrackInfo; cancelled with interruption in onDestroy and
	 * when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	// play the first track once the playback service is connected
	private boolean playFirstPending;
	// playlist is loaded and expanded by the playlist manager
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause, so it is true
	 * only between a retention request and the next pause.
	 */
	private boolean retainingInstance;
	// action bar progress reporting support
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable and
	 * carried through saved state so a recreated menu matches.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu runs and whenever the refresh item is removed;
	 * startRefreshProgress falls back to the startProgressWhenReady flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	// index used to look up the title shared when no track is known
	int defaultTitle = -1;
	// for permission request handling
	private int permissionRequestCode = -1;
	/**
	 * Track index waiting on a permission step, paired with permissionRequestCode (1 ringtone, 2
	 * notification, 3 alarm). Both stay set across the write-settings screen and the runtime
	 * permission prompt, and each decline, cancel or result resets them to -1.
	 */
	private int pendingRingtoneIndex = -1;
	/**
	 * Display rotation recorded once in onCreate; stays -1 if no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra of a fresh launch, -1 for none. Whichever of
	 * onServiceConnected or refreshAdapter first sees both a playlist and a bound service consumes
	 * it and sets it back to -1, and it takes precedence over playFirstPending.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Colors for controls in their on and off states. applyThemeColors recomputes them in
	 * onCreate; activeColor keeps this initial value only when no toolbar theme attribute is
	 * found.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Player type preference, reread from PodcastPreferences in each onStart.
	 */
	private PlayerType streamPreference = PlayerType.STREAM;

	/**
	 * Single Toast reused by showToast, so each new message replaces the text of the same toast
	 * object.
	 */
	private Toast toast = null;

	// context menu items to offer
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Together with ringtoneMenuEnabled, these flags decide which entries onCreateTrackContextMenu
	 * adds, and onContextItemSelected checks them again before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// share button in the action bar
	private boolean shareActionEnabled = true;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; track info
	 * callbacks post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	//Playback support

	private AudioService audioService;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set before bindService so a second onStart does not bind again while the connection is
	 * pending; onStop unbinds when either this or serviceBound is set and then clears both.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Cache service from cacheConnection; while it is null, callers fall back to sending intents
	 * to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Every receiver here is registered and unregistered through this local manager, so only
	 * broadcasts sent inside the app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Which visibility the next blink tick applies to the elapsed-time view.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Receives the bound playback service. The order matters: the reference is stored first, the
	 * player view refreshed, then the local and service playlists are reconciled, and only after
	 * that may a pending track start.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The later steps check audioService for null before using it.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerState();

			// resume blinking when playback was left paused
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already has a non-empty list that isSamePlaylist matches, the
			// service's instance replaces the local one so the rows show the service's current
			// index and state; if it has none, the local list is handed over. In both cases
			// startIndex goes to 0 and autoplay is turned off; a different non-empty service list
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// no existing list in service; save this one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A launch track index wins over playFirstPending, and both are cleared once used
				// so a later reconnect does not replay them.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					// ignore playFirst if it was set
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Indicators are refreshed here because the saved-mode getters may consult the now
			// available service.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service: mergeCache runs with the shared "audio_cache.dat" name before
	 * openCache opens this activity's own file, and that order is kept on every connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.openCache("Audio478602_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Blinks the elapsed time while playback is paused. Each tick sets visibility from
	 * titleBlinkVisible and then flips it, so ticks alternate visible and invisible; stopBlinking
	 * forces the view visible again.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// show/hide current time
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed label from the service position and reposts itself every
	 * 1000 ms while the service reports playing. The loop ends on its own once playback stops,
	 * audioService is null, or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();
				// For a position of -1 the bar receives -1 and the label reads 0:00 instead of a
				// formatted time.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(formatTime(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// requeue if still playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities this screen may navigate up to, read from a resource
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves dialog and progress state. Each key must match its read in onCreate exactly,
		// including "LastBad7Html"; a mismatched key restores null or false without any error.
		super.onSaveInstanceState(outState);

		// Stored only when a fetch is pending, so its presence on restore marks an interrupted
		// fetch.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// no key is written and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Saved so a pending refresh spinner can be restarted once the recreated menu exists.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the controls, restores saved state, then chooses the playlist source. Saved state is
	 * read before the source decision because an open or pending track info dialog changes the
	 * load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers any receiver.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set up default content title; may change after playlist is loaded
		setToolbarTitle(R.string.Audio478602_activity_title);

		// prepare music controls
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			// Inflates the music controls into the stub; with View.NO_ID the inflated root keeps
			// whatever id its own layout gives it.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when not cached, and each one found routes clicks to
		// onClick; a missing button is skipped without error.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// special listeners for shuffle and repeat icons
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		// prepare a list view for the playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Unlike the buttons, the recycler view has no null check, so the layout must provide
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; defaultTitle is later passed to ActivityIndexResolver to
		// build share text when no track title is available.
		if (defaultTitle == -1) {
			defaultTitle = ActivityIndexResolver.resolve(this);
		}
		boolean gettingTrackInfo = false;
		// Restores everything onSaveInstanceState wrote; boolean and string reads of missing keys
		// give false and null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// note if task was running
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// must override initial title
				setTrackTitle(statusText);
			}

			// These restored flags feed the menu: startProgressWhenReady restarts the refresh
			// spinner and needRefreshAction keeps the refresh item.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// handle link from a notification
		Intent startIntent = getIntent();
		// Launch extras are read only on a fresh start, so recreation after a configuration change
		// does not replay an autoplay request.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Always false here; only onServiceConnected and refreshAdapter consult it.
		playFirstPending = false;

		// When the manager is not loading or expanding, either an expandable list is loaded in the
		// background, or a fixed one is built from the resource arrays. A track-info dialog that
		// is open or pending forces maxAge 0. Otherwise the limit is 24*60*60*1000 = 86,400,000
		// ms, one day.
		if (!Audio478602_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the list is expandable is decided from the track type and file arrays; an
			// expandable list goes to the playlist manager, any other is built synchronously
			// below.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio478602_track_types, R.array.Audio478602_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = 24 * 60 * 60 * 1000;
				}

				// attempt to load new version in background
				loadPlaylist(maxAge);
			} else {
				// build the playlist from resources
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same id is used by expandPlaylist, so lists from either source carry one
				// identity.
				playlistBuilder.id = "Audio478602/playlist_908941_613807_478602";
				// Builds from the file, title, description and type arrays; the modes come from
				// preferences so a rebuilt list keeps the chosen shuffle and repeat.
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio478602_track_files, R.array.Audio478602_track_titles, R.array.Audio478602_track_descriptions, R.array.Audio478602_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Creates the adapter on first use and may start an autoplay track if the service
				// is already bound.
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are recomputed; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio478602_track_types, R.array.Audio478602_track_files);
			}
			// The list the manager holds is shown until its running request reports.
			playlist = Audio478602_PlaylistManager.getPlaylist();
			refreshAdapter();
			// If the menu item does not exist yet, startRefreshProgress only records the request
			// and onCreateOptionsMenu starts the spinner later.
			if (Audio478602_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// volume controls for music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up ad, if any
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the colors from the toolbar theme;
		// onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reread on each start so a change made elsewhere takes effect on return.
		streamPreference = PodcastPreferences.getPlayerType(this);

		// start and bind the audio playback service
		if (!serviceBound && !serviceBindRequested) {
			// Marked before binding so a repeated onStart cannot bind twice; BIND_AUTO_CREATE
			// creates the service if it is not running, with the START action and player type 0 in
			// the intent.
			serviceBindRequested = true;
			Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Listens for the playlist manager's load, save, expand and error outcomes, which drive
		// the playlist replacement in PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// update recycler view if necessary
		refreshPlayerState();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, the manager's persisted status decides the next step:
		// EXPANDED reruns expansion and SAVED reloads with a one-day max age; any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistManagerStatus = Audio478602_PlaylistManager.readStatus(this);
			if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistManagerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// in case we are scheduled to be destroyed, save layout position
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable list on stop, but not while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio478602_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in flight, and clearing both flags lets the next
		// onStart bind afresh.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling the cached title view makes the next setTrackTitle look it up again, and nulling
		// seekBar ends the progressUpdater loop, which checks it on each run.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running detail fetch and clears the pending item before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, leaving the controls' background as it was; the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	// colors the music controls; -1 takes the color from the toolbar theme
	private void applyThemeColors(int color) {
		// With -1 the primary color of the toolbar theme becomes activeColor; if the theme
		// attribute resolves to 0, activeColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
		// when a toolbar theme exists. Shuffle and repeat are painted with it here; the indicator
		// updates switch them to activeColor when a mode is on.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}
		// Play, pause, previous, next, the title and both time labels use activeColor; views
		// missing from the layout are skipped.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs: 2 is the track details view and 3 is the indeterminate
		// progress shown while details are fetched.
		switch (id) {
		case 2:
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
			return (new android.app.AlertDialog.Builder(this))
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and back-cancel clear showingTrackInfo, so state saved
							// afterwards does not ask for the dialog again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
			// showDialog(3) builds it fresh; with no task running the cancel changes nothing.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Group ids choose the action (1 ringtone, 2 notification sound, 3 alarm, 4 share, 6
		// details) and the item id carries the track index, which onContextItemSelected reads
		// back. The details entry is added only when the track exists, and the ringtone entry only
		// on a device with a phone.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 marks an item not built by this class and goes to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 pass their group number on as the request code, which later selects
			// ringtone, notification or alarm. Write-settings access comes first; the storage
			// permission step follows either now or when the settings screen returns.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, trackIndex);
					} else {
						ensureWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, trackIndex);
					} else {
						ensureWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, trackIndex);
					} else {
						ensureWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							String trackText = getListeningText(track);
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultTitle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Details: the item is stored and dialog 3 shown; onPrepareDialog for id 3 starts the
			// fetch that ends in showTrackInfo.
			case 6:
				// track info item selected
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.type.isLiveStream();
						trackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			// Groups 11 to 19 act on downloads, playback and the cache. Group 11 downloads a track
			// and then plays it, only for downloadable tracks that are not live streams.
			case 11:
				// download, then play
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Two separate IdGenerator.nextId() values keep the load and play
						// PendingIntents distinct. The play intent is handed to the download,
						// which starts playback once the file is cached.
						int requestCode = IdGenerator.nextId();
						String trackTitle = track.title;
						Intent playIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio478602_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", trackTitle);
						}
						// The load intent for this activity's JSON file rides inside the play
						// intent as a PendingIntent, together with the playlist id, the manager's
						// action prefix and, when present, the title.
						Intent loadIntent = Audio478602_PlaylistManager.createLoadIntent(this, "Audio478602_playlist.json");
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service takes the download call directly; otherwise an
							// AudioCacheService DOWNLOAD intent carries the URI, AUTOPLAY true and
							// the autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
				// download only
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri);
						} else {
							Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Group 13 cancels only through a bound cache service; there is no intent path.
			case 13:
				// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both start the track.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Group 16 pauses and 17 stops, only when the service holds this playlist and the row
			// is its current track; other rows are ignored.
			case 16:
				// pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 18 rewinds. For the current track of the service's list the service seeks to 0
			// and cached progress is zeroed; for any other row only cached progress is zeroed,
			// which needs a bound cache service. The list redraws only if something changed.
			case 18:
				// rewind
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file through the bound service or a DELETE intent.
			case 19:
				// delete from cache
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.delete(track.uri);
						} else {
							Intent deleteIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the item as handled, even when its checks led to no action.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with the share icon; with sharing off it is
		// removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists, and a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries from the saved modes each time the menu opens. Any shuffle mode
	 * other than SEQUENTIAL checks the on entry; repeat maps ONE_TRACK to single, ALL_TRACKS to
	 * all and everything else to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// deal with shuffle mode items first
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int checkItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				if (savedShuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					checkItemId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = shuffleModeSubMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		// repeat mode items next
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				int checkItemId = R.id.repeat_mode_off;
				switch (savedRepeatMode) {
				case ONE_TRACK:
					checkItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkItem = repeatModeSubMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		switch (item.getItemId()) {

		// Shuffle choices leave itemHandled false, so the superclass still sees them and its
		// result decides the return value. Repeat choices count as handled only when a playlist
		// exists.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			} else {
				itemHandled = false;
			}
			break;
		// Saves the scroll position before the list is rebuilt, then asks the manager to expand;
		// the spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		case R.id.goto_current_track:
			// Scrolls only when the current index is valid; otherwise a toast says there is no
			// current track.
			if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			itemHandled = true;
			break;
		case R.id.share:
			String trackText = "";
			// With a prepared service the share text is the now playing text, unless it equals
			// no_track, plus the URI for a remote item: now playing text T and remote URI U give
			// listening_to(T), a space and U. Without a prepared service the playlist's current
			// item is formatted by getListeningText, and an empty result falls back to the default
			// title.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackText = getListeningText(currentItem);
				}
			}
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultTitle));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);
			itemHandled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			itemHandled = true;
			break;
		default:
			itemHandled = false;
			break;
		}
		if (!itemHandled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the local list to the service and starts the play action at the list's
			// current index, or 0 with no list. It needs a bound service; before binding completes
			// the tap does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// The service receives previous only while it holds this list; with no playlist at
				// all a toast reports it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// move the cue in the list only
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next mirrors previous, advancing the local cue with reason MANUAL while the
				// service holds another list.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					// move the cue in the list only
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle icon toggles between SEQUENTIAL and SHUFFLE based on the saved mode
				// and announces the new state.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The cycle starts from the mode saved in preferences, not from the playlist
				// field.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// cycle off -> one track -> all tracks -> off
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Formats a track for sharing. Title T with album B and artist C gives T (B, C); artist C and
	 * year Y without an album give T (C, Y); no extras give just T. A remote item then gets a
	 * space and its URI, and without a title the URI alone is used. The result is always wrapped
	 * in the listening_to string, so a null item still yields that string around an empty value.
	 */
	private String getListeningText(AudioItem currentItem) {
		String trackText = "";
		if (currentItem != null) {
			String trackTitle = currentItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = currentItem.album;
				String trackArtist = currentItem.artist;
				String trackYear = currentItem.year;
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);
				trackText = trackTitle;
				if (haveAlbum || haveArtist || haveYear) {
					// some form of additional info
					trackText += " (";
					if (haveAlbum) {
						trackText += trackAlbum;
						if (haveArtist) {
							trackText += ", " + trackArtist;
						}
						if (haveYear) {
							trackText += ", " + trackYear;
						}
					} else if (haveArtist) {
						trackText += trackArtist;
						if (haveYear) {
							trackText += ", " + trackYear;
						}
					} else if (haveYear) {
						trackText += trackYear;
					}
					trackText += ")";
				}
				if (currentItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += currentItem.uri;
				}
			} else {
				String trackUrl = currentItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackText = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Builds the event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Activity title for analytics, will set screen name for Analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio478602_activity_title);
	}

	// Activity type for analytics, will set screen name for Analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//Permissions

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set ringtone, notification or alarm for the pending index once storage
		// access is granted; a denial does nothing. Both pending fields are reset afterwards for
		// every code, including those passed to the superclass.
		switch (requestCode) {
			case 1:
				// request for writing a file to external storage
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the write settings screen
		if (requestCode == 50) {
			// Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. If
			// access was granted, the stored request continues to the storage step; otherwise it
			// is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
					ensureStoragePermission(permissionRequestCode, pendingRingtoneIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request first so the result callbacks can find it. Without storage permission it
	 * either explains and asks after OK, or asks directly; with permission it sets the sound at
	 * once and clears the pending fields.
	 */
	private void ensureStoragePermission(int requestCode, int ringtoneIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = ringtoneIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why we are asking for this permission, then ask again
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// forget it
										permissionRequestCode = -1;
										pendingRingtoneIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The stored field, not the parameter, is the request code
										// here; they match unless another request replaced it
										// while the dialog was open.
										ActivityCompat.requestPermissions(Audio478602.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									default:
										// cancel - forget it
										permissionRequestCode = -1;
										pendingRingtoneIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// forget it
								permissionRequestCode = -1;
								pendingRingtoneIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permission granted...
			switch (requestCode) {
				case 1:
					setRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Before Marshmallow there is no separate write-settings grant, so access counts as available.
	 */
	private boolean canWriteSettings() {
		// if earlier than Marshmallow, don't check
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks before opening the system write-settings screen; the pending request survives that trip
	 * and is resumed in onActivityResult.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// forget it
							permissionRequestCode = -1;
							pendingRingtoneIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI targets this app's own entry on the settings screen.
							intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
							// 50 is the request code onActivityResult waits for.
							startActivityForResult(intent, 50);
							break;
						default:
							// cancel - forget it
							permissionRequestCode = -1;
							pendingRingtoneIndex = -1;
							break;
					}
				}
			},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// forget it
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then given each new message; null or
			// empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	//Shuffle and repeat modes

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE colors the icon with activeColor and keeps its drawable; SEQUENTIAL and any
		// other mode reset the drawable and use inactiveColor.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local list, and also the service list unless hasSameOrder holds for it against
	 * the local one. The mode is persisted by enum name with a synchronous commit. A null or empty
	 * message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// Rows redraw and the indicator follows the new mode before the mode is persisted.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and any other mode use the plain repeat icon in inactiveColor; ONE_TRACK switches to the
	 * repeat-one icon and ALL_TRACKS uses the plain icon. Both active modes end with activeColor
	 * applied as an SRC_IN filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, persists it by
	 * enum name with a synchronous commit, and shows the message when it is non-empty. Unlike
	 * setShuffleMode it does not redraw the rows.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Private preference file shared by the shuffle and repeat getters and setters.
	 */
	private SharedPreferences getModePreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; the playlist, service and OFF fallbacks are reached
	 * only if preferences is null. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	//Playback control

	private void refreshPlayerState() {
		// Syncs the controls with the service. With no service, or one holding another list,
		// everything resets to a disabled bar, 0:00 times and the no_track title. Otherwise the
		// bar is enabled, filled from position and duration when prepared, and the update loop
		// starts if audio is playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Service text replaces the title only when the view is not cached yet,
					// nothing was shown, or no_track is showing, so any other text in a cached
					// view, such as an error message, stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = formatTime(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					// A duration of -1 shows 0:00 as the total.
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? formatTime(duration) : "0:00");
					// kick off repeated event handler if still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. User drags seek the service only while
				// it holds this list, and the elapsed label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Looks the bar up again if onStop cleared it, then zeroes the bar and the elapsed label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Moves the local cue, then plays only if the adapter has an item at that index and
	 * audioService is set. Clearing trackTitleView lets refreshPlayerState replace the title with
	 * the service's text. When the connection is not up, the play intent doubles as a bind request
	 * and the refresh happens in onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

	/**
	 * Delegates to TimeFormatter with a value in milliseconds.
	 */
	private static String formatTime(int milliSecs) {
		return TimeFormatter.format(milliSecs);
	}

	/**
	 * Pause shows only when the service reports playing and holds this list, and play shows in
	 * every other case, so when both buttons exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// show/hide both buttons
		boolean playing = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping needs the elapsed-time view; before it has been looked up the timer is not stopped.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * see the newest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * True only when both exist and the service's list passes isSamePlaylist against the local
	 * one; receivers and controls use it to ignore other lists.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/*
	 * Implement playlist loading and displaying
	 */

	private void loadPlaylist(long maxAgeMillis) {
		// Sends the file name and maximum age to the manager's LOAD action; the answer arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
		Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.LOAD", null, this, Audio478602_PlaylistManager.class);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478602_playlist.json");
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with a list from a fresh builder carrying only this screen's id, source
	 * and saved modes, then passes the resource array ids and asks for a save after expanding. The
	 * spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio478602_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio478602/playlist_908941_613807_478602";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getSavedShuffleMode();
		playlistBuilder.repeatMode = getSavedRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio478602_PlaylistManager.setPlaylist(playlistBuilder.build());
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478602_track_files);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478602_track_titles);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478602_track_descriptions);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478602_track_types);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478602_playlist.json");
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.action.SAVE", null, this, Audio478602_PlaylistManager.class);
		intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478602_playlist.json");
		// The playlist is handed to the manager's static setter before the SAVE intent is sent.
		Audio478602_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the current playlist and restores the saved scroll position. With a bound service it
	 * may also start playback: an autoplay index plays when the service is stopped, or paused on a
	 * different list, so a service paused on this same list is not interrupted. playFirstPending
	 * uses track 0 under the same test.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio478602));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With neither request pending the method returns here, before playFirstPending is
				// touched.
				if (!playFirstPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	// save list position and playback state
	private void savePosition() {
		// Stores the first fully visible row, 0 if none, plus the playlist's playback state name
		// and current index, with a synchronous commit; refreshAdapter reads listIndex back.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// start once the menu item exists
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Also cancels any deferred start.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	//Cache Support

	private boolean isCachedFile(String fileName) {
		// True only with a bound cache service, a non-empty name, and an existing file at the
		// service's cache path for it.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, off
	 * the main thread, then redraws the rows if anything changed. The activity field must be
	 * assigned before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio478602 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean contentsChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The caching and auto-download switches are read once per run.
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Here isPlaying means the service holds this list, not that audio is
					// sounding; when it does not, an empty AudioItem is used as the current item.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track, so onStop's cancel ends it early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackItemBase = trackItem.uri;
							boolean trackItemIsCurrent = trackItem.matches(currentItem);
							if (activity.cacheService.hasItem(trackItemBase)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackItemBase);
								// A pinned entry stays pinned only while caching is enabled and only
								// while its file still exists on disk. Any other case unpins it.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(trackItemBase, false);
										contentsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackItemBase, true);
									} else {
										activity.cacheService.setState(trackItemBase, CacheItem.CacheState.NONE);
									}
									contentsChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are re-enqueued only with auto download on, and never
								// for live streams or tracks that cannot be downloaded.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.download(trackItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !trackItemIsCurrent)) {
									// item was marked playing/streaming and no longer is
									activity.cacheService.setState(trackItemBase, CacheItem.CacheState.STOPPED);
									contentsChanged = true;
								}
							}
							// The current row gets STREAMING or PLAYING while audio plays and
							// PAUSED while paused; in any other state the row is left as it is.
							if (isPlaying && trackItemIsCurrent) {
								CacheItem.CacheState itemState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										itemState = CacheItem.CacheState.STREAMING;
									} else {
										itemState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									itemState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setState(trackItemBase, itemState);
								contentsChanged = true;
							}
						}
					}
				} else {
					// Without a service only the pinned and downloaded checks run; play states are
					// not touched.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String trackItemBase = trackItem.uri;
							if (activity.cacheService.hasItem(trackItemBase)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackItemBase);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(trackItemBase, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackItemBase, true);
									} else {
										activity.cacheService.setState(trackItemBase, CacheItem.CacheState.NONE);
									}
								}
								contentsChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(contentsChanged);
		}

		@Override
		protected void onPostExecute(Boolean contentsChanged) {
			// The rows redraw only for a run that finished uncancelled and changed something.
			if (!isCancelled() && contentsChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// ringtone management
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and a phone when a ringtone is asked for. Each failure shows a toast; success hands the
		// item, folder and type to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						String trackType = getRingtoneTypeLabel(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, trackType);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// check for phone
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String trackType = getRingtoneTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, trackType);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With no TelephonyManager the device counts as having a phone; otherwise any phone type
	 * besides PHONE_TYPE_NONE counts.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Points the service at mergePlaylist while keeping the service's place in it. Callers pass
	 * the new local playlist. If the service holds nothing, the new list is handed over as it is.
	 * If the service list has different contents and isSamePlaylist also fails, the service is left
	 * untouched. Otherwise the current track is carried over and the service's playback state is
	 * copied onto the new list.
	 */
	private void mergePlaylist(Playlist mergePlaylist) {
		if (audioService != null && mergePlaylist != null) {
			Playlist currentAudioPlaylist = audioService.getPlaylist();
			if (currentAudioPlaylist != null) {
				Playlist.prepare();
				// When the service list already equals the local playlist field, the index search
				// is skipped and only the playback state is copied.
				if (!currentAudioPlaylist.isEqualTo(playlist)) {
					if (!currentAudioPlaylist.isSamePlaylist(mergePlaylist)) {
						return;
					}
					// keep current position of merged playlist
					int currentIndex = currentAudioPlaylist.getCurrentIndex();
					// The service list's own current index is used if it still points at the
					// service's current item; otherwise the item is searched in the new list by
					// reference, then by URI, and -1 remains when none matches, leaving the new
					// list's index unchanged.
					if (currentIndex == -1 || !AudioItem.isSameItem(currentAudioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							// find them by reference
							currentIndex = mergePlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1) {
								// find them by url
								currentIndex = mergePlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (mergePlaylist.isValidIndex(currentIndex)) {
						mergePlaylist.setCurrentIndex(currentIndex);
					}
				}
				// don't lose state of service playlist when setting playlist
				mergePlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(mergePlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the manager's results. Loaded and expanded lists replace the playlist field with the
	 * manager's copy, take the saved modes, and are merged into the service before the rows
	 * redraw. A failed load falls back to expansion, and only an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service list with the
				// old local list; true also when the service holds no list, false when no service
				// is bound.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist livePlaylist = Audio478602_PlaylistManager.getPlaylist();
				if (livePlaylist != null) {
					playlist = livePlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergePlaylist(playlist);

					refreshAdapter();
					updateModeIndicators();
					// A freshly loaded list is written back through the manager, so the saved file
					// carries the modes just applied.
					savePlaylist();
					// If the service held the old list or none, it is pointed at the new instance
					// again after the merge.
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Player state and blinking are refreshed only after a load, not after an
					// expansion.
					refreshPlayerState();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist livePlaylist = Audio478602_PlaylistManager.getPlaylist();
				if (livePlaylist != null) {
					playlist = livePlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (isSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; only ERROR_EXPANDING needs handling here,
				// since only expansion starts the spinner.
				String statusString = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Turns service broadcasts into control updates. Every broadcast is ignored unless the service
	 * holds this list, and after any state change the rows redraw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// message isn't for us
				return;
			}
			if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
				intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the service's text and the pause button and resets time to
					// 0:00. Stopped resets the bar and clears the title unless it reads no_track.
					// Playing reruns refreshPlayerState, which restarts the progress loop when the
					// service is prepared and playing. Paused shows play and starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeks reported by the service move the bar and label; a missing position reads
				// as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playText = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. A stopped service blanks the text unless
				// the title already reads no_track, matching the Stopped case above.
				if (playText != null && playText.length() != 0) {
					// a stopped player keeps an empty title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						playText = "";
					}
				} else {
					playText = getString(R.string.no_track);
				}
				setTrackTitle(playText);
			} else if ("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					// show the error in the title line
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Fills dialogs each time they are shown. For 2 it writes the stored detail strings into the
	 * view; for 3 it starts the fetch that matches the stored item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Filled only while showingTrackInfo is set. Each of artist, album, year, stream info
			// and description shows its heading, divider and text when non-empty and hides all
			// three otherwise; an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved offset is applied by a post so it runs after the new text is
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// need to scroll scrollview, not just text view
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Live streams use LiveStreamInfoTask unless their URI equals lastBadHtml, in which
			// case details show at once with empty metadata. Assets open a file descriptor for
			// AssetAsyncTask, and other files go to FileAsyncTask by URI. Each non-null item ends
			// in showTrackInfo unless its task is cancelled; a null item only removes dialog 3.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoReady(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoReady(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetAsyncTask task = new AssetAsyncTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Folder "audio" with file "a.mp3" gives "audio/a.mp3"; a null or
							// empty folder leaves "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileAsyncTask task = new FileAsyncTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// With no item to fetch, dialog 3 is removed on a later handler turn rather than
				// from inside this prepare callback.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called from the fetch callbacks. The task and item are cleared at once; the posted part
	 * removes the progress dialog, fills the detail fields, resets the scroll offset and opens
	 * dialog 2. It also records the item's URI in lastBadHtml, so a second request for the same
	 * live stream goes straight to empty metadata without fetching.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					lastBadHtml = item.uri;
				}
			});
		}
	}

	private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		// Metadata counts only when non-null and not the same object TrackMetadata.empty()
		// returns, compared by reference.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// we got Shoutcast info
			String lineSep = System.getProperty("line.separator");

			// With song title S the dialog title is the track title, two line separators and S; an
			// empty S leaves just the track title.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			// Status reads online for any non-zero status, followed by current and unique
			// listeners, peak, maximum and bitrate, each on its own line.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null link, so a null live stream URI falls to the empty-metadata path.
	 */
	private boolean isNewHtml(String showingLink) {
		return (showingLink != null && !showingLink.equals(lastBadHtml));
	}

}
