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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the control bar, and as the item-click and context-menu
 * listener for PlaylistAdapter. List taps therefore arrive in onTrackSelected and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio478586 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable returns what it reports for
	 * this activity.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The list shown here. When onServiceConnected finds that the service holds the same list,
	 * this field is pointed at the service's own instance, so index and mode changes made here are
	 * seen by the service too.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is open. It is saved in the instance state so the dialog
	 * content survives recreation, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when expandPlaylist asks for the refresh spinner before the options menu has created
	 * refreshItem; onCreateOptionsMenu starts the spinner then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is set true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	int trackInfoScrollY;
	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityIndexResolver, and the share
	 * actions use it for their fallback text.
	 */
	int defaultTitleRes = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info the loading dialog (id 3) is fetching. It is non-null while a lookup is
	 * pending and is parcelled into the saved state.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last item whose info dialog was shown. isNewHtml compares against it, so a live
	 * stream's info is fetched only when its uri differs.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist. onCreate sets it
	 * false, and it is cleared whenever it is consumed.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private CacheSyncTask cacheSyncTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private View trackInfoView;
	private CacheBinding pendingLoader;
	/**
	 * Pending request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
	 * permission prompt and the settings screen; -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the controls; applyThemeColors overwrites it, and onCreate calls that.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Last title given to setTrackTitle, kept even when the view is missing. It is compared with
	 * the no_track string to tell whether a real title is showing.
	 */
	private String statusText;
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * serviceBound becomes true once onServiceConnected has run. serviceBinding is true from the
	 * bindService call until onStop, so onStart and playTrack do not bind twice, and onStop
	 * unbinds even if the connection never arrived.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * The no-argument constructor binds it to the looper of the thread that builds the activity,
	 * the main thread. showTrackInfo and the dialog removals post their work through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none. It is played by
	 * refreshPlaylistAdapter or onServiceConnected, whichever first finds both the playlist and
	 * the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
	 * list with the local one, and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioServiceBinder binder = (AudioServiceBinder) service;
			// audioService can still be null after this line; every use below checks it.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// When the service is paused on this list, the current time starts blinking, as
			// AudioServiceReceiver does on a Paused broadcast.
			if ((audioService != null) && (isPlayingCurrentPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkHelper != null) blinkHelper.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty list adopts the local one. A service holding
				// a different non-empty list keeps it, and only the auto-play steps below run.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// the service already holds this list, so share its instance
						playlist = servicePlaylist;
						// The start index is reset and auto-play turned off whenever the list is
						// shared or handed over, the same steps playTrack takes.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}

				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Pending auto-play runs here when the service connects after the playlist was
				// built. An explicit track wins over autoPlayPending, and both requests are
				// cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// sync shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect the service is handed two cache files: first
	 * through mergeCache, then through openCache with this screen's own file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.openCache("Audio478586_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Each run flips the current time view between visible and invisible, so the controller's
	 * repeated runs make the time blink while paused. stopBlinking stops the runs and leaves the
	 * view visible.
	 */
	private BlinkController blinkHelper = new BlinkController(

	new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Updates the seek bar and current time from the service, and reposts itself after 1000 ms
	 * only while playing, so it stops on its own after a pause or stop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Off the main thread, reconciles each playlist item's cache entry with the files on disk and
	 * with what the service is doing. The Boolean result says whether any entry changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute, because
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio478586 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean saveCacheIndex = false;

			// Needs both a playlist and a cache service. Without the player service, only the file
			// checks run, in the else branch below.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					// The placeholder only keeps currentItem non-null. Every use of isCurrentItem
					// is paired with isSamePlaylist, so the match result has no effect when the
					// lists differ.
					if (isSamePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked once per item; a cancelled task returns what it
						// has changed so far.
						if (isCancelled()) return Boolean.valueOf(saveCacheIndex);

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String url = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								// if caching isn't allowed, or if the cacheItem file doesn't
								// exist, then remove the cacheItem
								if ((cacheEnabled == false) || (activity.audioCacheService == null) || (cacheItem.fileName == null)
										|| (cacheItem.fileName.length() == 0)
										|| (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() == false)) {
									activity.audioCacheService.setDownloaded(url, false);
									saveCacheIndex = true;
								}

							} else {
								// Unlike the pinned branch, a DOWNLOADED entry always marks the
								// index as changed, even when setDownloaded(url, true) only
								// confirms its state.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if caching isn't allowed, or if the file doesn't
									// exist, then set state to NONE
									if ((cacheEnabled == true) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() == true)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									saveCacheIndex = true;
								}
							}

							// queued items are downloaded when auto download is enabled
							CacheItem.CacheState state = cacheItem.state;
							if ((autoDownload == true) && (state == CacheItem.CacheState.QUEUED)) {
								// Live streams and items that are not downloadable stay queued.
								if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
									activity.audioCacheService.download(audioItem.uri);
								}

							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								// A PLAYING or STREAMING entry that is not the service's current
								// item on this list becomes STOPPED. For example, after the
								// service moves from track 2 to track 3, track 2's PLAYING entry
								// becomes STOPPED on the next sync.
								if ((isSamePlaylist == false) || (isCurrentItem == false)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									saveCacheIndex = true;
								}
							}
						}

						// The current item's state follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged otherwise. This step runs
						// whether or not hasItem was true for the url.
						if ((isSamePlaylist == true) && (isCurrentItem == true)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								saveCacheIndex = true;

							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								saveCacheIndex = true;
							}
						}
					}

				} else {
					// Without the player service there is no current item, so only the disk checks
					// run and playing states are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) return Boolean.valueOf(saveCacheIndex);

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String url = audioItem.uri;
						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.pinned) {
								// if caching isn't allowed, or if the cacheItem file doesn't
								// exist, then remove the cacheItem
								if ((cacheEnabled == false) || (activity.audioCacheService == null) || (cacheItem.fileName == null)
										|| (cacheItem.fileName.length() == 0)
										|| (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() == false)) {
									activity.audioCacheService.setDownloaded(url, false);
									saveCacheIndex = true;
								}

							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// if caching isn't allowed, or if the file doesn't
									// exist, then set state to NONE
									if ((cacheEnabled == true) && (activity.audioCacheService != null) && (cacheItem.fileName != null)
											&& (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists() == true)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									saveCacheIndex = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(saveCacheIndex);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the Boolean from doInBackground; a cancelled task changes nothing on
			// screen.
			Boolean saveCacheIndex = (Boolean) result;

			if (isCancelled()) return;

			if ((saveCacheIndex == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Builds the share text: the title, with any album, artist and year in parentheses, then the
	 * uri for remote items, all wrapped in the listening_to string. For example, title T with no
	 * album, artist A and year Y gives "T (A, Y)". With no title the uri alone is used, and with
	 * neither an empty string is passed to the format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					String innerDescription = title + " (";
					if (hasAlbum) {
						innerDescription += album;
						if (hasArtist) {
							innerDescription += ", " + artist;
						}
						if (hasYear) {
							innerDescription += ", " + year;
						}
					} else if (hasArtist) {
						innerDescription += artist;
						if (hasYear) {
							innerDescription += ", " + year;
						}
					} else if (hasYear) {
						innerDescription += year;
					}
					innerDescription += ")";
					title = innerDescription;
				}

				// Remote items get their uri appended after a space, so the shared text carries
				// the stream address.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				trackDescription = title;

			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	// the request code is kept so that the request can be retried after
	// the permission to write to external storage is granted
	private void setSoundWithPermission(int requestCode, final int trackIndex) {
		// These are stored before any dialog or request, because the dialog callbacks and
		// onRequestPermissionsResult read these fields rather than the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, a confirm dialog comes first. OK asks again with the stored
			// code, while Cancel or dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// create a confirm dialog after the user denied a permission
				// request
				String confirmMessage = getString(R.string.file_save_permission_request);
				showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio478586.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}

					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});

			} else {
				// The answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

		} else {
			// Permission is already held. Codes 1, 2 and 3 pick the ringtone, notification and
			// alarm types, the same numbering used by the context menu groups and
			// onRequestPermissionsResult; any other code does nothing but clear the pending
			// values.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list from its JSON file, passing maxAge
	 * in milliseconds (a day, or 0, from the callers here). The answer comes back to
	 * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.action.LOAD", null,
				this, Audio478586_PlaylistManager.class);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478586_playlist.json");
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called from a track info task's callback. The dialog work is posted to the handler so it
	 * runs on the main thread, and the task fields are cleared at once so a later lookup can
	 * begin.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String dialogMessage = "";
					// Without metadata, only the item title is shown. With metadata, the song
					// title follows after a blank line, and the message lists online state,
					// listeners, peak, maximum and bitrate, one per line. In both cases the
					// artist, album and year sections stay empty.
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
					} else {
						String lf = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle += lf + lf;
							trackInfoTitle += metadata.getSongTitle();
						}

						// A status of 0 reads as offline; any other value reads as online.
						dialogMessage += getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						dialogMessage += lf;
						dialogMessage += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						dialogMessage += lf;
						dialogMessage += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						dialogMessage += lf;
						dialogMessage += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						dialogMessage += lf;
						dialogMessage += getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// populate the dialog strings with track info;
					trackInfoShoutcast = dialogMessage;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 3, the loading spinner, has already been removed above before dialog
					// 2, the info dialog, is shown.
					showDialog(2);
					// Recording the uri makes isNewHtml false for it. For example, asking twice
					// about the same live stream fetches only once; the second time only the item
					// title and description appear.
					lastBadHtml = item.uri;
				}

			});
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, shuffling when it is turned on.
	 * It then redraws the list, updates the icon, stores the mode under PLAYLIST_MODE, and shows
	 * resultString as a toast if it is non-empty; menu callers pass null, so they get no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String resultString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled on its own only when there is no local list or
				// hasSameOrder is false for it.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// getShuffleMode reads this key back, so the stored value, not the playlist,
				// decides the mode on the next toggle or restart.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((resultString != null) && (resultString.length() > 0)) {
			showToast(resultString);
		}
	}

	/**
	 * Shuffle on tints the icon with primaryColor; any other mode restores the shuffle drawable
	 * and tints it with secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton modeIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeIcon != null) {
			switch (mode) {
				case SHUFFLE:
					modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Follows the same pattern as setShuffleMode, for repeat: the service first, then the local
	 * list, the icon, the REPEAT_MODE preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String resultString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((resultString != null) && (resultString.length() > 0)) {
			showToast(resultString);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable in primaryColor, ALL_TRACKS the plain repeat
	 * drawable in primaryColor, and OFF the plain drawable in secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (modeIcon != null) {
			switch (mode) {
				case ONE_TRACK:
					modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					modeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share positiveButtonListener, so that listener must switch on which. The cancel
	 * listener covers the back press and taps outside the dialog.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener positiveButtonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, positiveButtonListener)
				.setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. When playing is true the pause button shows;
	 * that needs both isPlaying and the service holding this screen's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// the pause button is shown only while the current playlist is playing
		boolean playing = false;
		if (isPlaying) {
			playing = isPlayingCurrentPlaylist();
		}

		// set up the play button
		if (playButton == null) {
			// Buttons are looked up once and kept in fields. A layout without them leaves the
			// fields null, so the lookups repeat on each call.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// set up the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null html that differs from lastBadHtml. For example, with lastBadHtml
	 * "u", html "u" gives false and html null gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;

		if ((html != null) && (!html.equals(lastBadHtml))) {
			isNewHtml = true;
		}

		return isNewHtml;
	}

	/**
	 * Aligns the local list's current index and playback state with the service, then hands the
	 * local list to the service. When the service's list differs and is not the same playlist,
	 * nothing changes and the service keeps its own list.
	 */
	private void syncServicePlaylist(Playlist localPlaylist) {
		if ((audioService != null) && (localPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// This compares against the playlist field; both callers pass that field, so it
				// equals localPlaylist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// the service playlist only takes precedence if it is the
					// same playlist as the loaded one
					if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
						return;
					}

					// The service's own index is trusted only while it points at the service's
					// current item. Otherwise the item is looked up in the local list, first as an
					// item and then by uri. For example, if the service plays an item that sits at
					// index 4 locally, the local index becomes 4; a miss gives -1 and leaves the
					// local index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = localPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = localPlaylist.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (localPlaylist.isValidIndex(trackIndex)) {
						localPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copied whenever the service has a list, even when the lists were equal and no
				// index changed.
				localPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service had no list, so the service ends up holding
			// localPlaylist unless the early return fired.
			audioService.setPlaylist(localPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused for every message; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows a confirm dialog and, on OK, opens the system screen for write-settings access with
	 * request code 50. onActivityResult retries setSoundWithPermission with the stored code and
	 * index once that access is held.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String confirmMessage = getString(R.string.write_settings_permission_request);
		showConfirmDialog(confirmMessage, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}

			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the controls. Play, pause, previous, next,
	 * the title and both time texts get primaryColor; the shuffle and repeat icons get
	 * secondaryColor. If the theme lookup returns 0, the previous primaryColor is kept. Opaque
	 * white is also the int -1, so a white textColor from onToolbarSwatchReady takes the theme
	 * branch as well.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				android.content.res.Resources.Theme colorBackground = ThemeUtils.obtainTheme(this, themeId);
				primaryColor = ThemeUtils.getPrimaryColor(colorBackground);
			}
		} else {
			primaryColor = colorPrimary;
		}
		// Without a toolbar theme, the secondary color equals the primary color.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			android.content.res.Resources.Theme colorBackground = ThemeUtils.obtainTheme(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryColor(colorBackground, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony when setting a ringtone. Each failure shows its own toast. The work itself is
	 * done by SetRingtoneService, which gets the item, the playlist folder and the sound type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					} else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Makes trackIndex current locally. Then, when a service reference exists, it hands the
	 * service this list and sends the play intent for that index. Nothing is sent when the adapter
	 * has no item at the index or audioService is null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter != null) {
			item = listAdapter.getItem(trackIndex);
		}
		if (item == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// start playing the selected song
			Intent playIntent;
			String audioServiceAction = audioService.getPlayAction();
			playIntent = new Intent(audioServiceAction, null, this, audioService.getClass());
			playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Cleared so that the next setTrackTitle looks the title view up again; this also
			// makes refreshPlaybackUi refill the title.
			trackTitleView = null;
			// When no binding exists, the play intent doubles as the bind intent, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Lower-cases the literal, giving "audio"; getEventName appends "_event" to it, giving
	 * "audio_event".
	 */
	private static String getActivityTypeNameForAnalytics() {
		String activityTypeName = "Audio".toLowerCase();
		return activityTypeName;
	}

	private static String getEventName() {
		return getActivityTypeNameForAnalytics() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names for the toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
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
	 * statusText is set before the view check, so the saved title stays correct even when the
	 * controls layout is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and to save it
	 * afterwards. The manager is first seeded with a list built only from this screen's id, modes
	 * and owner class, and then the refresh spinner starts. A PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status stops the spinner.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio478586_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio478586/playlist_908941_613807_478586";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio478586_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio478586_track_files);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio478586_track_titles);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio478586_track_descriptions);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio478586_track_types);
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME",
				"Audio478586_playlist.json");
		expandIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the listIndex saved by savePlaybackState and handles pending auto-play if a
	 * service reference exists. If none exists, autoPlayTrack and autoPlayPending stay set for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(

			this, this, this, playlist, R.layout.audio_list_row_audio478586));

		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences localSettings = getPreferences(Context.MODE_PRIVATE);
		if (localSettings != null) {
			int index = localSettings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean activePlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list. A
				// service that is playing, on any list, or paused on this list is left alone, and
				// the request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && (!activePlaylistIsSame))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean activePlaylistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (activePlaylistIsSame == false))) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes; the scroll position and playback state go to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name must be the name of a RepeatMode constant, since valueOf accepts nothing
	 * else; a missing key gives OFF. The fallbacks to the playlist, then the service, then OFF
	 * apply only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Mirrors getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, reading -1 (no such row) as 0, plus the playlist's state
	 * and current index. refreshPlaylistAdapter reads listIndex back to restore the scroll
	 * position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// get index of top displayed item in the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * The gate for the control bar and for service broadcasts: true only when both objects exist
	 * and the service holds the same playlist as this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Before Android M, write-settings access counts as granted; from M on,
	 * Settings.System.canWrite reports the per-app switch the user sets in system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	// starts the refresh progress now, or once the refresh action exists
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again, then either shows live service state, when the service holds
	 * this list, or resets the controls to 0:00 and no_track. In the live branch, a prepared
	 * player sets the bar range to the duration, fills an unset title, shows position and duration
	 * (-1 shows 0:00), and starts the progress runnable if playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if ((audioService != null) && (isPlayingCurrentPlaylist())) {
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				// The service text replaces the title only when no title view is cached or no real
				// title is shown, so a message set by an ERROR broadcast stays. playTrack clears
				// trackTitleView, which forces this update after a new track starts.
				if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTime(timeText);

				int duration = audioService.getDuration();
				timeText = "0:00";
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				}
				setTotalTime(timeText);

				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each call. Only user drags seek, and only while this list
			// plays, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if ((fromUser) && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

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
	}

	/**
	 * Publishes the current list through the manager's static slot, then asks the manager to write
	 * the JSON file; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.action.SAVE", null,
				this, Audio478586_PlaylistManager.class);
		saveIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478586_playlist.json");
		Audio478586_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void stopBlinking() {
		if ((blinkHelper != null) && (currentTimeView != null)) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids name the action and item ids carry the row position, which
		// onContextItemSelected reads back. The groups are 6 track info, 1 ringtone (only with
		// telephony), 2 notification, 3 alarm and 4 share, and each is also gated by its enabled
		// flag. An invalid position adds no entries.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio478586_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code of the write-settings screen opened by
		// requestWriteSettingsPermission. The retry goes through setSoundWithPermission, which may
		// still ask for storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The play button hands the service this list and sends the play intent for the
				// list's current index, or for 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent;
				String audioServiceAction = audioService.getPlayAction();
				playIntent = new Intent(audioServiceAction, null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.prev) {
			// While the service plays this list, previous goes to the service. Otherwise only the
			// local cursor moves and the list is redrawn, without starting playback; next follows
			// the same split.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);

			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
			// playlist's field.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items built by onCreateTrackContextMenu carry the row position as their item id; -1 goes
		// to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// onPrepareDialog for dialog 3 reads gettingTrackInfo and starts the lookup; the spinner
		// stays until showTrackInfo or a failure removes it.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1:
				// Sound groups 1 to 3 go straight to setSoundWithPermission when write-settings
				// access is held, and through the settings screen first otherwise.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultTitleRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				// download the track and play it when the download completes
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						// Android matches PendingIntents by intent and request code, so the fresh
						// request codes from IdGenerator keep these two from replacing earlier
						// ones. The play intent carries the row index, playlist id, manager
						// prefix, an optional title, and a PendingIntent that loads this screen's
						// playlist file.
						int requestId = IdGenerator.nextId();
						String title = audioItem.title;
						Intent playIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", position);
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio478586_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", title);
						}
						Intent loadIntent = Audio478586_PlaylistManager.createLoadIntent(this, "Audio478586_playlist.json");
						playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// With the cache service bound, the download is requested directly.
						// Otherwise a DOWNLOAD intent starts the service with the same uri, the
						// autoplay flag and the autoplay intent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);

						} else {
							Intent cacheIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12:
				// download the track without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both just play the row.
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause, stop and restart act on the service only when the row is the current item
				// of the list the service holds. Otherwise the case breaks, and the item is still
				// reported as handled.
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18: {
				// Restart seeks the current item to 0 and clears its saved progress; for any other
				// row only the saved progress is cleared. The list is then redrawn so the row
				// shows the change.
				boolean doUpdateList = false;
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						doUpdateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						doUpdateList = true;
					}
					if (doUpdateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// A handled group that breaks instead of returning still ends here, so the event is
		// consumed even when nothing was done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio478586_activity_title);

		// if inflating the music controls fails, hide the stub and continue
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id declared by the inflated layout, so the R.id lookups of the
			// controls below find them.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// set up the play button
		if (playButton == null) {
			// Every control bar button reports to this activity's onClick.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// set up the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = ActivityIndexResolver.resolve(this);
		}

		boolean isTrackInfoOn = false;
		// Restores the track info dialog contents, the title, and the refresh flags saved by
		// onSaveInstanceState. A pending track info lookup also counts as showing track info when
		// the cache age is chosen below.
		if (savedInstanceState != null) {
			isTrackInfoOn = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isTrackInfoOn;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				isTrackInfoOn = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation, such as after a rotation,
		// does not start the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file with a
		// one-day maximum age, and a fixed list is built straight from the resource arrays. When
		// the manager is busy, the expandable flags are computed only on a fresh start.
		if (!Audio478586_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio478586_track_types, R.array.Audio478586_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long cachedPlaylistMaxAge = DateUtils.DAY_IN_MILLIS;
				if ((showingTrackInfo) || (isTrackInfoOn)) {
					// don't use a cached playlist while showing track info
					cachedPlaylistMaxAge = 0;
				}
				loadPlaylist(cachedPlaylistMaxAge);

			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio478586/playlist_908941_613807_478586";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio478586_track_files,
						R.array.Audio478586_track_titles, R.array.Audio478586_track_descriptions, R.array.Audio478586_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio478586_track_types, R.array.Audio478586_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The list the manager holds is shown until its running request reports.
			playlist = Audio478586_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistAdapter();
			if (Audio478586_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the theme branch of applyThemeColors, which derives the primary color from the
		// toolbar theme's background instead of using white.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Managed dialog ids: 2 is the track info dialog and 3 is the spinner shown while info
		// loads; other ids go to the superclass.
		switch (id) {
			case 2: {
				// track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView; onPrepareDialog fills it, and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new android.app.AlertDialog.Builder(this)

				.setCancelable(true).setView(trackInfoView)

				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onPrepareDialog from refilling the dialog and
						// stops the saved state from marking it as open.
						showingTrackInfo = false;
					}
				})

				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;
			}

			case 3: {
				// progress dialog while track info is loading
				ProgressDialog loader = new ProgressDialog(this);
				loader.setMessage(getString(R.string.getting_track_info));
				loader.setIndeterminate(true);
				loader.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the running lookup task and forgets the
						// item and the task.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}

				});
				result = loader;
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int overflowResId = R.menu.audio_list_options_menu;
		menuInflater.inflate(overflowResId, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info lookup and drops the service reference; the binding itself
		// is released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean result = false;
		// result stays false for unmatched ids and for the shuffle items, so
		// super.onOptionsItemSelected also sees them.
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistAdapter can return to it
				// when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share: {
				String trackDescription = "";
				// A prepared service supplies the text: its now-playing text, skipped when it is
				// no_track, plus the current item's uri if that item is remote. Otherwise the
				// local current item is described, and an empty result falls back to the default
				// title.
				if ((audioService != null) && (audioService.isPrepared())) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}

				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultTitleRes));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// The repeat items need a playlist; without one, result stays false and the
				// superclass handles the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
		}

		if (!result) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult) {
				result = true;
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// fill the track info dialog with the loaded values
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							String title = "";
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								title = trackInfoTitle;
							} else {
								title = getString(R.string.track_has_no_title);
							}
							tv.setText(title);
						}

						View header = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}

						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						header = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so that it runs after the view's
									// pending layout, restoring the offset saved in
									// trackInfoScrollY.
									scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}

						} else {
							if (header != null) {
								header.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3: {
				// start loading the track info
				final AudioItem pendingTrackInfo = gettingTrackInfo;
				if (pendingTrackInfo != null) {
					if (pendingTrackInfo.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml skips the fetch and shows
						// only its title and description.
						if (isNewHtml(pendingTrackInfo.uri)) {
							gettingTrackInfo = pendingTrackInfo;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

								@Override
								public void onTrackInfoReady(TrackMetadata metadata) {
									showTrackInfo(pendingTrackInfo, metadata);
								}
							};
							LiveStreamInfoTask detailsTask = new LiveStreamInfoTask(callback);
							trackInfoTask = detailsTask;
							detailsTask.execute(pendingTrackInfo.uri);

						} else {
							showTrackInfo(pendingTrackInfo, TrackMetadata.empty());
						}

					} else {
						gettingTrackInfo = pendingTrackInfo;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

							@Override
							public void onTrackInfoReady(TrackMetadata metadata) {
								showTrackInfo(pendingTrackInfo, metadata);
							}
						};

						if (pendingTrackInfo.isAsset()) {
							AssetAsyncTask assetTask = new AssetAsyncTask(callback);
							trackInfoTask = assetTask;
							try {
								String uri = pendingTrackInfo.uri;
								// Asset paths are joined with the playlist folder when one is set;
								// for example, folder "audio" and uri "t1.mp3" open
								// "audio/t1.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(afd);

							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}

						} else {
							FileAsyncTask fileTask = new FileAsyncTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(pendingTrackInfo.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle mode in the menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				item = shuffleSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// check the current repeat mode in the menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ones setSoundWithPermission requests. The stored pending index is
		// used because the result carries none, and the pending values are cleared whatever the
		// outcome.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable list is re-expanded if the manager's last
		// status was EXPANDED, or reloaded from its file if SAVED; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio478586_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long cachedPlaylistMaxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(cachedPlaylistMaxAge);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it shows; otherwise no offset is saved,
		// and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action unless a binding exists or is in progress;
		// onServiceConnected finishes the setup.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent startIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and
		// clears the field, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
			filter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
			filter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
			filter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the current state at once. With no service reference yet, this resets the controls
		// until onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written back unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio478586_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or still binding, and resets both flags so that onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A white toolbar leaves the control bar background unchanged, while the text color always
		// retints the controls.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) playerLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
	 * list, NOT_LOADED falls back to expanding from the resources, and an expanding error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced. A connected service without
				// a list counts as holding this screen's list; a missing service counts as not
				// holding it.
				boolean activePlaylistIsSame = false;
				if (audioService != null) {
					activePlaylistIsSame = true;
					if (audioService.getPlaylist() != null) {
						activePlaylistIsSame = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist localPlaylist = Audio478586_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					// The stored modes override whatever modes the loaded list carried.
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// savePlaylist also republishes the adopted list as the manager's current list
					// before asking for the file write.
					savePlaylist();

					// A service that held this screen's list gets the new instance, even if
					// syncServicePlaylist already handed it over.
					if (activePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkHelper != null) blinkHelper.start();
					}
				}

			} else if ("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved list, the list is rebuilt from the resources, which also
				// shows the spinner.
				expandPlaylist();

			} else if ("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean activePlaylistIsSame = false;
				if (audioService != null) {
					activePlaylistIsSame = true;
					if (audioService.getPlaylist() != null) {
						activePlaylistIsSame = audioService.getPlaylist().isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist localPlaylist = Audio478586_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (activePlaylistIsSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no list, so the spinner stops in either
				// case.
				stopRefreshProgress();

			} else if ("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusString = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}

	}

	/**
	 * Reflects service broadcasts in the control bar; every broadcast is ignored unless
	 * isPlayingCurrentPlaylist is true.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
				intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Paused shows play and blinks the time. Stopped zeroes the bar and time and
				// blanks a real title. Preparing shows the new title and the pause button with the
				// bar at zero. Playing refreshes everything, which restarts the progress runnable.
				// The list is redrawn after any state.
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) blinkHelper.start();
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked only when it is a real title; no_track stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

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

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else {
					// While the service is stopped, a new text blanks a real title instead of
					// showing it; for example, a stopped service announcing a track while "T" is
					// shown leaves the title empty.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);

			} else if ("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action)) {
				// The error text replaces the title, and refreshPlaybackUi keeps it, since it
				// refills only a missing or no_track title unless the cached title view was
				// cleared.
				String message = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

}
