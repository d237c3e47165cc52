/*
 * A playlist screen that mirrors and drives the shared AudioService for its own playlist. onCreate
 * builds the playlist directly from resources, or asks Audio479072_PlaylistManager for it, with
 * results arriving as local broadcasts. onStart binds the service and registers the receivers, and
 * onServiceConnected hands the playlist over and carries out any pending autoplay. The seek bar,
 * buttons and title follow the service only while it plays this same playlist, and show an idle
 * state otherwise. Track-info lookups run through managed dialogs 2 and 3, and setting a sound
 * goes through a write-settings step and then a storage-permission step, keyed by the
 * CONTEXT_MENU_* values.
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
import android.content.res.AssetFileDescriptor;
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click, track-selection and context-menu listener, and
 * refreshPlaylistView passes it three times to PlaylistAdapter for those roles.
 */
public class Audio479072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	
	/**
	 * Shared by all instances. isParentReachable asks it with the fixed theme name "material", so
	 * Up depends only on whether the start screen lists this class.
	 */
	private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Set in onCreate. Every receiver registered in onStart is unregistered through this same
	 * instance in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public String[] getParentClassNamesArray()
	{
		// AndromoActivity's Up handling checks that this class's own name appears in the returned
		// list, so Up here leads back to Activity000.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio479072_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The list this screen shows and hands to the service. It can be swapped for the service's
	 * copy on connect or for the manager's list on a broadcast, so code must read the field again
	 * rather than hold on to an old reference.
	 */
	private Playlist playlist;

	/**
	 * The last text passed to setTrackTitle. It is compared with the no_track string to tell
	 * whether the idle title is showing, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * ARGB white at alpha 0xdf (223 of 255, about 87 %) until applyToolbarColors runs.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources need the manager to build the list. It gates the cache load in
	 * onCreate, the save in onStop and the reload in onRestart, and it is restored from the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner is asked for before the refresh item exists. It is saved in the bundle,
	 * so a request made before recreation is still honoured afterwards.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem = null;

	/**
	 * Shows refresh progress by expanding the refresh item's action view. It may be called before
	 * the menu exists, because the request is then stored and replayed from onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu isn't there yet; start once it is created.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared so a menu created later doesn't start a spinner for work that has
		// already ended.
		startProgressWhenReady = false;
	}

	/**
	 * Null until onServiceConnected and again after onDestroy. Every use checks it, since the
	 * binder's reference may yield null as well.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Bound in onStart and in playTrackAt, and unbound in onStop. On connect it syncs the
	 * controls, shares the playlist with the service and uses up a pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		// ServiceConnection callbacks arrive on the main thread, so the view updates below run
		// directly. The order is controls, blink, playlist handoff, pending autoplay, then icons.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the service from the binder
			AudioServiceBinder binder = (AudioServiceBinder) service;
			// audioService may be null here, so each use below checks it first.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshed first so the controls show the service's state before the playlist
			// handoff.
			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Paused on this playlist: the time label blinks.
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0)
					{
						// The service has no playlist yet, so hand it ours.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSamePlaylist(currentPlaylist))
						{
							// The service may hold an expanded copy of this playlist; use it.
							playlist = currentPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					// Reset after use so a reconnect doesn't start the same track again.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnLoad = false;
					}
					else if (playFirstOnLoad)
					{
						playTrackAt(0);
						playFirstOnLoad = false;
					}
				}
			}

			// The icons follow the saved modes, not the service.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only this flag drops. bindRequested stays true, so onStart will not bind again until
			// onStop has reset both.
			serviceBound = false;
		}
	};
	/**
	 * Null until cacheConnection connects. The download, queue and delete menu actions then fall
	 * back to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the service from the binder
			AudioServiceBinder binder = (AudioServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// These file names set which files the cache service reads and writes for this screen.
			cacheService.mergeCache("audio_cache.dat");
			cacheService.openCache("Audio479072_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoadTask = null;
		}
	};
	/**
	 * Each run flips the time label's visibility, so repeated runs make it blink.
	 * titleBlinkVisible holds the state for the next run.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private CacheBinding cacheLoadTask;
	/**
	 * Starts false, so the first blink run hides the time label and the next one shows it again.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * These switches start true. onCreateTrackContextMenu checks them before offering each action,
	 * and onContextItemSelected checks them again before running it.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private int autoPlayTrack = -1;
	private boolean playFirstOnLoad;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Created with the activity on the main thread. Task callbacks post their dialog work here, so
	 * it runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Index of this screen in the start screen's list, used to name the source in share text. With
	 * -1, ActivityIndexResolver.resolve returns the app name instead.
	 */
	int shareSourceId = -1;

	private PlayerType streamSource = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private boolean serviceBound = false;

	private boolean bindRequested;
	/**
	 * These carry one sound request across the settings screen and the permission dialog: the
	 * CONTEXT_MENU_* type and the track index, both -1 when no request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private int lastRotation = -1;

	private Toast toast = null;

	/**
	 * The last swatch background applied to the controls bar. Opaque white is never stored here.
	 */
	private int toolbarColor;

	private void showToast(String message)
	{
		// Null or empty messages are ignored. One Toast is reused, so a new message replaces the
		// one showing instead of queuing behind it.
		if (message == null || message.length() <= 0) return;

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager == null)
		{
			// Without a telephony manager, assume a phone.
			return true;
		}

		// Phone model returns TYPE_GSM or TYPE_CDMA.
		// Wifi only model returns TYPE_NONE.
		int type = manager.getPhoneType();
		// Any type other than NONE, SIP included, counts as telephony.
		return (type != TelephonyManager.PHONE_TYPE_NONE);
	}

	// type: the CONTEXT_MENU_* group of the sound to set; also used as the permission request code.
	private void requestStorageForType(int type, int trackIndex)
	{
		// These are remembered so the permission and settings callbacks can finish the request.
		// Every way out of the flow resets both to -1.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		// Checked on every call, so a permission granted since the last attempt is used at once.
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			// A type outside the three sound groups matches no case and starts nothing, but the
			// pending values are still cleared below.
			switch (type)
			{
				case CONTEXT_MENU_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;

			return;
		}

		// True when the user has denied the permission before. The explanation dialog then leads
		// to the same request, and the negative button or a cancel drops it.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			// Explain to the user why the permission is needed.
			String message = getString(R.string.file_save_permission_request);

			showConfirmDialog(message, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type, which
							// onRequestPermissionsResult maps back to a RingtoneManager type.
							ActivityCompat.requestPermissions(Audio479072.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
		}
		else
		{
			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		}
	}

	/**
	 * Before Android M there is no runtime check, so writing is taken as allowed.
	 */
	private boolean canWriteSystemSettings()
	{
		boolean canWrite = true;

		// Settings.System.canWrite requires Android M
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stores the request, then offers the system write-settings screen. OK opens it, while the
	 * negative button or a cancel drops the request at once.
	 */
	private void requestWriteSettingsThenSet(int type, int itemIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri must name this app so the settings screen opens this
						// app's own entry.
						goToSettings.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
						// Request code 50 is matched in onActivityResult, which then goes on to
						// the storage permission step.
						startActivityForResult(goToSettings, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back or
	 * a tap outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks the request in this order: storage, playlist, index, item, live stream, telephony.
	 * Each failure shows its own toast and returns before any service is started.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		// Setting a sound needs mounted external storage; the service is not started otherwise.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		// An out-of-range index leaves audioItem null and ends in the could-not-get-selected-item
		// toast.
		if (playlist.isValidIndex(trackIndex))
		{
			audioItem = playlist.getItem(trackIndex);
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			return;
		}

		// Live streams are refused for all three types. On devices without telephony, only the
		// ringtone type is refused.
		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			// The service gets the item, the playlist folder and the RingtoneManager type.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			// The result is not awaited here. SetRingtoneReceiver is registered for the service's
			// RINGTONE_SET and ERROR actions.
			startService(intent);
		}
	}

	/**
	 * Looked up on first use and cached. updatePlayPauseButtons makes exactly one of the two
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Rebuilds the controls from the service every time. The idle state applies when there is no
	 * service or it is on another list. Otherwise the bar range, position, times and title come
	 * from the service, and a 1000 ms position updater runs while it plays.
	 */
	private void refreshPlayerUi()
	{
		// Looked up on every call because onStop clears the field. Without the controls layout,
		// nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// The controls reset to idle when there is no service or it is playing another playlist.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			// The idle clock is the literal "0:00" rather than formatTimeFor(0).
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);
		// When the service is not prepared, the bar is enabled but reset to 0, and the time labels
		// and title keep whatever they showed before.
		if (audioService.isPrepared())
		{
			// Max, progress and both time labels are all in milliseconds.
			seekBar.setMax(audioService.getDuration());

			// The service's title is taken only when no title view is cached or the idle text is
			// showing, so a message set by an ERROR broadcast is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getPosition();

			String timeString;

			// A position of -1 means the service has none yet, so the start is shown.
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);

				timeString = formatTimeFor(seekPosition);
			}
			else
			{
				seekBar.setProgress(0);

				timeString = "0:00";
			}

			setCurrentTimeText(timeString);

			int duration = audioService.getDuration();
			// A duration of -1 shows as 0:00.
			timeString = (duration != -1 ? formatTimeFor(duration) : "0:00");
			setTotalTimeText(timeString);

			// Keep updating the position while playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only when this playlist is the one playing. The label follows
		// the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(formatTimeFor(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// Only a service playing this playlist reaches here, so the buttons follow its isPlaying
		// state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while this playlist is the one playing; otherwise play
		// shows.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();

			// The label is shown again, so a stopped blink never leaves it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is bound, a playlist is loaded and the service's playlist is
		// the same one.
		return (
			audioService != null
				&&
				playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
		);
	}

	private boolean retainedForConfigChange;

	/**
	 * True while the info dialog should be on screen. It is saved and restored, so onPrepareDialog
	 * refills the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the info dialog's scroll view. onPrepareDialog applies it through a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These fields are the contents of the info dialog. A null or empty value hides that section's
	 * heading, rule and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * The running lookup. It is cancelled in onDestroy or when the progress dialog is cancelled,
	 * and it is null when no lookup runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being looked up. Non-null means dialog 3 should start or keep a
	 * lookup, and it is saved so a lookup can resume after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds the uri of the last item whose info dialog was shown. isNewBadHtml compares
	 * live-stream uris against it, and it survives recreation through the bundle.
	 */
	volatile String lastBadHtml;

	private String formatTimeFor(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * This repeats every 1000 ms while the service plays. It stops by itself once playback stops
	 * or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Either null ends the chain, because the runnable reposts itself only from its own
			// run.
			if (audioService == null) return;

			if (seekBar == null) return;

			int seekPosition = audioService.getPosition();

			String timeString;

			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);

				timeString = formatTimeFor(seekPosition);
			}
			else
			{
				seekBar.setProgress(seekPosition);

				timeString = "0:00";
			}

			setCurrentTimeText(timeString);

			// Keep updating the position while playing.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private TextView trackTitleView;

	/**
	 * statusText is updated even when the view is missing, so the saved state and the no_track
	 * checks follow the last requested title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Cached after the first lookup. Unlike trackTitleView, onStop does not clear it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	@Override
	protected void setContentView()
	{
		// AndromoActivity.onCreate calls this, so the layout exists once super.onCreate returns in
		// onCreate below.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate sets the layout and the action bar. Everything below depends on
		// audio_main having been inflated.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio479072_activity_title);

		// The stub is replaced by the music_controls layout. Once inflated, the stub is no longer
		// in the tree, so a null here means the controls are already in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id its layout declares.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// All these buttons go to this activity's onClick, which tells them apart by view id.
		if(playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);

		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null){
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null){
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// audio_main must contain R.id.recycler, because this class calls the recycler's methods
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The adapter's contents don't change the RecyclerView's own size, so item changes skip a
		// full relayout.
		recyclerView.setHasFixedSize(true);

		// Create a linear layout manager:
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is kept.
		if (shareSourceId == -1)
		{
			// For example, if this class is the third entry in activity_000_classes the id becomes
			// 2. If it is not listed, the id is -1, and share text then names the app.
			shareSourceId = ActivityIndexResolver.resolve(this);
		}

		boolean retrievingTrackInfo = false;

		// Dialog and title state are restored before the playlist is requested, so the cache age
		// below can take a pending info view into account.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a lookup was running. onPrepareDialog uses it again when the
			// progress dialog comes back.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			retrievingTrackInfo = pendingTrackInfoItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Runs after the controls stub has been inflated above, so the title view can be
				// found.
				setTrackTitle(statusText);
			}

			// Restored so onCreateOptionsMenu can resume a spinner that was running before
			// recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Read only on a fresh start. After recreation, autoPlayTrack keeps its initial -1.
		if (intent != null && savedInstanceState == null)
		{
			// A value of -1 means no track was requested. The value is used once, either when the
			// service connects or when the playlist view refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only the AutoPlayTrack extra can start playback from onCreate.
		playFirstOnLoad = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no second load is started.
		if (!Audio479072_PlaylistManager.isLoadingOrExpanding(this))
		{
			// No playlist manager is working on it, so load it here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio479072_track_types, R.array.Audio479072_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A pending track-info view or lookup passes 0 as the maximum cache age. Otherwise
				// the cached playlist may be up to 86400000 ms old (24 × 60 × 60 × 1000, one day).
				loadPlaylistFromCache((showingTrackInfo || retrievingTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This uses the same id and owner as expandPlaylist builds; keep the two in step.
				builder.id = "Audio479072/" + "playlist_908941_613807_479072";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio479072_track_files, R.array.Audio479072_track_titles, R.array.Audio479072_track_descriptions, R.array.Audio479072_track_types);
				// The saved modes are applied at build time, so a list built here starts with the
				// user's last shuffle and repeat choices.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// audioService is still null during onCreate, because binding happens in onStart,
				// so any autoplay is left to onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation these flags come from the bundle; only a fresh start reads them from
			// resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio479072_track_types, R.array.Audio479072_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The list the manager holds is shown until its running request reports.
			playlist = Audio479072_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();
			// Resume the spinner for an expansion that is still running.
			if (Audio479072_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys then change music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// An ad is loaded here and again from onDelayedAdLoad, which the base class posts after
		// onCreate.
		AdManager.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Opaque white tells applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(0xffffffff);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	/**
	 * Clearing audioService means later code cannot reach the service through this destroyed
	 * screen. Unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so it doesn't keep running after the screen is destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets primaryColor, used by play, pause, previous, next, the title and both times, and
	 * secondaryColor, used by the shuffle and repeat icons. It then tints every control that is
	 * present.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// 0xffffffff is the "no color" value here, so a contrasting color is taken from the
		// toolbar theme instead.
		if (toolbarColor == 0xffffffff)
		{
			// A resId of 0 means the theme has no toolbar_theme. primaryColor then keeps its
			// previous value, which starts as the translucent white default.
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				android.content.res.Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, resId);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarTheme);
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}
		// Shuffle and repeat icons use secondaryColor, which is the primary color blended with the
		// theme, to show their off state.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			android.content.res.Resources.Theme toolbarTheme = ThemeUtils.obtainTheme(this, resId);
			// Without a toolbar theme, secondaryColor stays equal to primaryColor, so the on and
			// off icon states look alike.
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
		}

		ImageView imageButton;
		imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null){
			// SRC_IN keeps the icon's shape and fills it with the given colour.
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null){
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textButton;
		textButton = (TextView)findViewById(R.id.track_title);
		if (textButton != null){
			textButton.setTextColor(primaryColor);
		}

		textButton = (TextView)findViewById(R.id.time_current);
		if (textButton != null){
			textButton.setTextColor(primaryColor);
		}

		imageButton = (ImageView)findViewById(R.id.prev);
		if (imageButton != null){
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.next);
		if (imageButton != null){
			imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageButton != null){
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null){
			imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textButton = (TextView)findViewById(R.id.time_total);
		if (textButton != null){
			textButton.setTextColor(primaryColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Keeps the controls in step with the service's local broadcasts: state changes, position
	 * ticks, title text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// An AudioService notification we've received.
			final String action = intent.getAction();

			// Broadcasts that concern another playlist are ignored.
			if (!isPlayingThisPlaylist()) return;

			if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
				intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant. valueOf throws for a null or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state)
				{
					// Preparing already shows the pause button, before playback starts, and sets
					// the clock back to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// The full refresh also restarts the 1000 ms position updater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						// Pausing keeps the position and the title. Only the buttons change, and
						// the clock label starts blinking.
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped track leaves an empty title, unless the idle text is already
						// shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				// The list is redrawn after every state change, so its rows are drawn again from
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ticks are dropped until refreshPlayerUi has looked up the bar again after a
				// restart.
				if (seekBar == null) return;

				// The position is in milliseconds, and 0 when the extra is missing.
				int seekPosition = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);

				seekBar.setProgress(seekPosition);

				String timeString = formatTimeFor(seekPosition);

				setCurrentTimeText(timeString);
			}
			else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
				// Empty text shows the idle title. Any text that arrives while stopped is blanked,
				// unless the idle title is already shown.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title as it is.
				String message = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. A loaded or expanded list replaces this screen's playlist,
	 * and the service's too unless the service is busy with another playlist. A missing cache
	 * starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced, so it compares against the old
				// list. It is true when the service has no playlist or has the same one.
				boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager passes the list through its static current playlist, not in the
				// intent.
				Playlist list = Audio479072_PlaylistManager.getCurrentPlaylist();

				if (list != null)
				{
					// The field is replaced before the comparison, so isEqualTo below compares the
					// service's list with the new one.
					playlist = list;
					// Playlists aren't stateful so we have to apply the most current changes to the playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null)
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null)
						{
							Playlist.prepare();

							// When the service holds another version of this playlist, the new
							// list's cursor moves to the track the service is on, so playback
							// survives the swap.
							if (!currentPlaylist.isEqualTo(playlist))
							{
								if (currentPlaylist.isSamePlaylist(list))
								{
									// Example: if the service copy's cursor 4 still holds the
									// service's current item, the new list's cursor becomes 4. If
									// it holds another item and the current item X sits at index 6
									// in the new list, the cursor becomes 6. If X is found neither
									// by value nor by uri, the index is -1.
									int index = currentPlaylist.getCurrentIndex();
									if (index == -1
											|| !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())
											)
									{
										// Match the service's current track in the new playlist.
										AudioItem item = audioService.getCurrentItem();
										if (item != null)
										{
											// The item is looked up by value first, then by its
											// uri alone.
											index = list.indexOf(item);
											if (index == -1)
											{
												index = list.indexOf(item.uri);
											}
										}
										else
										{
											index = -1;
										}
									}
									// An unmatched track leaves the new list's cursor where it is.
									if (list.isValidIndex(index))
									{
										list.setCurrentIndex(index);
									}
								}
								else
								{
									// The service plays another playlist; leave it alone.
									updateService = false;
								}
							}
							// The new list takes over the service's playback state, so the swap
							// doesn't reset it.
							if (updateService)
							{
								list.playbackState = audioService.getState();
							}
						}
						if (updateService)
						{
							audioService.setPlaylist(list);
							audioService.startIndex = 0;
						}
					}

					refreshPlaylistView();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// Only the loaded path saves here. Expansions are saved by the manager through
					// SAVE_AFTER_EXPANDING.
					savePlaylistToFile();

					if (wasPlaying)
					{
						audioService.setPlaylist(list);
						audioService.startIndex = 0;
					}

					// The refresh follows the handover, so the controls read the service's state
					// for the new list.
					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Paused on this playlist: the time label blinks.
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable cache, so the playlist is rebuilt from resources instead.
				expandPlaylist();
			}
			else if ("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same handover as PLAYLIST_LOADED, except that this branch does not save the
				// list, does not call refreshPlayerUi or restart the blink, and always stops the
				// spinner.
				boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist list = Audio479072_PlaylistManager.getCurrentPlaylist();

				if (list != null)
				{
					playlist = list;
					// Playlists aren't stateful so we have to apply the most current changes to the playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null)
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null)
						{
							Playlist.prepare();

							if (!currentPlaylist.isEqualTo(playlist))
							{
								if (currentPlaylist.isSamePlaylist(list))
								{
									int index = currentPlaylist.getCurrentIndex();
									if (index == -1
											|| !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())
											)
									{
										// Match the service's current track in the new playlist.
										AudioItem item = audioService.getCurrentItem();
										if (item != null)
										{
											index = list.indexOf(item);
											if (index == -1)
											{
												index = list.indexOf(item.uri);
											}
										}
										else
										{
											index = -1;
										}
									}
									if (list.isValidIndex(index))
									{
										list.setCurrentIndex(index);
									}
								}
								else
								{
									// The service plays another playlist; leave it alone.
									updateService = false;
								}
							}
							if (updateService)
							{
								list.playbackState = audioService.getState();
							}
						}
						if (updateService)
						{
							audioService.setPlaylist(list);
							audioService.startIndex = 0;
						}
					}

					refreshPlaylistView();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(list);
						audioService.startIndex = 0;
					}
				}

				// This runs even when no playlist came back, so the refresh spinner always stops
				// after an expansion.
				stopRefreshProgress();
			}
			else if ("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status string must name a PlaylistStatus constant. valueOf throws for any
				// other name.
				String statusString = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error stops the spinner. Load and save errors
							// leave it running or stopped as it was.
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart and cleared in onStop. Manager broadcasts sent while the screen is
	 * stopped are not delivered to it, which is why onRestart asks for the list again.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * maxAge is in milliseconds. The file name is shared with savePlaylistToFile, expandPlaylist
	 * and the download path.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		// The action is scoped to this screen's manager, and the matching result actions are those
		// in the playlistReceiver filter.
		final Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.action.LOAD", null, this, Audio479072_PlaylistManager.class);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479072_playlist.json");
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver carries the outcome. That
		// receiver exists only between onStart and onStop.
		startService(loadIntent);
	}

	private void savePlaylistToFile()
	{
		final Intent saveIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.action.SAVE", null, this, Audio479072_PlaylistManager.class);
		saveIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479072_playlist.json");
		// The manager takes the playlist from this static slot, so it must be set before the SAVE
		// intent starts.
		Audio479072_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Brings each playlist item's cache entry in line with the files on disk and with playback.
	 * activity must be set before execute, and results reach the list only through onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio479072 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			boolean changed = false;

			// There is nothing to sync without both a playlist and a cache service, so no change
			// is reported.
			if (activity.playlist == null || activity.cacheService == null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
				return Boolean.valueOf(changed);
			}

			// Read once per run, so a settings change made during a run takes effect on the next
			// run.
			boolean cacheEnabled = NetworkState.isCacheEnabled();
			boolean downloadsEnabled = NetworkState.isAutoDownloadEnabled();

			// With a service, cache states also follow the current item. Without one, only the
			// file checks run.
			if (activity.audioService != null)
			{
				boolean isPlayingThisService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// With another playlist playing, the empty item stands in, so no item in this list
				// counts as current.
				AudioItem currentItem = (isPlayingThisService) ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int itemCount = activity.playlist.size();

				for (int i = 0; i < itemCount; i++) {
					// A cancel stops the loop early; changes already made stay in place.
					if (isCancelled()) break;

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;
					boolean isCurrentItem = audioItem.matches(currentItem);

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A pinned entry whose file can't be confirmed is unpinned.
						if (cacheItem.pinned) {
							// A blank file name, a missing file or caching turned off all count as
							// not existing. With caching off, every pinned entry is therefore
							// treated as missing.
							boolean exists = false;
							if (cacheEnabled && activity.cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File checkFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
									exists = checkFile.exists();
								}
							}
							if (!exists) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = false;
							if (cacheEnabled && activity.cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File checkFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
									exists = checkFile.exists();
								}
							}
							if (exists) {
								// An existing file is marked downloaded again. changed is set
								// either way, so the list is redrawn.
								activity.cacheService.setDownloaded(uri, true);
							} else {
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState state = cacheItem.state;
						// Queued items are handed back only while downloads are enabled, and never
						// for live streams.
						if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
							// Hand queued items back to the cache service.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The same one-argument download call that the add-to-queue menu
								// action uses.
								activity.cacheService.download(audioItem.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark left on any item but the service's
							// current one is reset to STOPPED.
							if (isPlayingThisService && isCurrentItem) {
								// The current track keeps its state.
							} else {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The service's current item gets PLAYING, STREAMING or PAUSED to match the
					// player.
					if (isPlayingThisService && isCurrentItem)
					{
						// The PLAYING and STREAMING reset above skips this item, so its state is
						// set here from the player. A stopped player leaves the item's state as it
						// was found.
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else
			{
				// Without a service only the pinned and downloaded checks run. Queued, playing and
				// streaming entries are left as they are.
				int itemCount = activity.playlist.size();

				for (int i = 0; i < itemCount; i++)
				{
					if (isCancelled()) break;

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) continue;

					String uri = audioItem.uri;

					if (activity.cacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.pinned)
						{
							boolean exists = false;
							if (cacheEnabled && activity.cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File checkFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
									exists = checkFile.exists();
								}
							}
							if (!exists)
							{
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = false;
							if (cacheEnabled && activity.cacheService != null) {
								if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File checkFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
									exists = checkFile.exists();
								}
							}
							if (exists)
							{
								activity.cacheService.setDownloaded(uri, true);
							}
							else
							{
								activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object object) {

			// doInBackground always returns a Boolean, so the cast holds.
			boolean changed = (Boolean)object;

			// A cancelled task never touches the list.
			if (isCancelled()) return;

			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	@Override
	protected void onStart()
	{
		super.onStart();

		streamSource = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first connection is still pending. onStop
		// resets both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection's
			// callbacks then fill audioService.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and removed in onStop, so a null field means not
		// registered.
		if (audioServiceReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");

			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				// LocalBroadcastManager only delivers broadcasts sent inside this process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");

			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, localFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter localFilter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			localFilter.addAction("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.broadcast.ERROR");

			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, localFilter);
			}
		}

		// This also runs before the service connects, so the controls start idle.
		// onServiceConnected refreshes them again.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only an expandable playlist is saved, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio479072_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		// Cancelled so no background sync outlives the visible screen.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = null;

		// Unbind from the service
		if (serviceBound || bindRequested)
		{
			// bindRequested alone is enough to enter, because bindService has already been called
			// even if onServiceConnected has not run yet.
			unbindService(audioConnection);
			serviceBound = false;
			// Cleared together with serviceBound so the next onStart binds again.
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so progressUpdater stops and the views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner collapses on every stop. startProgressWhenReady is cleared as well, so a
		// later menu does not replay it.
		stopRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Every key written here is read back under the same name in onCreate.
		super.onSaveInstanceState(outState);
		// Only a running lookup saves its item, and onCreate treats the item's presence as a
		// lookup in progress.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is saved only while the info dialog is showing; onCreate
				// defaults it to 0.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload here. The manager's last status picks a fresh expansion
		// or a cache load.
		if (playlistExpandable)
		{
			// Ads are refreshed only on this expandable path.
			AdManager.refresh();

			PlaylistStatus status = Audio479072_PlaylistManager.getStatus(this);
			// EXPANDED rebuilds the list from resources, and SAVED reloads the saved file. Any
			// other status starts nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// This uses the same one-day limit (86400000 ms) as the first load in onCreate.
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list's scroll position, the playback state and the current track.
		savePlaylistState();

		retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// During a configuration change this runs after onPause, so the flag stays true until the
		// next onPause.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * The three sound groups, RINGTONE, NOTIFICATION and ALARM, also serve as permission request
	 * codes, which onRequestPermissionsResult maps back to RingtoneManager types.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ADD_TO_QUEUE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK_AGAIN = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_ITEM = 18;
	private static final int CONTEXT_MENU_DELETE_AUDIO = 19;

	/**
	 * Called once per id until removeDialog. Dialog 2 is kept and refilled by onPrepareDialog on
	 * each showing, while dialog 3 is removed after each lookup, so it is rebuilt and prepared
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// OK and cancel both clear the flag, so a later recreation does
								// not bring the dialog back.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case GETTING_TRACK_INFO_DIALOG:
				// Cancelling the progress dialog cancels the lookup. removeDialog drops the cached
				// dialog, so the next showDialog prepares a new lookup.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Without a running task, the cancel only dismisses the dialog. It stays
						// cached, and the next showDialog(3) still goes through onPrepareDialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before every showing. Dialog 3 starts its lookup here, so each showDialog(3) with a
	 * pending item starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:

				// There is nothing to fill when the info dialog isn't meant to show or its view
				// isn't inflated.
				if (!showingTrackInfo) return;
				if (trackInfoView == null) return;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				// A null or empty title shows the track_has_no_title text, so the title row is
				// never hidden.
				String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
				if (titleView != null)
				{
					titleView.setText(title);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section's heading, rule and text hide together when the value is null or
				// empty.
				if (trackArtist == null || trackArtist.length() <= 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (bodyView != null)
					{
						bodyView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (bodyView != null)
					{
						bodyView.setText(trackArtist);
						bodyView.setVisibility(View.VISIBLE);
					}
				}

				// Album, year and shoutcast follow the artist rule, each with its own view ids.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum == null || trackAlbum.length() <= 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (bodyView != null)
					{
						bodyView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (bodyView != null)
					{
						bodyView.setText(trackAlbum);
						bodyView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear == null || trackYear.length() <= 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (bodyView != null)
					{
						bodyView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (bodyView != null)
					{
						bodyView.setText(trackYear);
						bodyView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast == null || trackShoutcast.length() <= 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (bodyView != null)
					{
						bodyView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (bodyView != null)
					{
						bodyView.setText(trackShoutcast);
						bodyView.setVisibility(View.VISIBLE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);

				// The description uses the same rule with the test turned around, and it is the
				// only section that also restores the scroll offset.
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (bodyView != null)
					{
						bodyView.setText(trackDescription);
						bodyView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the restored offset can
							// take effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									// trackInfoScrollY is read when the runnable runs, so it uses
									// the offset restored by onCreate, or the 0 set for a new
									// lookup.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (bodyView != null)
					{
						bodyView.setVisibility(View.GONE);
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				// There is no item to look up, so the progress dialog is removed from a posted
				// runnable, outside this prepare call.
				if (pendingTrackInfoItem == null)
				{
					if (handler != null)
					{
						handler.post(new ClearTrackInfoRunnable(this));
					}
					return;
				}
				AudioItem audioItem = pendingTrackInfoItem;

				if (audioItem.type.isLiveStream())
				{
					// A live stream is queried only when its uri differs from lastBadHtml.
					// Otherwise the dialog opens with empty metadata.
					if (isNewBadHtml(audioItem.uri))
					{
						// Set again to the same item, so onSaveInstanceState keeps it while the
						// lookup runs.
						pendingTrackInfoItem = audioItem;
						LiveStreamInfoCallback callback = new LiveStreamInfoCallback(this, audioItem);
						LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
						trackInfoTask = task;
						// The task gets the stream uri. Its callback reaches this screen through
						// showTrackInfoDialog, provided the screen has not been collected.
						task.execute(audioItem.uri);
					}
					else
					{
						// The shared empty metadata takes the title-only branch in
						// showTrackInfoDialog.
						showTrackInfoDialog(audioItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetAsyncTask task = new AssetAsyncTask(callback);
						trackInfoTask = task;

						try
						{
							String filename = audioItem.uri;
							// Assets in a playlist folder open as folder/uri; a null or empty
							// folder uses the uri as it is.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
								filename = playlist.folder + "/" + filename;
							}

							// openFd throws IOException when the asset can't be opened. The error
							// path then shows the dialog with no metadata.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							// The task now owns the descriptor, and AssetAsyncTask closes it after
							// reading.
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// Both are cleared, so the posted error path shows the dialog without
							// a lookup still marked as running.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								// Posted rather than shown now, since this runs inside
								// onPrepareDialog.
								handler.post(new ShowTrackInfoErrorRunnable(this, audioItem));
							}
						}
					}
					else
					{
						FileAsyncTask task = new FileAsyncTask(callback);
						trackInfoTask = task;

						// Items that are not assets pass their uri to FileAsyncTask.
						task.execute(audioItem.uri);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Holds the activity weakly, so a pending post doesn't keep a destroyed screen alive. It does
	 * nothing once the activity is collected.
	 */
	private static class ShowTrackInfoErrorRunnable implements Runnable
	{
		private WeakReference<Audio479072> contextRef;
		private AudioItem audioItem;

		ShowTrackInfoErrorRunnable(Audio479072 context, AudioItem item)
		{
			contextRef = new WeakReference<Audio479072>(context);
			audioItem = item;
		}

		@Override
		public void run()
		{
			Audio479072 context = contextRef.get();

			if (context == null) return;

			// Null metadata takes the title-only branch of showTrackInfoDialog.
			context.showTrackInfoDialog(audioItem, null);
		}
	}

	/**
	 * Holds the activity weakly, like ShowTrackInfoErrorRunnable.
	 */
	private static class ClearTrackInfoRunnable implements Runnable
	{
		private WeakReference<Audio479072> contextRef;

		ClearTrackInfoRunnable(Audio479072 context)
		{
			contextRef = new WeakReference<Audio479072>(context);
		}

		@Override
		public void run()
		{
			Audio479072 context = contextRef.get();

			if (context == null) return;

			context.removeDialog(GETTING_TRACK_INFO_DIALOG);
		}
	}

	/**
	 * True for any non-null value that differs from the one stored in lastBadHtml.
	 */
	private boolean isNewBadHtml(String html)
	{
		// Example: after the dialog for uri U has been shown, lastBadHtml is U, so isNewBadHtml(U)
		// is false, and asking again for that live stream opens the dialog with empty metadata
		// instead of a new query.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Holds the activity weakly, so a finished task only reaches a screen that still exists.
	 */
	private static class TrackInfoCallback implements TrackInfoTask.Callback
	{
		private WeakReference<Audio479072> contextRef;
		private AudioItem audioItem;

		TrackInfoCallback(Audio479072 context, AudioItem item)
		{
			contextRef = new WeakReference<Audio479072>(context);
			audioItem = item;
		}

		@Override
		public void onTrackInfoReady(TrackMetadata metadata)
		{
			Audio479072 context = contextRef.get();

			if (context == null) return;

			context.showTrackInfoDialog(audioItem, metadata);
		}
	}

	/**
	 * Holds the activity weakly, like TrackInfoCallback.
	 */
	private static class LiveStreamInfoCallback implements TrackInfoTask.Callback
	{
		private WeakReference<Audio479072> contextRef;
		private AudioItem audioItem;

		LiveStreamInfoCallback(Audio479072 context, AudioItem item)
		{
			contextRef = new WeakReference<Audio479072>(context);
			audioItem = item;
		}

		@Override
		public void onTrackInfoReady(TrackMetadata metadata)
		{
			Audio479072 context = contextRef.get();

			if (context == null) return;

			context.showTrackInfoDialog(audioItem, metadata);
		}
	}

	/**
	 * May be called from a task callback. The dialog work is posted to handler, which was created
	 * on the thread that built this activity.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Cleared first, so a later prepare of the progress dialog removes it instead of starting
		// another lookup.
		trackInfoTask = null;
		// trackInfoTask and pendingTrackInfoItem are cleared before anything is posted, so the
		// fields already read as idle when the callback returns.
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcast = "";
					// Null metadata (the error path) and the shared empty instance both show the
					// title only, with no stream status.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");

						// For title T and song S, the title reads T, a blank line, then S. An
						// empty song title leaves T alone.
						if (metadata.getSongTitle().length() > 0)
						{
							trackTitle = audioItem.title + newline + newline + metadata.getSongTitle();
						}
						else
						{
							trackTitle = audioItem.title;
						}

						// Five lines: online status, current and limit listeners, peak listeners,
						// maximum listeners, then bitrate.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
					}
					// trackShoutcast holds either the five formatted status lines or an empty
					// string. A metadata.status of 0 reads offline, and any other value reads
					// online.
					trackShoutcast = shoutcast;

					// Artist, album and year are always blank on this path, so those sections
					// hide. Only the title, the stream status and the description can show.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// Storing the uri makes isNewBadHtml reject it, so asking again for the same
					// live stream takes the empty-metadata path instead of a new query.
					lastBadHtml = audioItem.uri;
				}
			});
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			// valueOf throws for a stored name no constant matches and never returns null. The
			// fallbacks below therefore run only when prefs is null.
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// When nothing is stored, the default name OFF is read, so a fresh install returns
			// OFF.
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			// The same rule as getSavedRepeatMode: valueOf throws on an unknown name, and the
			// fallbacks run only without prefs.
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private android.content.SharedPreferences getPlayerPrefs()
	{
		// This one file holds REPEAT_MODE and PLAYLIST_MODE for the getSaved and apply methods.
		return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Writes to the activity's own preferences from getPreferences, which is a different file from
	 * getPlayerPrefs.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// A value of -1 means no row is fully visible, so the top is used.
			int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topPosition == -1)
			{
				topPosition = 0;
			}

			// These are activity-private preferences. refreshPlaylistView reads listIndex back
			// from the same file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor state = prefs.edit();
				if (state != null)
				{
					// Example: when rows 0 to 2 are partly hidden and row 3 is the first fully
					// shown, listIndex is 3, and refreshPlaylistView later scrolls back to row 3.
					state.putInt("listIndex", topPosition);
					if (playlist != null)
					{
						state.putString("playerState", playlist.playbackState.name());
						state.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the state is stored before onPause returns.
					state.commit();
				}
			}
		}
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved top row, then uses up a pending
	 * autoplay if the service is already bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as all three adapter listeners, and the row layout is specific
			// to this screen.
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio479072)
			);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int topPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topPosition);
			}
		}

		// Autoplay needs both a playlist and a service. Without them the request waits for
		// onServiceConnected.
		if (playlist == null || audioService == null) return;

		// An explicit track request takes priority over playFirstOnLoad.
		if (autoPlayTrack >= 0)
		{
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// The track starts only if the service is active, or paused on another playlist. A
			// pause on this playlist is left alone.
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
			{
				playTrackAt(autoPlayTrack);
			}
			// Used up whether or not playback started.
			autoPlayTrack = -1;
		}
		else if (playFirstOnLoad)
		{
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
			{
				playTrackAt(0);
			}
		}
		else
		{
			return;
		}

		playFirstOnLoad = false;
	}

	/**
	 * Moves the cursor, points the service at this playlist and then sends a play action with the
	 * index. If the adapter has no item at that index, nothing is sent to the service.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// The cursor moves before the item lookup, so it moves even when no adapter item
			// exists.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, which refreshPlaylistView keeps pointed at the same
		// playlist.
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (item == null) return;

		if (audioService != null)
		{
			// Make sure the service plays this playlist.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The track index goes in the intent; the service reads it together with the playlist
			// set above.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// This forces refreshPlayerUi to take the title from the service. It only does so when
			// trackTitleView is null or no title is shown.
			trackTitleView = null;

			// Not bound yet, so bind with the same intent and let onServiceConnected refresh the
			// controls.
			if (!serviceBound)
			{
				bindRequested = true;
				// The same play intent also serves as the bind intent.
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, redraws the list,
	 * updates the icon, stores the mode and shows the message if there is one.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reshuffles this screen's list.
				playlist.shuffle();
			}
		}

		Playlist list = null;
		if (audioService != null)
		{
			list = audioService.getPlaylist();
		}
		if (list != null)
		{
			list.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only reshuffle the service's list when it differs from ours.
				boolean shouldReshuffle = (this.playlist == null) ? true : !list.hasSameOrder(this.playlist);
				// The service often holds this very object, since onServiceConnected and
				// playTrackAt hand it over. In that case it was already shuffled above, and a
				// second shuffle is skipped.
				if (shouldReshuffle)
				{
					list.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor state = prefs.edit();
			if (state != null)
			{
				// Stored under PLAYLIST_MODE, which getSavedShuffleMode reads.
				state.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getSavedShuffleMode read already sees
				// the new mode.
				state.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) return;

		int color = 0;

		// SHUFFLE keeps the current drawable and only takes the active color. Other modes show the
		// plain icon in the off color.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode and not on its playlist
	 * object.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor state = prefs.edit();
			if (state != null)
			{
				// Stored under REPEAT_MODE, which getSavedRepeatMode reads.
				state.putString("REPEAT_MODE", repeatMode.name());
				state.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) return;

		int color = 0;

		// ONE_TRACK and ALL_TRACKS end with the active color, and OFF with the off color.
		switch (repeatMode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Back from the write settings screen.
				if (canWriteSystemSettings())
				{
					// Both pending values must still be set. A cancelled dialog or an earlier
					// result will have reset them to -1.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					{
						// This goes back into the storage step, which may open the permission
						// dialog in turn.
						requestStorageForType(pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					// Access was refused, so the pending request is dropped.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// These codes are the types passed to requestStorageForType.
			case CONTEXT_MENU_RINGTONE:
				// A denied or empty result falls through to the reset below, and no message is
				// shown.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared on every result, granted or not, so a later callback
		// can't reuse a stale track index.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bodyColor, int titleColor)
	{
		// Opaque white counts as no swatch color and leaves the controls' background unchanged.
		if (bodyColor != 0xffffffff)
		{
			// The base class passes -1 for an unset colour, which is the same int as 0xffffffff,
			// so an unset background is skipped by the test above.
			toolbarColor = bodyColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// titleColor comes from textColorPrimaryInverse. When it is -1, applyToolbarColors takes
		// its colours from the toolbar theme instead.
		applyToolbarColors(titleColor);
	}

	/**
	 * Negative positions are ignored. Otherwise a tap plays the row at once through playTrackAt.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		if (position < 0) return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// The item id carries the track position. onContextItemSelected reads it back as the
			// index, and reads the group id as the action.
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with telephony, the same rule
		// startSetRingtoneService enforces.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play needs a bound service, and without one the tap does nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current track, or from 0 when there is no playlist.
				serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause and stop go to the service whichever playlist it is playing.
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When another playlist is playing, prev and next only move this list's cursor and
			// redraw it.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// previous() and next(MANUAL) only move the cursor here. Nothing plays until Play
				// is pressed, and Play then starts from that cursor.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the saved mode, so it stays in step with what the icon shows.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle: off -> one track -> all tracks -> off
			switch (getSavedRepeatMode())
			{
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Item ids are the track positions set in onCreateTrackContextMenu. An id of -1 is not a
		// track and goes to the superclass.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == (-1))
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					// Write-settings access comes first. requestStorageForType then handles the
					// storage permission and starts the service.
					if (canWriteSystemSettings())
					{
						requestStorageForType(CONTEXT_MENU_RINGTONE, menuItemIndex);
					}
					else
					{
						requestWriteSettingsThenSet(CONTEXT_MENU_RINGTONE, menuItemIndex);
					}

					return true;
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSystemSettings())
					{
						requestStorageForType(CONTEXT_MENU_NOTIFICATION, menuItemIndex);
					}
					else
					{
						requestWriteSettingsThenSet(CONTEXT_MENU_NOTIFICATION, menuItemIndex);
					}

					return true;
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSystemSettings())
					{
						requestStorageForType(CONTEXT_MENU_ALARM, menuItemIndex);
					}
					else
					{
						requestWriteSettingsThenSet(CONTEXT_MENU_ALARM, menuItemIndex);
					}

					return true;
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					// errorString 0 means no error toast.
					int errorString = 0;
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							String nowPlaying = buildNowPlayingText(audioItem);

							// An item that yields no text falls back to naming the share source.
							if (nowPlaying.length() == 0)
							{
								// With shareSourceId -1, resolve returns app_name, so the text
								// becomes listening_to with the app's name.
								String source = ActivityIndexResolver.resolve(this, shareSourceId);
								nowPlaying = getString(R.string.listening_to, source);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							errorString = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorString = R.string.error_no_playlist;
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
					else
					{
						if (errorString != 0)
						{
							Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
						}
					}

					return true;
				}
				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(menuItemIndex);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// showDialog leads to onPrepareDialog, which starts the lookup for
						// pendingTrackInfoItem.
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;

			case CONTEXT_MENU_PLAY_TRACK:
			case CONTEXT_MENU_PLAY_TRACK_AGAIN:
				// Both play entries go through playTrackAt, so replaying a row works the same as
				// tapping it.
				playTrackAt(menuItemIndex);

				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PAUSE_TRACK:
				// Pause applies only when this row is the service's current track on this same
				// playlist. Otherwise the switch breaks, and the method still returns true.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case CONTEXT_MENU_STOP_TRACK:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Fresh request codes keep each PendingIntent distinct. With flags 0, a
						// PendingIntent with a matching code and intent would be reused instead.
						int notifyId = IdGenerator.nextId();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", menuItemIndex);
						intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
						if (list != null)
						{
							// The owner class name goes to the service as the playlist id.
							intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", list.ownerClassName);
						}
						intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio479072_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", title);
						}
						// A pending load of this screen's saved playlist file travels with the
						// play intent, with its own fresh request code.
						Intent loadIntent = Audio479072_PlaylistManager.createLoadIntent(this, "Audio479072_playlist.json");
						intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent operation = PendingIntent.getService(this, notifyId, intent, 0);

						if (operation != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, operation);
							}
							else
							{
								// Without a bound cache service, the same request goes by intent,
								// with AUTOPLAY true and the play PendingIntent.
								Intent serviceIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
								serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", operation);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				// The menu event counts as handled even when the item can't be downloaded.
				return true;

			case CONTEXT_MENU_ADD_TO_QUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
							// AUTOPLAY false only queues the download.
							serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);

							startService(serviceIntent);
						}
					}
				}
				return true;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null)
					{
						// Cancelling needs the bound cache service. Without it nothing happens,
						// but the event is still consumed.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case CONTEXT_MENU_DELETE_AUDIO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				return true;

			case CONTEXT_MENU_RESET_ITEM:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// On the playing playlist the player also seeks to the start; otherwise only
					// the saved position is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						// On another playlist only the stored progress is reset, and only when the
						// cache service is bound.
						cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Reached after a break: a feature switch was off, or pause or stop did not apply. The
		// event still counts as handled.
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present. For example, title T, artist R
	 * and year Y give "T (R, Y)". The uri is added when showUri says so, and the result is always
	 * wrapped in listening_to, even when empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String status = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					// All three parts present give "T (A, R, Y)", and album alone gives "T (A)".
					status = audioItem.title + " (";

					if (hasAlbum)
					{
						status += album;
						if (hasArtist)
						{
							status += ", " + artist;
						}
						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasArtist)
					{
						status += artist;
						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasYear)
					{
						status += year;
					}
					status += ")";
				}
				else
				{
					status = audioItem.title;
				}

				// Remote items get their uri after a space, so title T, artist R, year Y and uri U
				// give "T (R, Y) U".
				if (audioItem.isRemote())
				{
					if (status.length() > 0)
					{
						status += " ";
					}
					status += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				// Without a title the uri alone is used, whether or not the item is remote.
				status = audioItem.uri;
			}
		}

		status = getString(R.string.listening_to, status);

		return status;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			// With sharing off, the share item is removed rather than hidden.
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set. A progress start requested
		// before the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// AndromoActivity returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Marks the checked entries each time the menu opens, reading the stored modes rather than the
	 * playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (itemShuffleMode != null)
		{
			SubMenu subMenu = itemShuffleMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Checks the submenu entries that match the saved modes.
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				MenuItem shuffleMenuItem = subMenu.findItem(itemId);
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem itemRepeatMode = menu.findItem(R.id.repeat_mode);
		if (itemRepeatMode != null)
		{
			SubMenu subMenu = itemRepeatMode.getSubMenu();
			if (subMenu != null)
			{
				int itemId;

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatMenuItem = subMenu.findItem(itemId);
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
					// This only scrolls. The list position is saved later, in onPause.
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// The shuffle entries leave handled false, so the event also goes to the base class,
			// and the method may return false even though the mode was applied.
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries need a playlist. Without one nothing changes, and the event
				// goes to the base class.
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				String playing = "";
				// A prepared service supplies the title; otherwise the current item of this list
				// is described.
				if (audioService != null && audioService.isPrepared())
				{
					String currentTitle = audioService.getNowPlayingText();

					// The idle no_track title is never shared as if it were a track.
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						playing = getString(R.string.listening_to, currentTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (playing.length() > 0)
						{
							playing += " ";
						}
						playing += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// A null current item still yields the listening_to text with an empty part,
					// because buildNowPlayingText accepts null.
					playing = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Empty text falls back to naming the share source.
				if (playing.length() == 0)
				{
					String source = ActivityIndexResolver.resolve(this, shareSourceId);
					playing = getString(R.string.listening_to, source);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playing);
				startActivity(sendIntent);
				handled = true;
			}
			break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView restores it when the
				// expanded list arrives.
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		if (handled)
		{
			return true;
		}
		else
		{
			// Unhandled items, the shuffle entries among them, go to AndromoActivity, which
			// handles Home for Up navigation.
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Seeds the manager with a playlist that carries this screen's id, owner and modes, then asks
	 * it to build the items from the four resource arrays and save them to the json file. The
	 * result comes back to playlistReceiver as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent("app.priletor.murottalJuz29MP3.Audio479072.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479072_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This must stay equal to the id built in onCreate for non-expandable playlists.
		builder.id = "Audio479072/" + "playlist_908941_613807_479072";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager reads this seed playlist (id, owner and modes) when the EXPAND intent runs,
		// so it must be set before startService.
		Audio479072_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479072_track_files);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479072_track_titles);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479072_track_descriptions);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479072_track_types);
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479072_playlist.json");
		loadIntent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		// If the menu isn't created yet, this only sets startProgressWhenReady.
		startRefreshProgress();
	}

}
