/*
 * Drives the audio player screen for one playlist, which comes from the playlist manager service
 * or is built here from resource arrays and is shown in a RecyclerView. The screen binds to
 * AudioService and a cache service and hands its list to the player. It mirrors local broadcasts
 * from the player and the manager into the seek bar, title, buttons and a paused blink. Row
 * context menus set sounds behind permission prompts, share, download, or fetch metadata into an
 * info dialog. Shuffle and repeat modes persist in preferences and are pushed to both the list and
 * the service.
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

import app.priletor.murottalJuz29MP3.AudioService.PlaybackState;
import app.priletor.murottalJuz29MP3.CacheItem.CacheState;
import app.priletor.murottalJuz29MP3.Playlist.AdvanceReason;
import app.priletor.murottalJuz29MP3.Playlist.PlaylistSource;
import app.priletor.murottalJuz29MP3.Playlist.RepeatMode;
import app.priletor.murottalJuz29MP3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's row-tap and
 * context-menu listener, so all of those events arrive in this one class.
 */
public class Audio479904 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledFlag = true;
	/**
	 * One checker shared by every instance; isParentReachable passes it this activity and the
	 * "material" argument.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();
    /**
     * Index of this screen, resolved once in onCreate while it is still -1. Share texts pass it to
     * ActivityIndexResolver when no track can be described.
     */
    int activityIndex = -1;
    /**
     * Holds the sound type of a request that is waiting on a prompt: 1 for ringtone, 2 for
     * notification, 3 for alarm, or -1 when nothing is pending. The same number is used as the
     * permission request code, so onRequestPermissionsResult can switch on it directly.
     */
    private int permissionRequestCode = -1;
    /**
     * -1 means no sound request is pending. Set together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint of the play, pause, prev and next buttons, the title, both time texts, and an active
     * shuffle or repeat indicator. applyToolbarTheme replaces the starting value in onCreate and
     * again whenever a swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off. applyToolbarTheme derives
     * it from the toolbar theme and falls back to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls. It is set only when onToolbarSwatchReady gets a dominant
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * Set when the service connects and nulled only in onDestroy. Binding is asynchronous, so
     * every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. onStop reads it,
     * together with the request flag, to decide whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Raised as soon as bindService is called, before any connection arrives, so neither onStart
     * nor playTrackAt binds a second time while the first bind is pending.
     */
    private boolean serviceBindRequested = false;

	/**
	 * True while the info dialog is meant to be open. It survives recreation, affects the load age
	 * chosen in onCreate, and is lowered by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. Every new item resets it to 0,
     * onSaveInstanceState stores the live value, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * The list shown on screen. After onServiceConnected adopts the service's list, this is the
     * very object the service holds, so an index move made by either side shows in both.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept apart from the view so it survives recreation
     * and can be compared with the no-track string by the Stopped and now-playing rules.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. onStop and playTrackAt null it, so the next setTrackTitle
     * finds the view again.
     */
    private TextView titleView;

    /**
     * These flags gate both the context menu entries and their handlers. They start true, and this
     * class never changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean showShareMenu = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache sync. onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility that the next blink tick applies before flipping it, so successive ticks
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    private TextView blinkView;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

	/**
	 * All three receivers register here, so they hear only broadcasts sent inside this app's
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * The info* strings feed the track info dialog. onPrepareDialog hides every section whose
     * string is null or empty, and all six strings are saved across recreation.
     */
    String infoTitle;
    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its texts,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose metadata is being fetched. While it is non-null, onSaveInstanceState stores it,
     * onCreate treats the restart as restoring track info, and onPrepareDialog reads it to pick
     * and start the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup. It is kept so the progress dialog's cancel listener and
     * onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackDownloadCallback.onError for codes -3 and -1 and saved under LastBad7Html. A
     * live stream whose URI equals it is not queried again.
     */
    volatile String trackErrorMessage;
    /**
     * True when the resource arrays describe a list that the manager must expand. It makes
     * onCreate load rather than build the list, and it drives the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play index 0 once both the list and the service exist. onCreate starts
     * it as false.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set when the cache service connects. Download and delete fall back to intents while it is
     * null; cancel and the progress reset need it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Raised by onRetainCustomNonConfigurationInstance and lowered again at the next onPause.
     */
    private boolean configurationChanging;
    /**
     * Dropped together with the cache service connection.
     */
    private CacheBinding cacheObserver;

    /**
     * Found in onCreate. Several handlers call getAdapter on it directly, so it must be set before
     * any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is null before the menu exists and whenever the list is not
     * expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu replays it, and it
     * survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the list is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Control views, each looked up on first use and then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the progress dialog. Preparing this dialog is what starts the lookup for
     * pendingTrackInfoItem.
     */
    private static final int PREPARE_TRACK_INFO_DIALOG = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the screen's
     * list and may be handed to the service, a failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist loaded: refresh GUI
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, not from the loaded file, so a freshly loaded list
                // keeps the shuffle and repeat modes the user last picked.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager hands the list over through its static slot, not inside the intent.
                Playlist loaded = Audio479904_PlaylistManager.getLastPlaylist();

                if (loaded != null)
                {
                    // The service match above was taken against the previous playlist and must be
                    // computed before this assignment. It tells whether the service held the list
                    // being replaced, not the one just loaded.
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // This call may already give the list to the service, after copying the
                    // service's current index and play state into it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // The list is written back with the preference modes now applied to it.
                    savePlaylist();

                    // A service with no playlist counts as a match and receives this list. A
                    // service playing another source keeps its own.
                    if (playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a list to the service in this class also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    // Redraws the seek bar, buttons and title against the new list.
                    refreshPlaybackUi();

                    // Restores the paused blink when the service holds this list paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded: expand it
                expandPlaylist();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Full playlist expanded: refresh GUI
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same hand-over as for a loaded list, but nothing is saved here because the
                // expand request set SAVE_AFTER_EXPANDING.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();

                // Read the same way as for a load, because the manager keeps the expanded list in
                // its static slot.
                Playlist loaded = Audio479904_PlaylistManager.getLastPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Keeps the service's current track selected in the expanded list when the
                    // service plays the same source.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playlistMatchesService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An ERROR broadcast without a STATUS extra is ignored.
                String status = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The STATUS extra must be a PlaylistStatus name. Only an expansion error
                    // stops the refresh spinner; other errors leave the list as it was.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue)
                    {
                        case ERROR_SAVING:
                            break;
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
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts into the controls. State changes switch the buttons, blink and
     * title; position updates move the seek bar; now-playing text or errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list's playback are ignored so they don't drive this
            // screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
                intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; a missing or unknown name makes
                // valueOf throw.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);

				switch (playbackState)
                {
                    case Preparing:
                        // Initial display
                        if (audioService != null)
                        {
                            // While a track prepares, the title switches to the service's current
                            // text and the progress restarts at zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the seek range for the new track and restarts the
                        // once-a-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current time blinks for as long as playback stays paused.
                        startBlinking();
                        break;
                    case Stopped:
                        // Show 0 progress
                        resetProgress();
                        // Show play button
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Every row is redrawn so the highlighted current track follows the service.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION counts as 0. The same value drives both the bar and
                    // the time text.
                    int position = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String track = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows the no-track text. While stopped, any other text is
                // blanked, the same rule as the Stopped state.
                if (track == null || track.length() == 0)
                {
                    track = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    track = "";
                }

                // setTrackTitle also stores the text in statusText, which the Stopped rule and
                // refreshPlaybackUi compare against.
                setTrackTitle(track);
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets a sound in two steps behind permission prompts. The type (1 ringtone, 2 notification, 3
     * alarm) and trackIndex are parked in fields so the dialog callbacks and
     * onRequestPermissionsResult can finish the job. Every path that ends the request sets both
     * fields back to -1.
     */
    private void startSetSound(final int type, int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Storage write access is checked first. The explanation dialog appears only when the
        // system reports that the user has already declined once; otherwise the prompt is
        // requested directly.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's button listener switches on which button was pressed; only
            // the positive one goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still holds the type here, so the
                                    // answer arrives in onRequestPermissionsResult under 1, 2 or
                                    // 3.
                                    ActivityCompat.requestPermissions(Audio479904.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Closing the dialog with back or an outside tap also drops the
                            // request, the same as the cancel button.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // The type doubles as the permission request code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Storage access is already granted, so the sound is set at once. Any other type value
            // does nothing but still clears the pending request.
            switch (type)
            {
                // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types. For example, type 2 with index 4 sets row 4 as the notification sound.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before opening the system write-settings screen. Request code 50 ties the result to
     * onActivityResult. The positive button keeps type and index for that return; every other
     * outcome drops them.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen opens for this package so the user can grant
                            // write access. onActivityResult checks the access again on return.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved list. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.action.LOAD", null, Audio479904.this, Audio479904_PlaylistManager.class);

        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479904" + "_playlist.json");
        // onCreate passes 0 while track info is being restored and ONE_DAY_MILLISECS otherwise;
        // onRestart passes one day.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        // The answer comes back asynchronously as a manager broadcast handled by
        // PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling itself once it
     * doesn't. refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Update progress indicator
                if (seekBar != null)
                {
                    // The seek bar's max comes from getDuration in refreshPlaybackUi, so this
                    // position is on the same scale.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // -1 means the service has no position; the seek bar clamps it to its
                        // minimum, 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The check comes after drawing, so the last position is shown once even when
                    // playback has just ended.
                    if (audioService.isPlaying())
                    {
                        // Loop for updates
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binds the screen to AudioService. On connect it refreshes the controls, reconciles the
     * screen's list with the service's list, and runs any pending auto-play; on disconnect only
     * the bound flag drops.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder) service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the reconciliation below, so the controls first reflect the screen's
            // list as it was.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service takes this list without auto-resume. A service on the same
                // source keeps its own list instance and the activity adopts it, so both share one
                // current index. A service on another source is left alone.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Don't overwrite playlist if service is already playing
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted object too, so the row highlights
                        // follow the index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An AutoPlayTrack index from the launching intent wins over autoPlayOnLoad. Each
                // is used once.
                if (pendingAutoPlayTrack >= 0)
                {
                    // playTrackAt hands this list to the service and sends the PLAY intent for the
                    // index.
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }

            // The indicators are redrawn from the stored modes after any adoption.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops, so onStop skips unbindService for a connection that is
            // already gone.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service through the same AudioServiceBinder type that the player uses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder) service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is merged before this screen's own cache file is opened.
            audioCacheService.mergeCache("audio_cache.dat");
            // Both cache file names are set as soon as the service connects.
            audioCacheService.openCache("Audio479904_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The observer belongs to the connection and goes away with it.
            cacheObserver = null;
        }
    };

    /**
     * Seeds the manager with a list built without tracks that carries the asset path, current
     * modes and owner class. The manager is then asked to fill it from the resource arrays. The
     * spinner runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479904_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio479904.this);

        // The same id as the list onCreate builds from resources, so both paths describe one list.
        playlistBuilder.id = "Audio479904" + "/playlist_908941_613807_479904";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        final Playlist playlist = playlistBuilder.build();

        // The seed list goes into the manager's static slot before the EXPAND request starts, the
        // same hand-over that savePlaylist uses.
        Audio479904_PlaylistManager.setLastPlaylist(playlist);

        // The four arrays give files, titles, descriptions and track types by position. They are
        // the same arrays onCreate reads for a fixed list.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479904_track_files);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479904_track_titles);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479904_track_descriptions);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479904_track_types);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479904" + "_playlist.json");
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expansion runs in the manager, and PlaylistManagerReceiver gets its result.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps the list into it afterwards. It then scrolls
     * to the row saved by savePlaybackState.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // Show the list
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, row listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio479904));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Later calls swap the list into the existing adapter instead of creating a new
                // one.
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState on every pause and before a refresh.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits for both a playlist and the service. When either is missing, the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts playback only when the service is stopped, or paused on another source. A
                // paused track from this same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }

                // The requested index is dropped even when playback didn't start.
                pendingAutoPlayTrack = -1;
            }
            else if (autoPlayOnLoad)
            {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }

            // Reached only after one of the requests was tried, so neither request is tried again.
            autoPlayOnLoad = false;
        }
    }

    /**
     * A fixed file name, unlike getPreferences, which is keyed by this activity's class. Repeat
     * and shuffle modes live here; the list scroll position and the current track go to
     * getPreferences.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the mode preferences. Because a missing key already yields OFF, the
     * list, service and OFF fallbacks below apply only when no preferences object comes back.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            // The stored string must be a RepeatMode constant name, or valueOf throws. A missing
            // key gives OFF.
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the screen's list, redraws the indicator, stores the
     * mode and optionally shows a toast, so getRepeatMode returns the new value at once.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save preference
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to storage before it returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode)
    {
        // Icon per mode: OFF uses the plain icon tinted secondaryColor, ONE_TRACK the repeat-one
        // icon tinted primaryColor, and ALL_TRACKS the plain icon tinted primaryColor.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color = secondaryColor;

            switch (mode)
            {
                // OFF shares its branch with default, so any other mode looks like OFF.
                case OFF:
                default:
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
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getRepeatMode. The mode is stored under PLAYLIST_MODE, with SEQUENTIAL
     * as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();

        if (preferences != null)
        {
            // The stored string must be a ShuffleMode constant name, or valueOf throws. A missing
            // key gives SEQUENTIAL.
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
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
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the screen's list, then the service's list, redraws the rows and the indicator,
     * stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders at once. Switching back only records the mode and
            // leaves the order to Playlist.
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set shuffle on service if possible
        Playlist dependentPlaylist = null;

        if (audioService != null)
        {
            dependentPlaylist = audioService.getPlaylist();
        }

        if (dependentPlaylist != null)
        {
            // The service's list takes the same mode even when it comes from another source.
            dependentPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                // A service list whose order already equals ours is not shuffled again. This
                // covers both fields holding the same object, which was shuffled just above.
                if (playlist == null || dependentPlaylist.hasSameOrder(playlist) == false)
                {
                    dependentPlaylist.shuffle();
                }
            }
        }

        // The rows are redrawn because the order may have changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIndicator(mode);


        // Save preference
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // PLAYLIST_MODE is the key that getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode)
    {
        // Sets the shuffle icon and tint. SEQUENTIAL and any unknown mode reset the plain icon
        // tinted secondaryColor.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color = secondaryColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes come from preferences, so the indicators show the stored modes even before a list
     * or a service exists.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * Nothing is saved until the layout manager exists. The first fully visible row is stored as
	 * listIndex; with no such row (empty list, or none fully in view) 0 is stored.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{

            // Example: with rows 7 to 12 fully visible, 7 is stored, and refreshList later scrolls
            // back to row 7.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						// playerState and currentTrack are written only when a playlist exists;
						// listIndex always is.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are in storage before onPause
					// returns.
					editor.commit();
                }
            }
        }
	}

    /**
     * False while unbound, with no playlist, or when the service plays another source. Broadcast
     * handling, the seek bar and the play/pause buttons all depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, write-settings access is granted at install, so no check is needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A device without a TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE
        // counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no refresh item. The request is kept in
     * startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress()
    {
        boolean startLater = true;

        if (refreshMenuItem != null)
        {
            // The refresh item's action view is expanded to show progress; stopRefreshProgress
            // collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }

        startProgressWhenReady = startLater;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also drops a spinner request still waiting for the menu.
        startProgressWhenReady = false;
	}

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	/**
	 * Brings the controls in line with the service. For this list's playback it sets the range,
	 * title, position, total time, progress loop and seek listener; otherwise every control goes
	 * idle.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop drops the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// A connected service that plays another list also lands in the idle branch below.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The max is the duration, so getPosition and the seek bar share one scale.
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when it is missing or still shows the no-track
					// text. Text set by a broadcast, such as an error message, stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update progress indicator
					int estPos = audioService.getPosition();
					String timeString = "0:00";

					// -1 means there is no position yet, drawn as 0:00 at the start of the bar.
					if (estPos != -1)
					{
						seekBar.setProgress(estPos);
						timeString = TimeFormatter.format(estPos);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(timeString);

					int dur = audioService.getDuration();

					// A duration of -1 shows 0:00 as the total.
					if (dur != -1)
					{
						timeString = TimeFormatter.format(dur);
					}
					else
					{
						timeString = "0:00";
					}

					setTotalTimeText(timeString);

					// The once-a-second progress loop runs only while playing.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Show 0 progress
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only drags by the user seek. When the service plays another list,
							// the time text follows the thumb but nothing seeks.
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									// Update the seek position
									audioService.seekTo(progress);
								}
								// Update the text
								String timeString = TimeFormatter.format(progress);

								setCurrentTimeText(timeString);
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
					}
				);

				// The buttons follow whether the service really plays, not the broadcast that
				// caused this refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not this list's playback: the controls go idle and the title becomes the
				// no-track text. The Stopped and NOW_PLAYING_TEXT_CHANGED handling tests for that
				// text.
				seekBar.setEnabled(false);
				// Show 0 progress
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Update selection
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Writes the screen's list to the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.action.SAVE", null, Audio479904.this, Audio479904_PlaylistManager.class);

        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479904" + "_playlist.json");

        // The SAVE intent carries only the file name. The list itself goes through the manager's
        // static setter, which is set before the service starts.
        Audio479904_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Nothing happens when the controller is missing; otherwise it starts running the toggle
	 * runnable.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && blinkView != null)
		{
			blinkTimer.stop();

			// Leaves the time visible, since a stop can land on the blink's hidden phase.
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the current-time text between visible and invisible.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (blinkView != null)
				{
					// The visibility is set from the old phase before flipping, so successive
					// ticks alternate between shown and hidden.
					blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}

		}
	);

	/**
	 * statusText is kept even when the view is not found, so onSaveInstanceState can store it.
	 */
	private void setTrackTitle(String title)
	{
		// Save state
		statusText = title;

		// Cached. onStop and playTrackAt clear it, so the next call finds the current view.
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * blinkView is the current-time text, the view that blinks while paused.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (blinkView == null)
		{
			blinkView = (TextView)findViewById(R.id.time_current);
		}

		if (blinkView != null)
		{
			blinkView.setText(timeString);
		}
	}

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * One Toast is reused, so a quick series of mode changes shows the latest text instead of
     * stacking new toasts.
     */
    private void showToast(String message)
    {
        // The options menu passes null for mode changes, so those changes show no toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created with empty text; the message comes from setText below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getSoundTypeName(int type)
    {
        int typeResourceId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResourceId = R.string.alarm_sound;
                break;
            default:
                // startSetSound and onRequestPermissionsResult pass only the three RingtoneManager
                // constants here.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        // The name is placed into setAsSound's error toasts, such as the no-storage and
        // live-stream messages.
        return getString(typeResourceId);
    }

	/**
	 * Moves the list's current index. When the adapter has an item there and the service is
	 * connected, it gives the list to the service, sends a PLAY intent for the index, and then
	 * refreshes the controls or binds.
	 */
	private void playTrackAt(int index)
	{
		// Assume we have this playlist (it was loaded before service is started)
		if (playlist != null)
		{
			// The index moves even when nothing can play yet.
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;

        if (adapter != null)
        {
            // Whether playback is tried depends on the adapter's item at this index; an index the
            // adapter doesn't cover plays nothing.
            audioItem = adapter.getItem(index);
        }

		// Playback starts only when the adapter returns an item at index and the service is
		// connected. The service gets this list first, so picking a row replaces whatever list it
		// was playing.
		if (audioItem != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
			audioService.setAutoPlay(false);

            // Both the action and the target class come from the connected service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index);

			// The play request goes through startService, separately from any binding below.
			startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

			// Not bound yet: bind now, and onServiceConnected refreshes the controls.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
                refreshPlaybackUi();
			}
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and for
     * ringtones a phone. Each failure shows its own toast and stops.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null)
        {
            // An invalid index leaves audioItem null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(index))
            {
                audioItem = playlist.getItem(index);
            }
        }

        if (audioItem != null)
        {
            if (audioItem.type.isLiveStream())
            {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The item, folder and type travel as extras. The ringtone service's result actions
            // are the ones SetRingtoneReceiver is registered for.
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * A true argument is lowered to false when the service isn't playing this list; false is never
	 * raised. Exactly one of play and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
        if (playing)
        {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    /**
     * False when the cache service is unbound or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null uri counts as not differing, so such an item skips the stream lookup.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(trackErrorMessage);
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's current track selected
     * in it. When the service already holds a list from another source, it returns without handing
     * anything over, so that playback is not replaced. With no service list, the new list is
     * handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The comparison is with the field playlist, which both receivers set to
                // newPlaylist before calling. A service list equal to it skips the index matching
                // and only has its play state copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The stored index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as the same item, then by URI, giving -1 when neither finds it.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Example: if the service's index 3 still points at its playing item,
                            // 3 is copied; if it no longer matches and the new list holds that
                            // item at 5, the result is 5.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's play state is copied so the new list reports the same state as the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the info fields from stream metadata: the title with any song title, a status block
     * for the shoutcast section, the item's description, and blanks for the tag fields.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata trackInfo)
    {
        String shoutcastInfo;

        // TrackMetadata.empty() is compared by reference. Both null and none() give the plain title
        // with no stream details.
        if (trackInfo != null && trackInfo != TrackMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes under the item title after a blank line. For example,
            // "Track" and "Song" give "Track", an empty line, then "Song".
            infoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;

            // Five lines: online or offline (status 0 is offline, any other value online), current
            // and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                    .toString();
        }
        else
        {
            infoTitle = item.title;
            shoutcastInfo = "";
        }

        infoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so the dialog hides those rows.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

	/**
	 * Called when a lookup finishes. It clears the lookup at once and posts the dialog swap to
	 * handler so the swap runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
	{
		// Cleared at once, so a later onSaveInstanceState no longer saves a lookup in progress.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Redirect messages to handler
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Inside the posted runnable the progress dialog goes first, then the info
						// dialog opens scrolled to the top.
						removeDialog(PREPARE_TRACK_INFO_DIALOG);
						// The fields are filled before showDialog, because onPrepareDialog reads
						// them.
						populateTrackInfo(item, trackInfo);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						differsFromLastBad(item.uri);
					}
				}
			);
		}
	}

    /**
     * Row tap from the adapter.
     */
    @Override
    public void onTrackSelected(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }

        // A tap always plays the row through playTrackAt, which hands this list to the service.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, and its item id carries the row index;
     * onContextItemSelected decodes both. Example: the notification sound entry on row 4 is group
     * 2, id 4.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid row gets no entries at all.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Track Info
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // A null item still gets the sound and share entries, under a generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only with phone service, the same rule setAsSound enforces.
        if (showRingtoneOption && hasPhoneService())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio479904_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
		// The parent class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with this activity.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The shared audio_main layout; onCreate inflates music_controls into its stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int themeColor)
    {
        // -1 means no dominant color, and the controls keep their background.
        if (dominantColor != -1)
        {
            toolbarColor = dominantColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The theme is applied whether or not a dominant color was found.
        applyToolbarTheme(themeColor);
    }

    /**
     * -1 means no theme color was supplied. The toolbar theme's swatch then gives the primary
     * color, and primaryColor keeps its old value when the theme attribute is missing. The
     * secondary color equals the primary unless the swatch gives one.
     */
    private void applyToolbarTheme(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
        }

        // From here every control is tinted: play, pause, prev, next, the title and both time
        // texts with primaryColor, and shuffle and repeat with secondaryColor until the mode
        // indicators tint them again.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code carries no answer, so write access is tested again.
        // When it is granted, the parked request continues through startSetSound, which may still
        // ask for storage access.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must still hold the request parked by requestWriteSettings.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    startSetSound(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including code 50, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

            if (id == R.id.play)
            {
                // Without a connected service, the play button does nothing.
                if (audioService != null)
                {
                    // Play hands this list to the service first, so it replaces any other list
                    // being played. It starts this list's current index, or index 0 without a
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;

                    if (playlist != null)
                    {
                        currentTrack = playlist.getCurrentIndex();
                    }

                    intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", currentTrack);
                    // The play button's request always carries PLAYER_TYPE 0.
                    intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go to the service even when it is playing another list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
				}
            }
            else if (id == R.id.prev)
            {
                // When the service isn't on this list, prev and next only move the highlighted row
                // and nothing plays.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        // Update selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Without a list, prev and next only show a toast.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        // Update selection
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
            }
			else if (id == R.id.indicator_shuffle)
			{
				ShuffleMode shuffleMode = getShuffleMode();

				// Anything other than SEQUENTIAL counts as shuffle, so the toggle always lands on
				// one of the two modes.
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    // Currently sequential, switch to shuffle
                    setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Currently shuffle, switch to sequential
                    setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode)
                {
                    case OFF:
                        // currently off, switch to current song
                        setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // currently current song, switch to all songs
                        setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // currently all songs, switch to off
                        setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track index and group ids select the action. An id of -1 is not a
        // track row and goes to the base class.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 is the track info entry added in onCreateTrackContextMenu. Showing the progress
        // dialog makes onPrepareDialog start the lookup for pendingTrackInfoItem.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(PREPARE_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 are ringtone, notification and alarm. The same numbers are the types
            // that startSetSound and onRequestPermissionsResult switch on. Without write-settings
            // access, the request first goes through the system settings screen.
            case 1:
                // When the option is hidden, nothing happens, but the selection is still reported
                // as handled.
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        startSetSound(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        startSetSound(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        startSetSound(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (showShareOption)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // The share text describes this row, not the playing track.
                            String listeningTo = buildTrackDescription(audioItem);

                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            // Plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only downloadable, non-live items are fetched. Other items fall through and
                    // the menu item is still reported as handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent takes its own request code. With flags 0, an existing
                        // PendingIntent that matches on action, component and request code is
                        // returned with its old extras. Reusing a code would make a later download
                        // play the first track's index.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;

                        // Targets AudioService with a fixed PLAY action, whereas onClick asks the
                        // connected service for its action.
                        Intent playIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Besides index, list id and title, the intent carries the manager prefix
                        // and a PendingIntent that starts the manager's load of this screen's
                        // file.
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio479904_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio479904_PlaylistManager.createLoadIntent(this, "Audio479904_playlist.json");
                        // The load PendingIntent also takes a fresh request code, so it never
                        // matches an older one.
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent ends the action with an error toast before any
                        // download starts.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set and the play
                        // PendingIntent attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Same routing as group 11, but with AUTOPLAY false and no play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the connected cache service; without it, the selection is
                // ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row that is the service's current track from this
                // same list. Other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Uses the service's own pause action, the same as the pause button.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // On the track the service is playing from this list, playback jumps to 0 and
                    // the saved position is cleared as well. For any other track only the saved
                    // position is cleared, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a position was actually reset.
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
            case 19:
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        // A connected service deletes directly; otherwise a DELETE intent does.
                        // The rows are not redrawn here.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

	/**
	 * Items this switch leaves unhandled go to the base class; the method returns false only when
	 * the base class also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
            case R.id.goto_current_track:
                // Scrolls only when the list has a valid current index; otherwise a toast says
                // there is no current track.
                if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
			// Shuffle items leave handled false, so the base class also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Without a list, the repeat items pass to the base class and the mode stays as it
				// was.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
                String listeningTo = "";

                // Share prefers the prepared service's now-playing text, adding the URI of a
                // remote item. Otherwise it describes this list's current item. With neither, it
                // names the app.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    // The no-track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        // Remote item - add URL
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        // Example: title "T" on a remote item with URI "u" gives listening_to
                        // filled with "T", then a space, then "u".
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = buildTrackDescription(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0)
                {
                    // With nothing to describe, the text is built from ActivityIndexResolver and
                    // activityIndex.
                    listeningTo = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
				break;
			}
			case R.id.stop:
				// Stop counts as handled even when no service is connected.
				if (audioService != null)
				{
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
				}
				handled = true;
				break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can return to it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Example: title "T", artist "A", year "Y" and remote URI "u" give listening_to filled with "T
	 * (A, Y) u". With no title, only the URI is used.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String title = "";

		if (audioItem != null)
        {
            String name = audioItem.title;
            String url = audioItem.uri;

            // Add title
            if (name != null && name.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                title = name;

                // Artist, album and year are joined by commas in that order, skipping empty ones.
                // Example: title "T" with only album "B" and year "Y" gives "T (B, Y)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Add URL
                if (audioItem.isRemote())
                {
                    // Remote item - add URL
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += url;
                }
            }
            else
            {
                if (url != null && url.length() > 0)
                {
                    // No title - use the URI instead
                    title = audioItem.uri;
                }
            }
        }

		return getString(R.string.listening_to, title);
	}

	/**
	 * Wires the views, restores saved state, then chooses the list source: the manager's running
	 * request, a saved or expanded file, or the resource arrays built here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio479904_activity_title);

		// The controls come from a ViewStub filled with music_controls; a failed inflate hides the
		// stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

        // Clicks from these buttons all go to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Adapter changes do not resize the RecyclerView, so layout can skip measuring it again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1)
		{
			activityIndex = ActivityIndexResolver.resolve(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// Starts from the saved dialog flag and is raised below when a lookup was pending.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			trackErrorMessage = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				// A pending lookup counts as restoring track info, so the saved list is loaded
				// with max age 0 instead of one day.
				restoringTrackInfo = true;
			}
			// The dialog texts come back so onPrepareDialog can fill the info dialog again when it
			// reappears.
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once; later broadcasts may replace it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// The spinner request and the menu flags come back so onCreateOptionsMenu rebuilds the
			// same menu.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. refreshList or onServiceConnected plays it once
			// both the list and the service exist.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		// When the manager isn't busy, an expandable list is loaded from its saved file. A fixed
		// list is built here from the resource arrays and shown at once.
		if (!Audio479904_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio479904_track_types, R.array.Audio479904_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload only a recent playlist unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLISECS : 0L);
			}
			else
			{
				// A fixed list gets the same id as the expanded one, plus the stored modes and
				// this class as its owner.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio479904" + "/playlist_908941_613807_479904";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
					R.array.Audio479904_track_files,
					R.array.Audio479904_track_titles,
					R.array.Audio479904_track_descriptions,
					R.array.Audio479904_track_types);
				tracksBuilder.source = PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				// The fixed list is shown at once, with no manager request involved.
				refreshList();
			}
		}
		else
		{
			// While the manager is already working, expandable is recomputed only on a fresh
			// start; after recreation the saved value stands. A running expansion restarts the
			// refresh spinner.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio479904_track_types, R.array.Audio479904_track_files);
			}

			// The list the manager holds is shown until its running request reports.
			playlist = Audio479904_PlaylistManager.getLastPlaylist();
			refreshList();
			if (Audio479904_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad loads into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Pins or removes the share item, and keeps the refresh item only for expandable lists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// Share shows as an always-visible action with the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed is started now.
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
			// Without an expandable list, the refresh item is removed and no spinner can show.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs before each menu display, so the check marks follow the current stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The submenus show the stored modes, not the service's.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				// OFF and any other mode check the off item.
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The content ad is loaded again after the base class's delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A lookup that is still running is cancelled before the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		// Callbacks arriving after this find no service.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // Saving on every pause keeps the scroll position for the next refreshList.
        savePlaybackState();

        // Lowered on every pause; only onRetainCustomNonConfigurationInstance raises it again.
        configurationChanging = false;
    }

	/**
	 * Request codes 1 to 3 are the sound types passed by startSetSound. pendingTrackIndex is read
	 * here before the reset below. A denial or an empty result only clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other codes belong to the base class and pass through unchanged.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable lists are reloaded on return. EXPANDED expands again, and SAVED loads
        // the file if it is younger than a day; any other status keeps the current list.
        if (playlistExpandable)
        {
            // The ad refresh happens only for expandable lists.
            AdManager.refresh();
            PlaylistStatus status = Audio479904_PlaylistManager.readStatus(Audio479904.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist if saved earlier than 1 day ago
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }
	/**
	 * All restoring happens in onCreate; this only calls the base class.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Runs when the activity is recreated for a configuration change, and marks that until the
	 * next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save View state
		super.onSaveInstanceState(outState);

		// pendingTrackInfoItem survives recreation, so onCreate treats it as restoring track info.
		// Every key here must match the one read in onCreate.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", trackErrorMessage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise none
		// is stored and onCreate reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
        // The dialog strings are saved even while the dialog is closed.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the player, registers the three local receivers and refreshes the controls; onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bindService while the first is still pending. onStop
		// clears both flags.
		if (!serviceBound && !serviceBindRequested)
		{
            serviceBindRequested = true;

			Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class);

			intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);

			// BIND_AUTO_CREATE creates the service when it is not running, so the connection also
			// arrives after a cold start.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field doubles as its registered flag: set on register, nulled on
        // unregister in onStop.
        if (audioServiceReceiver == null)
        {
            // Initialize player connection
            IntentFilter audioFilter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
            audioFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Initialize Set Ringtone Service
            IntentFilter setRingtoneFilter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Initialize Playlist Manager receiver
            IntentFilter playlistManagerFilter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("app.priletor.murottalJuz29MP3.Audio479904.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // With no service reference yet, this shows idle controls until the connection arrives.
        refreshPlaybackUi();
    }

	@Override
	protected void onStop()
	{
		super.onStop();

        // An expandable list not yet saved is written on the way out.
        if (playlistExpandable && !Audio479904_PlaylistManager.isSavingOrExpanding(Audio479904.this))
        {
            savePlaylist();
        }

        // A cache sync that is still running is cancelled so it stops touching the list after
        // stop.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            // unbindService also runs when the bind was only requested, since bindService has
            // already registered the connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

	/**
	 * Builds each managed dialog when it is first shown or after removeDialog; onPrepareDialog
	 * fills it every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case PREPARE_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// With no task running, cancelling just closes the dialog.
							if (trackInfoTask != null)
							{
								// Cancel the task
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// removeDialog destroys the dialog, so the next showDialog for a
								// lookup creates a fresh one.
								removeDialog(PREPARE_TRACK_INFO_DIALOG);
							}
						}
					}
				);
				dialog = progressDialog;
				break;
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the dialog hosts it. It is kept for
				// onPrepareDialog and onSaveInstanceState.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Both ways of leaving the dialog clear showingTrackInfo, so
								// onSaveInstanceState stops storing it as open.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * For the info dialog it shows each filled section and restores the scroll; for the progress
	 * dialog it starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty.
		if (id == TRACK_INFO_DIALOG)
		{
			// Without the flag or the view, the info dialog is left as the base class prepared it.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the no-title text instead of a blank line.
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				// Artist, album, year, shoutcast and description follow one pattern: the heading,
				// divider and text become visible with the text set, or all three go GONE.
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// SHOUTcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// Only populateTrackInfo writes text here, and only for stream metadata that is
				// not empty.
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the description is laid out. The offset
						// is restored only when a description is shown.
						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										// trackInfoScrollY is read when the posted runnable runs,
										// not when it was queued.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == PREPARE_TRACK_INFO_DIALOG)
		{
			// Picks the metadata lookup for pendingTrackInfoItem: stream status for live streams,
			// tags for assets and remote files.
			final AudioItem trackItem = pendingTrackInfoItem;

			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					// A stream whose URI equals trackErrorMessage is not queried again and is shown
					// without stream details.
					if (differsFromLastBad(trackItem.uri))
					{
						// Set again so onSaveInstanceState keeps the item while the stream query
						// runs.
						pendingTrackInfoItem = trackItem;

						TrackInfoTask.Callback streamListener = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoReady(TrackMetadata metadata)
							{
								showTrackInfo(trackItem, metadata);
							}
						};

						// Stored before execute so that the progress dialog's cancel and onDestroy
						// can stop it.
						LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(trackItem.uri);
						return;
					}

					// TrackMetadata.empty() makes populateTrackInfo show the title alone.
					showTrackInfo(trackItem, TrackMetadata.empty());
					return;
				}

				// Also set for file lookups, so recreation keeps the item.
				pendingTrackInfoItem = trackItem;

				TrackInfoTask.Callback fileListener = new TrackInfoTask.Callback()
				{
					@Override
					public void onTrackInfoReady(TrackMetadata metadata)
					{
						showTrackInfo(trackItem, metadata);
					}
				};

				if (trackItem.isAsset())
				{
					// getAssets().openFd below gives the task a descriptor for the asset file.
					AssetAsyncTask assetTask = new AssetAsyncTask(fileListener);
					trackInfoTask = assetTask;

					try
					{
						String fileName = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The asset path is the playlist folder plus the URI. For example, folder
						// "f" and URI "t.mp3" give "f/t.mp3"; a null or empty folder leaves the
						// URI alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// An asset that can't be opened still shows the dialog, with title and
						// description only.
						e.printStackTrace();
						// The lookup is dropped before the fallback dialog, in the same way that
						// showTrackInfo clears it.
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackItem, null);
									}
								}
							);
						}
						return;
					}
				}

				// Any item that is neither a stream nor an asset is read from its URI by
				// FileAsyncTask.
				FileAsyncTask remoteTask = new FileAsyncTask(fileListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(trackItem.uri);
				return;
			}

			// With no item to look up, the progress dialog is removed.
			if (handler != null)
			{
				handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PREPARE_TRACK_INFO_DIALOG);
						}
					}
				);
			}
		}
	}

	/**
	 * Reconciles cache entries with the cache settings and playback state off the main thread. activity must
	 * be set before execute. Cancellation is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Audio479904 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The settings are read once per run, so a change made mid-run applies at the next
				// sync.
				boolean cacheEnabled = NetworkState.isCacheEnabled();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistMatchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item counts only when the service plays this list.
					AudioItem serviceItem = playlistMatchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// Cancellation is checked before each row, so cancel(true) in onStop ends the
					// loop after the current item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;
						boolean isPlaying = item.matches(serviceItem);

						// Rows without a cache entry skip reconciliation but can still take a play
						// state further down.
						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

							// A disabled entry is re-enabled unless the cache is enabled and its cache file
							// exists.
							if (cacheItem.pinned)
							{
								// Clear the flag unless the cache is enabled with the cache file present
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
								{
									// Example: with the cache off, or with the file missing, the
									// downloaded flag is cleared and the run is marked changed;
									// with the cache on and the file present, the entry stays as
									// it is.
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// Cache enabled and state is DOWNLOADED
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
								{
									// Cache enabled & cache file exists
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									// A downloaded entry is disabled with the cache enabled and its file
									// present, otherwise reset to NONE; either way the list
									// redraws.
									activity.audioCacheService.setState(fromUri, CacheState.NONE);
								}

								// Either outcome for a DOWNLOADED entry marks the run changed.
								changed = true;
							}

							CacheState cacheState = cacheItem.state;

							// Queued downloads are queued again only with auto-download on, and only for
							// downloadable, non-live items.
							if (autoDownload && cacheState == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									// Requeue remote items
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
							{
								// Rows still marked playing or streaming become STOPPED unless
								// they are the service's current track from this list.
								if (!playlistMatchesService || !isPlaying)
								{
									// Playback stopped
									activity.audioCacheService.setState(fromUri, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current track takes STREAMING, PLAYING or PAUSED from the service. A
						// stopped service leaves it unchanged.
						if (playlistMatchesService && isPlaying)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(fromUri, CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(fromUri, CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(fromUri, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// No service
					int count = activity.playlist.size();

					// Without a service, only the disabled flag and the downloaded state are
					// reconciled; play states are left as they are.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						// Same per-row reconciliation as above, without the play states.
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
						{
							continue;
						}

						String fromUri = item.uri;

						if (activity.audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

							if (cacheItem.pinned)
							{
								// Clear the flag unless the cache is enabled with the cache file present
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// Cache enabled and state is DOWNLOADED
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
								{
									// Cache enabled & cache file exists
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
								{
									// Without a service, a missing file or a disabled cache still
									// resets DOWNLOADED to NONE.
									activity.audioCacheService.setState(fromUri, CacheState.NONE);
								}

								changed = true;
							}

						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// The list redraws only after an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Adapts a live-stream download result. Metadata opens the info dialog through showTrackInfo,
	 * and codes -3 and -1 record the message for later comparison.
	 */
	final class TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
	    final Audio479904 owner;
	    final AudioItem item;

	    TrackDownloadCallback(Audio479904 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void onMetadata(TrackMetadata trackMetadata) {
	        // showTrackInfo clears the lookup and posts the dialog swap to the handler.
	        owner.showTrackInfo(item, trackMetadata);
	    }

	    @Override
	    public final void onError(String message, int code) {
	        // Only codes -3 and -1 record the message on the owner. Every other code is ignored.
	        if ((code == -3) || (code == -1))
	        {
	            owner.trackErrorMessage = message;
	            return;
	        }
	    }
	}

	/**
	 * Failure path: closes the progress dialog and shows a long toast; no info dialog opens.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
	    final Audio479904 owner;

	    TrackInfoErrorRunnable(Audio479904 audio) {
	        owner = audio;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(PREPARE_TRACK_INFO_DIALOG);
	        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Success path for tag lookups. It fills the info fields from the item and its tags, then
	 * opens the info dialog in place of the progress dialog.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoCallback {
	    final Audio479904 owner;
	    final AudioItem item;

	    TrackInfoLoadedCallback(Audio479904 audio, AudioItem audioItem) {
	        owner = audio;
	        item = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo) {
	        owner.removeDialog(PREPARE_TRACK_INFO_DIALOG);
	        // Cleared first, so a later onSaveInstanceState does not store a finished lookup.
	        owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

	        owner.infoTitle = item.title;

	        // When trackInfo is null, artist, album and year are blank. Title and description always
	        // come from the item.
	        if (trackInfo != null) {
	            owner.infoArtist = trackInfo.artist;
	            owner.infoAlbum = trackInfo.album;
	            owner.infoYear = trackInfo.year;
	        } else {
	            owner.infoArtist = "";
	            owner.infoAlbum = "";
	            owner.infoYear = "";
	        }

	        // The shoutcast field is always cleared here, whatever trackInfo holds.
	        owner.infoShoutcast = "";
	        owner.infoDescription = item.description;

	        // Each new item opens at the top of the dialog.
	        owner.trackInfoScrollY = 0;
	        owner.showingTrackInfo = true;
	        // Comes last, after every field that onPrepareDialog reads has been set.
	        owner.showDialog(TRACK_INFO_DIALOG);
	    }
	}

}
