/*
 * Drives one audio playlist screen. It gets its track list straight from four resource arrays or,
 * when the list is expandable, from a playlist manager service that loads, expands and saves it.
 * It binds to AudioService to play, pause, seek and step through that list. The playlist and
 * audioService fields are shared by most methods, and most controls and broadcasts first compare
 * the service's playlist with the local one (isPlayingThisPlaylist) before changing the screen.
 * onStart binds the player and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. A pending autoplay request is consumed by whichever of
 * refreshPlaylistView or onServiceConnected first finds both a playlist and a bound service.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons. It is also passed as both the
 * item click listener and the context menu listener when refreshPlaylistView builds the
 * PlaylistAdapter, so row taps arrive in onTrackSelected and row long-presses in
 * onCreateTrackContextMenu.
 */
public class Audio479895 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it with the "material" argument.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Managed dialog ids: showDialog and removeDialog pass them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill the track-info dialog and the "getting
     * track info" progress dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Both mode keys live in the app-wide preferences from getAppPrefs and hold the enum
     * constant's name(); getSavedPlaylistMode and getSavedRepeatMode turn them back with valueOf,
     * so renaming an enum constant would make a stored value unreadable.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Stored in this activity's own getPreferences file, not in getAppPrefs: savePlaybackState
     * writes the first fully visible row, and refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    /**
     * The keys from here down are instance-state bundle keys, written in onSaveInstanceState and
     * read back in onCreate so the track-info dialog, the title text and the refresh flags survive
     * recreation such as rotation.
     */
    private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_URL_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String INFO_YEAR_KEY = "TrackInfoYear";
    private static final String INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    //user interface components
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    //playlist
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * selects the manager path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both a playlist and a bound service exist;
     * refreshPlaylistView and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    //cached track info - for detail view, and to keep track of bad urls
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * so onPrepareDialog can start a task for it, and it is parcelled into the bundle so a fetch
     * in progress is restarted after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling the progress dialog or destroying the activity cancels it;
     * the success and error paths set it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info lookup failed. The error callback writes it through
     * uiHandler and isNewBadUrl compares against it, so a stream that just failed is not queried
     * again. Volatile so writes on one thread are seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that startRefreshAnimation ran before the refresh menu item existed, so
     * onCreateOptionsMenu can start the animation once the item is found.
     */
    private boolean progressPending;
    private boolean retainingInstance;
    //Misc
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    private View trackInfoView;
    /**
     * -1 means not resolved yet; onCreate resolves it once through ActivityIndexResolver, and it
     * feeds the fallback share text.
     */
    int defaultNameResId = -1;
    /**
     * -1 means no request. 1, 2 and 3 stand for ringtone, notification and alarm, matching the
     * context-menu group ids. The code and the track index are carried across the permission
     * dialog, the permission request and the write-settings screen so the request can be finished
     * later.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM but onStart overwrites it from PodcastPreferences every time the activity
     * starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheBinding cacheBinding;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start as a translucent white and are replaced in applyThemeColors. tintColor
     * marks active controls and inactiveTintColor marks shuffle and repeat when they are off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBinding is set as soon as bindService is called, before onServiceConnected sets
     * serviceBound. onStart checks both flags so it never binds twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu and action-bar entries; onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu all check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved so onCreate knows to reload the playlist with a zero age.
     */
    boolean showingTrackInfo;
    /**
     * Blink phase for the current-time view: each run of titleBlinker's runnable shows the view
     * when this is true, hides it when false, then flips the flag.
     */
    private boolean titleVisibleToggle = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; the
     * track-info callbacks post their dialog and toast work through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read
     * only on a fresh start so a rotation does not restart playback.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it takes the service from the binder, shows its
     * state, then reconciles the service's playlist with the local one and consumes any pending
     * autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder playerBinder = (AudioServiceBinder)service;
            // The binder only holds a reference, so get() can return null; the null checks on
            // audioService below cover that case.
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first show whatever the
            // service is doing right now.
            refreshPlayerControls();
            // If the service is paused on this playlist, start blinking the time so a paused track
            // looks different from a stopped one, as the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Reconciliation: a service with no playlist, or an empty one, receives the local
            // list. A service already holding the same playlist keeps its instance, and the
            // activity and adapter switch to that instance so both sides share one current index
            // and state. A different playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Everywhere this activity hands the service a playlist, it also sets the
                    // service's startIndex field to 0 right after. The same pairing appears at
                    // each setPlaylist call below.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit autoPlayTrack wins over autoPlayPending. Both are cleared here so
                // refreshPlaylistView, which checks the same fields, cannot start the track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved preferences rather than the playlist, so they match what
            // the options menu shows.
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    /**
     * Connection for AudioCacheService. On connect it calls mergeCache with "audio_cache.dat" and
     * then openCache with this screen's own cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio479895_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBinding with the bound flag leaves no handle to the lost connection.
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });
    /**
     * Seek-bar updater. Each run copies the service position into the seek bar and the
     * current-time text, and reposts itself 1000 ms later only while the service reports playing,
     * so a pause or stop ends the loop. refreshPlayerControls restarts it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    String timeString;
                    // The service reports -1 when it has no position; the text then shows "0:00"
                    // instead of a formatted time.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        timeString = TimeFormatter.format(msec);
                    }
                    else {
                        seekBar.setProgress(msec);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds the share line for a track as "title (artist, album, year)", leaving out empty parts
     * and their commas. For title "A", artist "B" and year "2000" the text is "A (B, 2000)"; with
     * only a year it is "A (2000)". A track with no title uses its uri instead, and a remote track
     * with a title gets its uri appended after a space. The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && (artist.length() > 0);
                boolean hasAlbum = album != null && (album.length() > 0);
                boolean hasYear = year != null && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear) text += year;
                    text += ")";
                }
                else text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && (url.length() > 0)) text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    //Checks the storage permission before setting a ringtone, notification or alarm sound
    private void handleRingtoneRequest(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK starts the system request with the stored code, so
                        // onRequestPermissionsResult receives 1, 2 or 3. Cancel, any other button
                        // and the separate cancel listener all drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: { //ok
                                ActivityCompat.requestPermissions(Audio479895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: { //cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: { //canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returning here keeps pendingRequestCode and pendingTrackIndex set;
            // onRequestPermissionsResult needs them to finish or clear the request.
            return;
        }
        // A request code other than 1, 2 or 3 starts nothing here but still clears the pending
        // values below.
        switch (requestCode) {
            case 1: {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the
     * caller's maximum age as an extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.action.LOAD", null, this, Audio479895_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479895_playlist.json");
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Called by the info tasks when metadata is ready. The pending fields are cleared at once so a
     * cancel cannot reach the finished task. The dialog work is posted to uiHandler, which closes
     * the progress dialog, fills the cached track-info fields and shows the info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastStr = "";
                    // Empty metadata, checked against TrackMetadata.empty(), leaves only the item
                    // title. Otherwise the stream's song title is added under the item title with
                    // a blank line between, and the listener counts and bitrate form the stream
                    // section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        trackInfoTitle = title.length() > 0 ? (item.title + lineSep + lineSep + title) : item.title;
                        shoutcastStr =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + lineSep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are set to empty strings so onPrepareDialog hides
                    // those sections; only the title, stream and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a dialog restored from the bundle uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }
    /**
     * Only SHUFFLE gets the active tint, and it keeps the drawable already on the button.
     * SEQUENTIAL and any other mode reset the shuffle drawable and dim it with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int resId;
            switch (mode) {
                case SEQUENTIAL: {
                    resId = R.drawable.ic_shuffle_black_24dp;
                    Drawable d = getResources().getDrawable(resId);
                    imageButton.setImageDrawable(d);
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    resId = R.drawable.ic_shuffle_black_24dp;
                    Drawable d = getResources().getDrawable(resId);
                    imageButton.setImageDrawable(d);
                    imageButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * rows, updates the icon, saves the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local list at once; turning it off only changes
            // the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // says the two orders differ, so a service list that already matches the freshly
                // shuffled local one is not shuffled a second time.
                boolean mustShuffle = playlist == null || (!serviceList.hasSameOrder(playlist));
                if (mustShuffle) serviceList.shuffle();
            }
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit() writes synchronously, so the icon, the menu check marks and the next
                // toggle, which all read the preference back, see the new value at once.
                editor.commit();
            }
        }
        if (toastText != null && (toastText.length() > 0)) showToast(toastText);
    }
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint. OFF and any other value show the plain icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int imageResource;
            switch (mode) {
                case ONE_TRACK: {
                    imageResource = R.drawable.ic_repeat_one_black_24dp;
                    Drawable d = getResources().getDrawable(imageResource);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageResource = R.drawable.ic_repeat_black_24dp;
                    Drawable d = getResources().getDrawable(imageResource);
                    imageView.setImageDrawable(d);
                    // The second setColorFilter call replaces this one, so the icon ends up with
                    // tintColor like ONE_TRACK.
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageResource = R.drawable.ic_repeat_black_24dp;
                    Drawable d = getResources().getDrawable(imageResource);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageResource = R.drawable.ic_repeat_black_24dp;
                    Drawable d = getResources().getDrawable(imageResource);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Sets the repeat mode on the service and on the local playlist, each only when present, then
     * updates the icon and saves the mode name so it can be restored on the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && (toastText.length() > 0)) showToast(toastText);
    }
    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or a touch outside reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * The pause button shows only when the caller reports playback and the service holds this
     * screen's playlist; in every other case the play button shows. For example, true passed while
     * the service plays another screen's list still shows play. Buttons are looked up lazily if
     * not cached yet.
     */
    private void updatePlayPauseButtons(boolean forceShowPause) {
        boolean isPlayingThisPlaylist = forceShowPause && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * True only for a non-null uri that differs from the last failed stream, so a null uri never
     * starts a lookup.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && (!url.equals(lastBadUrl)));
    }
    /**
     * Used on Android M and later when the app cannot write system settings. It stores the pending
     * request and offers to open the system write-settings screen for this package with request
     * code 50; onActivityResult picks the request up again when the user returns.
     */
    private void showWriteSettingsDialog(int requestCode, int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: { //ok
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: { //cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: { //canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * A service holding a different playlist is left alone. When the service's list is not equal
     * to the new one, the current index is copied over, found again by item and then by uri if the
     * old index no longer points at the playing item. The service's playback state is copied in
     * before the new list is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare() runs before the isEqualTo and isSamePlaylist comparisons
                // below.
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) return;
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service's list is on index 3, but its current item now sits at
                    // index 5 of the reloaded list. The index check fails, the item is looked up
                    // in the new list, and 5 becomes the new current index. An item not found by
                    // either lookup leaves the index unset.
                    if (currentIndex == -1 || (!AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem stateItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (stateItem != null) {
                            currentIndex = newPlaylist.indexOf(stateItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOf(stateItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState(); //in case it is being played
            }
            // Also reached when the service has no playlist at all, which simply gives it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Empty or null messages are ignored, so callers can pass an optional text without checking
     * it.
     */
    private void showToast(String msg) {
        if (msg != null && (msg.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Colours the player controls. A popupTextColor of -1 means none was given: the toolbar
     * theme's primary colour is used if the theme attribute resolves, and otherwise tintColor
     * keeps its value. The inactive tint comes from the same theme's secondary colour, with
     * tintColor passed as the fallback argument.
     */
    private void applyThemeColors(int popupTextColor) {
        if (popupTextColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                popupTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
                tintColor = popupTextColor;
            }
        }
        else tintColor = popupTextColor;
        inactiveTintColor = tintColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), tintColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon give them
        // the active tint later when their saved mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
    }
    /**
     * Checks run in order, and each failure shows a long toast and returns: storage not mounted,
     * no playlist, no valid item, a live stream, or a ringtone request on a device without
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type; it
     * reports back through SetRingtoneReceiver.
     */
    private void startRingtoneService(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony; notification and alarm sounds can still be set on a
        // device without a phone radio.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }
    /**
     * Makes index the current track, then, if the adapter has that row and the service is bound,
     * hands the service this playlist and sends a play intent carrying the index. titleView is set
     * to null so the next setTrackTitle looks the view up again. If the service connection is not
     * marked bound yet it binds again; otherwise the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
        // The item is read through the adapter, so a screen whose adapter is not set yet plays
        // nothing even though the playlist index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else refreshPlayerControls();
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }
    /**
     * Always returns "audio_event", the lower-cased concatenation.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }
    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three handled constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }
    /**
     * statusText is kept even when the view is missing: it is saved in the bundle and compared
     * with the no_track text elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A new playlist
     * carrying this screen's id, saved modes and owner class is registered as the manager's
     * current list before the EXPAND intent is sent, so the manager starts from it. The refresh
     * spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio479895_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id onCreate uses for the list built straight from resources, so both ways of
        // building the playlist give it the same identity.
        builder.id = "Audio479895/playlist_908941_613807_479895";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio479895_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio479895_track_files);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio479895_track_titles);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio479895_track_descriptions);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio479895_track_types);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479895_playlist.json");
        // Saving after expanding is requested here, which is why the PLAYLIST_EXPANDED handler,
        // unlike PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Shows the current playlist: the first call creates the adapter with this activity as all
     * three listeners, and later calls swap the list into the existing adapter. It then scrolls to
     * the saved row and, if the service is bound, may start an autoplay track.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio479895);
            playlistView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore to the same saved scroll position - if none, defaults to 1st track
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Without a saved position the default 0 scrolls to the first track.
            int prevIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            // Scroll to list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevIndex);
            }
        }
        //if necessary, start a track
        if (playlist != null && audioService != null) {
            // An autoplay index starts only when the service is stopped, or paused on a different
            // playlist, so a track already playing or paused on this list is not restarted. The
            // index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an index or a pending flag nothing starts. Returning here also skips the
                // reset of autoPlayPending, which is already false on this path.
                if (!autoPlayPending) return; //if no seek index provided, then use pending flag and player state
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only after a bound service was seen; with no service the flags stay set so
            // onServiceConnected can act on them.
            autoPlayPending = false;
        }
    }
    /**
     * App-wide preference file for the shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing was saved. The
     * fallback to the playlist, the service or OFF is used only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL; onClick's shuffle toggle and the options
     * menu check marks both read this value.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, so refreshPlaylistView
     * can scroll back to it. With a playlist it also records the playback state name and current
     * index under "playerState" and "currentTrack". Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) currentIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, currentIndex);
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
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped. Callers check the play state separately.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Before Android M there is no runtime write-settings permission, so true is returned without
     * a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else return true;
    }
    /**
     * Defaults to true when the telephony service is unavailable; only a phone type of NONE
     * reports a device without telephony.
     */
    private boolean hasTelephony() {
        boolean value = true;
        TelephonyManager systemService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (systemService != null) value = (systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return value;
    }
    /**
     * With no menu item yet the request is remembered in progressPending; onCreateOptionsMenu
     * starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressPending = (refreshMenuItem == null);
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }
    /**
     * The seek bar is looked up again on each call because onStop sets it to null. When the
     * service is missing or holds another playlist the controls reset to zero and "no track" and
     * the method returns. Otherwise the bar is enabled and, once the service is prepared, filled
     * with duration and position; the ticker starts if the service is playing.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int totalDuration = audioService.getDuration();
                seekBar.setMax(totalDuration);
                // The title is replaced only when it is unset or shows "no track", so text set by
                // broadcasts, such as an error message, is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();
                String timeString;
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    timeString = TimeFormatter.format(msec);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                totalDuration = audioService.getDuration();
                if (totalDuration != -1) timeString = TimeFormatter.format(totalDuration);
                else timeString = "0:00";
                setTotalTime(timeString);
                if (audioService.isPlaying()) seekBar.postDelayed(progressTicker, 1000);
            }
            else seekBar.setProgress(0);
            // Only user drags seek, and only when the service holds this playlist; changes set
            // from code come with fromUser false and are ignored, so the ticker does not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
    /**
     * Registers the current playlist with the manager before sending the SAVE intent; the save
     * request carries only the file name, not the list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.action.SAVE", null, this, Audio479895_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio479895_playlist.json");
        Audio479895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Restores visibility after stopping, so the time does not stay hidden if the blink stopped in
     * its hidden phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public final void onTrackSelected(int id) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (id < 0) return;
        playTrack(id);
        getEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio479895_activity_title);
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
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.check(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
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
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // Play always hands over this screen's playlist first, so pressing play takes the
            // service away from any other playlist it held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            // The local current index becomes the track to play; without a playlist, track 0 is
            // sent.
            if (playlist != null) trackIndex = playlist.getCurrentIndex();
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes using the saved preference, not the playlist
            // field, so it agrees with the icon after recreation.
            Playlist.ShuffleMode mode = getSavedPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each
            // step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item); //translate undefined context menu items to default item behavior
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: { //track info
                AudioItem audioItem = playlist != null ? playlist.getItem(id) : null;
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to choose and start the info task.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }
            case 1: { //ringtone
                if (!ringtoneMenuEnabled) break;
                // Write-settings access is checked first, then handleRingtoneRequest checks
                // storage permission, so a request can pass through both system prompts before the
                // ringtone service starts.
                if (canWriteSettings()) {
                    handleRingtoneRequest(1, id);
                }
                else showWriteSettingsDialog(1, id);
                return true;
            }
            case 2: { //notification
                if (!notificationMenuEnabled) break;
                if (canWriteSettings()) {
                    handleRingtoneRequest(2, id);
                }
                else showWriteSettingsDialog(2, id);
                return true;
            }
            case 3: { //alarm
                if (!alarmMenuEnabled) break;
                if (canWriteSettings()) {
                    handleRingtoneRequest(3, id);
                }
                else showWriteSettingsDialog(3, id);
                return true;
            }
            case 4: { //share
                if (!shareMenuEnabled) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String sharedText = describeTrack(audioItem);
                        // Falls back to the activity's name wrapped in listening_to when the
                        // description comes back empty.
                        if (sharedText.length() == 0) sharedText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultNameResId));
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                    }
                    else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }
            // Download then play: builds a PLAY intent for AudioService carrying the track index,
            // the playlist id, the manager's action prefix, the title and a pending intent to
            // reload this playlist file. It wraps that as a PendingIntent and gives it to the
            // cache service so playback can start after the download. Live streams and items that
            // are not downloadable are skipped.
            case 11: { //download then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null || (!audioItem.isDownloadable()) || audioItem.type.isLiveStream()) break;
                    // Each PendingIntent gets a fresh request code from IdGenerator, so downloads
                    // of different tracks do not share or overwrite each other's pending intents.
                    int requestCode = IdGenerator.nextId();
                    String title = audioItem.title;
                    Intent autoPlayIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", id);
                    autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", playlist.id);
                    }
                    autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio479895_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio479895_PlaylistManager.createLoadIntent(this, "Audio479895_playlist.json");
                    int loadRequestCode = IdGenerator.nextId();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                    autoPlayIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (autoPlayPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // The bound cache service is called directly; without a binding the same
                    // request goes through a DOWNLOAD intent with the autoplay flag and pending
                    // intent as extras.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                    }
                    else {
                        Intent cacheIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;
            }
            case 12: { //download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null || (!audioItem.isDownloadable()) || audioItem.type.isLiveStream()) break;
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
                break;
            }
            case 13: { //pause download
                // Pausing a download needs the bound cache service; there is no intent fallback,
                // so without a binding nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null) break;
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
                break;
            }
            case 14:
            case 15: { //play (from audio activity)
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: { //pause
                // Pause and stop apply only to the row that is current in the service's copy of
                // this playlist; other rows fall through and are reported as handled with no
                // effect.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: { //stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resetting the current track seeks the service to 0 and clears its cached progress.
            // Any other track only has its cached progress cleared, which needs the bound cache
            // service; without one the case ends and nothing changes.
            case 18: { //reset playback position
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlayingThisPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(id), 0);
                    }
                    else if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(id), 0);
                    else break;
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            case 19: { //delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem == null) break;
                    if (audioCacheService != null) audioCacheService.delete(audioItem.uri);
                    else {
                        Intent intent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        //Toolbar title
        setToolbarTitle(R.string.Audio479895_activity_title);
        //Music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls under the ids from their own layout, which the
            // findViewById calls below rely on.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        //Play & Pause buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        //Previous, next, shuffle and repeat buttons
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);
        //Track list
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultNameResId == -1) defaultNameResId = ActivityIndexResolver.resolve(this);
        //Restore saved state
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_URL_KEY);
            // If it is refreshing track information
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        //Get any autoplay index
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start; after recreation the intent is the
        // same, and reading it again would replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        //**** Build playlists ****
        autoPlayPending = false;
        // Three cases. If the manager is idle and the list is expandable, a load is requested and
        // playlist stays null until PLAYLIST_LOADED arrives. If it is idle and not expandable, the
        // list is built here from the four resource arrays. If the manager is already loading, the
        // list it holds is shown and the spinner runs while it expands.
        if (!Audio479895_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio479895_track_types, R.array.Audio479895_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A zero age is passed while the track-info dialog is showing or being restored;
                // otherwise one day is passed: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long requestMaxAgeMillis = (showingTrackInfo || restoringTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                requestPlaylistLoad(requestMaxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio479895/playlist_908941_613807_479895";
                builder = builder.fromResources(this, R.array.Audio479895_track_files, R.array.Audio479895_track_titles, R.array.Audio479895_track_descriptions, R.array.Audio479895_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio479895_track_types, R.array.Audio479895_track_files);
                // Only on a fresh start; after recreation the values restored from the bundle
                // above are kept.
                refreshNeeded = playlistExpandable;
            }
            // The list the manager holds is shown until its running request reports.
            playlist = Audio479895_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            if (Audio479895_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        //Volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Ads
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, parentLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colours come from the theme at first; onToolbarSwatchReady can later pass an explicit
        // colour and call applyThemeColors again.
        applyThemeColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                final ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, parentLayout);
    }
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean overrideSuper = false;
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            overrideSuper = true;
            // The scroll position is saved before expanding so refreshPlaylistView can return to
            // the same row when the new list arrives.
            savePlaybackState();
            launchPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.share) {
            overrideSuper = true;
            String sharedText = "";
            // With a prepared service, the share text is built from its now-playing text, leaving
            // out the "no track" placeholder, and the uri of a remote current item is appended.
            // Otherwise the local current track is described, and the activity name is the last
            // fallback.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                    sharedText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem stateItem = audioService.getCurrentItem();
                if (stateItem != null && stateItem.isRemote()) {
                    if (sharedText.length() > 0) sharedText += " ";
                    sharedText += stateItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                sharedText = describeTrack(currentItem);
            }
            if (sharedText.length() == 0) sharedText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, defaultNameResId));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
            startActivity(intent);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                overrideSuper = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                overrideSuper = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                overrideSuper = true;
            }
        }
        else if (id == R.id.stop) {
            overrideSuper = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.goto_current_track) {
            if ((playlist != null) && (playlist.isValidIndex(playlist.getCurrentIndex()))) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (overrideSuper) return true;
        else return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title - usually always has one
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // SHOUTcast, if any
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        if (sv != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would have nothing to move.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried over the network unless their uri just failed, in which
            // case the info dialog opens with empty metadata straight away. An error records the
            // uri as bad and shows the error text from the task.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) { //icecast task
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfoReady(TrackMetadata metadata) {
                                showTrackInfoDialog(item, metadata);
                            }
                            @Override
                            public final void onError(Exception e, String errorMsg) {
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            lastBadUrl = item.uri;
                                            Toast.makeText(Audio479895.this, errorMsg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else showTrackInfoDialog(item, TrackMetadata.empty());
                }
                else {
                    final TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoReady(TrackMetadata data) {
                            showTrackInfoDialog(item, data);
                        }
                        @Override
                        public final void onError(Exception e, String errorMsg) {
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio479895.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Local tracks: an asset is opened as a file descriptor, with the playlist
                    // folder prefixed when it is non-empty (folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3"), and read by AssetAsyncTask. Any other uri goes to
                    // FileAsyncTask. A missing asset closes the progress dialog and shows the
                    // failing uri.
                    if (item.isAsset()) {
                        AssetAsyncTask task = new AssetAsyncTask(listener);
                        pendingTask = task;
                        try {
                            String fromUri = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && (!"".equals(folderName))) {
                                fromUri = folderName + "/" + fromUri;
                            }
                            task.execute(getAssets().openFd(fromUri));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio479895.this, getString(R.string.asset_not_found) + " (" + item.uri + ")", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileAsyncTask task = new FileAsyncTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, for example a dialog shown again without a request, the
                // progress dialog is removed and an error toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio479895.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                int useId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(useId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int useId;
                switch (mode) {
                    case OFF: {
                        useId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        useId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        useId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        useId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(useId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { //ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : { //notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : { //alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio479895_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                //Reload
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_URL_KEY, lastBadUrl);
        outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View details = trackInfoView.findViewById(R.id.scrollview);
            if (details != null) {
                trackInfoScrollY = details.getScrollY();
                outState.putInt(INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(INFO_YEAR_KEY, trackInfoYear);
        outState.putString(INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Retrieve the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Create listener for player state change events
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        //Refresh controls
        refreshPlayerControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Save expandable playlist
        if (playlistExpandable && !Audio479895_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from player service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, which is why serviceBinding is
            // checked along with serviceBound.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister player state listener
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister ringtone listener
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister playlist listener
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarItemColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarItemColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Player broadcasts are ignored entirely unless the service holds this screen's playlist.
     * STATE_CHANGED updates buttons, progress and title for each playback state and redraws the
     * rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
                intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be a PlaybackState constant name; a name that is
                // not a constant throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlayerControls reloads duration and position and restarts
                        // progressTicker, which stopped reposting itself while the track was not
                        // playing.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the blink; Playing, Preparing
                        // and Stopped each stop the blink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        //Set title
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position has changed
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A real text that arrives while the service is
                // stopped, with a title other than "no track" showing, becomes empty instead, so a
                // stopped player does not show a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Track changed: nothing to do
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(intentAction)) {
                String msgText = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
                if (msgText != null) setTrackTitle(msgText);
            }
        }
    }
    /**
     * Handles the playlist manager's results. wasPlaying is computed before the playlist field
     * changes: it is true when the service has no playlist or holds the same one as this screen,
     * and then the new list is handed to the service as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            // A loaded list takes the saved shuffle and repeat modes, is synced into the service,
            // shown, saved back to the manager and shown in the controls; a paused track starts
            // the blink again.
            if ("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //Get the playlist and expansion state
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist currentPlaylist = Audio479895_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    //In case it is paused
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // the result arrives later as PLAYLIST_EXPANDED.
                launchPlaylistExpand();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //new list is ready
                //Get the playlist and expansion state
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist currentPlaylist = Audio479895_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { //nothing right now
            }
            else if ("app.priletor.murottalJuz29MP3.Audio479895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the status extra to be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING changes the screen; saving and loading errors fall through
                    // to the empty default.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: //just stop any
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        {
                        }
                        case ERROR_LOADING:
                        {
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to report
            }
            else if ("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(intentAction)) {
                // Nothing to report
            }
        }
    }
    /**
     * Brings the cache's records in line with the files on disk and with the player, off the main
     * thread. Pinned entries whose file is gone, or with caching off, lose their offline flag.
     * DOWNLOADED entries become offline if the file exists and NONE if not. With a bound player it
     * also starts queued downloads, stops stale PLAYING or STREAMING entries and marks the current
     * track. The Boolean result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground and onPostExecute read the playlist, services
         * and list view through it without a null check.
         */
        Audio479895 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(serviceList);
                    // When the service is on another playlist, AudioItem.empty() stands in for its
                    // current item, and playingThisPlaylist is false, so no row is marked as
                    // playing.
                    AudioItem stateItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // Stops early once cancel(true) from onStop is seen, so a long playlist does
                    // not keep running after the screen stops.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String fromUri = audioItem.uri;
                        boolean matchesStateItem = audioItem.matches(stateItem);
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(fromUri);
                            // An offline entry stays offline only when the cache is enabled
                            // and its file still exists at the read path. Otherwise the
                            // offline flag is cleared and the cached data is kept.
                            if (cachedItem.pinned) {
                                boolean foundItem = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cachedItem != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String readPath = activity.audioCacheService.getCachePath(cachedItem.fileName);
                                        if (new File(readPath).exists()) foundItem = true;
                                    }
                                }
                                if (!foundItem) { //clear offline, but not cache
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    needsRefresh = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundItem = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cachedItem != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String readPath = activity.audioCacheService.getCachePath(cachedItem.fileName);
                                        if (new File(readPath).exists()) foundItem = true;
                                    }
                                }
                                if (foundItem) { //switch to offline, but not cache
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                                else { //none
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            CacheItem.CacheState cacheState = cachedItem.state;
                            // Queued downloads start only when auto-download is enabled, and
                            // only for downloadable items that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                //start queued downloads
                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                //stop items that are no longer playing
                                if (!playingThisPlaylist || (!matchesStateItem)) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        //mark the item being played
                        if (playingThisPlaylist && matchesStateItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            } //ignore STOPPED here
                        }
                    }
                }
                else {
                    // Without a player only pinned and DOWNLOADED entries are checked; a pinned
                    // entry whose file still exists and every other state skip ahead, so only real
                    // changes ask for a redraw.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(fromUri);
                            if (cachedItem.pinned) {
                                boolean foundItem = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cachedItem != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String readPath = activity.audioCacheService.getCachePath(cachedItem.fileName);
                                        if (new File(readPath).exists()) foundItem = true;
                                    }
                                }
                                if (!foundItem) { //clear offline, but not cache
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                }
                                else continue; //nothing to do
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundItem = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    if (cachedItem != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String readPath = activity.audioCacheService.getCachePath(cachedItem.fileName);
                                        if (new File(readPath).exists()) foundItem = true;
                                    }
                                }
                                if (foundItem) { //switch to offline, but not cache
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                                else { //none
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            else continue; //only handle downloaded in this case
                            needsRefresh = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(needsRefresh);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
