/*
 * Shows one fixed audio playlist, drives playback through a bound AudioService, and mirrors that
 * service's state in the transport buttons, seek bar, title text and track list. The playlist is
 * either built straight from resource arrays or obtained from Audio478881_PlaylistManager. The
 * manager service loads, expands and saves it and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers, and
 * onStop undoes both, so service calls and broadcast handling happen only between those two
 * callbacks. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * screen's playlist and the service's. A per-track context menu sets system sounds after a
 * permission flow, shares text, shows track info through async tasks and dialogs, and drives cache
 * downloads.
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
 * The activity listens for its own control clicks and for the adapter's row clicks and row
 * long-press menus, so all user input for the list and the control bar ends up in onClick,
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio478881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first connection, which is why almost every use is null-checked.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection; serviceBinding is set when bindService is called
     * and only cleared in onStop. Either flag stops onStart from binding a second time, and either
     * one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" theme applies.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private static boolean sFirstRun = true;

    // toolbar support
    private boolean retaining;
    /**
     * Holds the last valid vibrant toolbar color, which is also painted behind the music control
     * bar.
     */
    private int toolbarColor;
    @Override
    protected boolean isParentReachable()
        { return themeChecker.check(this, "material"); }
    @Override
    protected boolean isDetailActivity()
        { return false; }
    @Override
    protected boolean getHandleCustomWindowColor()
        { return false; }
    @Override
    protected boolean isToolbarEnabled()
        { return true; }

    /**
     * A value of -1 means the swatch had no color; the control bar then keeps its layout
     * background, and the contrast color is still passed on so the icons get a tint either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int contrastColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(contrastColor);
    }

    /**
     * Picks the active tint in this order: the given contrast color, then the toolbar theme's
     * primary color, then the current activeColor (0xDFFFFFFF at start). The inactive tint is the
     * theme's secondary color derived from the active one. Transport controls and time texts get
     * the active tint, and the shuffle and repeat indicators get the inactive one until
     * updateShuffleIcon and updateRepeatIcon re-tint them by mode.
     */
    private void applyThemeColors(int toolbarContrastColor)
    {
        // The -1 sentinel comes from onCreate and from onToolbarSwatchReady when no contrast color
        // exists; activeColor is only replaced when the theme attribute resolves, otherwise the
        // old value stays.
        if (toolbarContrastColor == -1)
        {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                toolbarContrastColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attr));
                activeColor = toolbarContrastColor;
            }
        }
        else
            activeColor = toolbarContrastColor;

        // Starting inactive equal to active keeps both tints defined when the theme lacks the
        // toolbar_theme attribute.
        inactiveColor = activeColor;

        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attr), activeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }

    // UI elements
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView trackTitleView, currentTimeView;
    /**
     * Vertical scroll offset of the track info dialog; it is written in onSaveInstanceState, read
     * back in onCreate and applied with a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    private ImageButton playButton, pauseButton;
    /**
     * Text shown in the track info dialog; showTrackInfo fills these and onSaveInstanceState keeps
     * them so a recreated dialog shows the same values.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Non-null while track info for this item is being fetched; it is saved as a parcelable so
     * onCreate can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last item whose info dialog was shown. isNewHtml compares against it, so opening
     * the same live stream again yields empty metadata instead of a new fetch.
     */
    volatile String lastBadHtml;

    // colors used for music control icons based on toolbar theme contrast
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // playlist
    private Playlist currentPlaylist;
    /**
     * playlistIsExpandable marks a playlist that comes from the manager service rather than
     * straight from resources. playFirstTrack asks for track 0 to start once both playlist and
     * service exist; onCreate sets it false, and it is cleared after one use.
     */
    private boolean playlistIsExpandable, playFirstTrack;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops checking isCancelled and its
     * result is not applied.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // menu IDs
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both the building of context menu entries and the handling of their
     * selections; all start true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Group ids of the per-track context menu. The three sound ids are also used as permission
     * request codes, so onRequestPermissionsResult switches on the same values.
     */
    private final static int CONTEXT_MENU_RINGTONE_ID = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private final static int CONTEXT_MENU_SHARE_ID = 4;
    private final static int CONTEXT_MENU_TRACK_INFO_ID = 6;
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog calls; they share no namespace
     * with the menu group ids even where the numbers coincide.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * The refresh action item; it stays null while the menu is not built or when the menu drops
     * the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set for expandable playlists
     * and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Resolved once in onCreate; share texts use it to name this screen when no track text is
     * available.
     */
    int activityIndex = -1;
    /**
     * Hold the sound type and track of a ringtone, notification or alarm request while permission
     * dialogs or the system settings screen are open; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reused so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private String statusText;

    /**
     * Created during construction, so posted runnables run on the thread that built the activity,
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either in refreshPlaylistView or in onServiceConnected, whichever sees both
     * playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection the service reference comes from the binder's serviceReference, then the UI is
     * redrawn from its state before the playlists are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service that is playing this playlist makes the time text blink, the same
            // as a Paused broadcast does.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // get playlist being used by the service, if any
            if ((currentPlaylist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no usable playlist it receives this screen's one with
                // autoplay off, so binding alone does not start playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.isSamePlaylist(servicePlaylist))
                {
                    // When both describe the same playlist, the service's instance is adopted so
                    // the list shows its current index and state, and the adapter is pointed at
                    // that instance. A service busy with a different playlist is left untouched.
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // play requested track or first track
                if (autoPlayTrack >= 0)
                {
                    // A requested track takes priority over playFirstTrack; both requests are
                    // cleared here so a later reconnection does not play again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;  // only do this one time
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Icons are refreshed here because mode lookups can fall back to the service once it
            // is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
            { serviceBound = false; }
    };
    /**
     * On connection it calls mergeCache on the general "audio_cache.dat" before openCache on this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // mergeCache runs before openCache; reordering these calls changes which file is open
            // when the merge happens.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio478881_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
        { return "Audio".toLowerCase() + "_event"; }
    /**
     * Reports a phone radio when no TelephonyManager is available; only an explicit
     * PHONE_TYPE_NONE counts as having none. It hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) writing system settings needs a user grant that
        // Settings.System.canWrite reports; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }
    /**
     * Builds the share sentence for a track. Example: title "A", album "B", no artist, year "2000"
     * gives "A (B, 2000)"; a remote item then adds a space and its URI. With no title the URI
     * alone is used. The result always passes through the listening_to string resource, even when
     * the inner text is empty.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the pieces are joined with ", " in that fixed order.
                text = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // Without a title, only the URI can describe the item; an empty URI leaves the
                // text empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Shuffle and repeat modes live in this named private preferences file, separate from the
     * per-activity preferences that savePosition uses.
     */
    private SharedPreferences getPrefs()
        { return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE); }
    /**
     * The stored name wins and defaults to OFF when the key is missing, so the fallback to
     * playlist or service is reached only if no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // if no saved state, get mode from playlist or service, if possible
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Applies the mode to the service and the screen's playlist, redraws the icon, stores it with
     * a synchronous commit, and then shows msg if it is non-empty; menu selections pass null and
     * so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }
    /**
     * OFF and unknown modes use the plain repeat icon in the inactive tint; ONE_TRACK switches to
     * the repeat-one icon; ALL_TRACKS keeps the plain icon and ends in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL and throwing IllegalArgumentException
     * for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // if no saved state, get mode from playlist or service, if possible
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * The screen's playlist is reshuffled each time SHUFFLE is chosen, even when it was already
     * shuffled. The service's playlist gets the same mode; after that the list is redrawn, the
     * icon updated, the mode committed and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When hasSameOrder says the service holds the playlist just shuffled above, it
                // is not shuffled a second time. Any other service playlist is shuffled on its
                // own.
                boolean isNotCurrent = (currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
                if (isNotCurrent)
                    servicePlaylist.shuffle();
            }
        }
        // Rows are redrawn because shuffling changes their order.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }
    /**
     * The SHUFFLE case only re-tints, keeping the drawable already set, while SEQUENTIAL and
     * unknown modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * statusText records the text even when the view is missing; it is saved across recreation and
     * compared with the no_track placeholder by the receivers and refreshPlaybackUi.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    /**
     * True only when the service is connected and its playlist is the same playlist as this
     * screen's; broadcasts, seeking and the pause button are all gated on this.
     */
    private boolean isPlayingPlaylist()
    {
        return ((audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * A null URI never counts as new; any other URI is new unless it equals the last one whose
     * info dialog was shown.
     */
    private boolean isNewHtml(String badHtml)
    {
        return (badHtml != null) && !badHtml.equals(lastBadHtml);
    }
    /**
     * Seeds the manager's static loaded playlist from a builder that only has id, source, modes
     * and owner set, then sends EXPAND with the resource ids of the track arrays and the file to
     * save to. The spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        // start PlaylistManager to load the expanded playlist
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio478881_PlaylistManager.class);

        // set loaded playlist to be saved
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id is used when the playlist is built from resources in onCreate, so both paths
        // produce playlists that isSamePlaylist can match.
        playlistBuilder.id = "Audio478881/playlist_908941_613807_478881";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The manager reads this static slot, which is why it is filled before startService.
        Audio478881_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID",R.array.Audio478881_track_files);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio478881_track_titles);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio478881_track_descriptions);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio478881_track_types);

        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME","Audio478881_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // LOAD asks the manager to read the saved JSON file; the reply is PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which in turn triggers expandPlaylist.
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.action.LOAD",null,this,Audio478881_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478881_playlist.json");
        // onCreate passes one day, 24*60*60*1000 = 86,400,000 ms, or 0 while track info is shown
        // or being fetched.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The adapter is created once, with this activity as context, click listener and context-menu
     * listener; later calls only swap its playlist. The saved scroll index is then restored and
     * any pending auto-play is handled. When the service is not bound yet, the auto-play flags
     * stay set for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // Returns early when the layout has no recycler view, leaving pending auto-play requests
        // untouched.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio478881));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // restore position in list if saved
        SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
        // Reads the per-activity preferences that savePosition writes, not the shared mode file
        // from getPrefs.
        if (stateSettings != null)
        {
            int savedListIndex = stateSettings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedListIndex);
        }

        // check if playing new selection
        if ((currentPlaylist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingOtherPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on another
                // playlist, so a track that is already playing is not interrupted; the request is
                // dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && playingOtherPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // playFirstTrack is already false here, so the early return skips nothing that
                // matters.
                if (!playFirstTrack)
                    return;
                boolean playingOtherPlaylist = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingOtherPlaylist))
                    playTrack(0);
            }
            playFirstTrack = false;
        }
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view is what shows the progress indicator in the
            // toolbar.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Also clears a pending request, so a menu built later will not start the spinner.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    protected RecyclerView recyclerView;
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio478881_activity_title);
    }
    /**
     * The parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
        { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the control stub is inflated before its buttons are looked up, mode and
     * state come back from the bundle before the playlist path is chosen, and the theme tint is
     * applied last, after every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio478881_activity_title);

        // The music controls arrive as a ViewStub whose id is the same id that
        // onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons exist only after the stub is inflated, which is why they are looked up after
        // it.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Setup RecyclerView and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The audio_main layout must contain the recycler view; unlike the control buttons it is
        // not null-checked.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The check keeps an index that is already set; the field starts at -1 on each new
        // instance.
        if (activityIndex == -1)
            activityIndex = ActivityIndexResolver.resolve(this);
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the title text, the pending spinner, and whether
        // the playlist is expandable.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was interrupted; it makes the playlist load
            // below use a max age of 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The status text is re-applied to the title view at once, so the control bar shows it
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if playing specific track
        int autoPlayTrack = -1;
        Intent intent = getIntent();
        // The extra is read only on a fresh launch, so a recreated activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The local copy is needed because the field would otherwise keep -1 set at construction.
        this.autoPlayTrack = autoPlayTrack;

        // Cleared so only an explicit request later can trigger playback of track 0.
        playFirstTrack = false;
        // While the manager is not already busy, an expandable playlist is loaded from its saved
        // file, and any other playlist is built directly from the four resource arrays.
        if (!Audio478881_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio478881_track_types, R.array.Audio478881_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Example: with no dialog involved the max age is 86,400,000 ms (one day); a shown
                // or pending track info dialog makes it 0.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000);
            }
            else
            {
                // create playlist object and refresh view
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio478881/playlist_908941_613807_478881";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio478881_track_files, R.array.Audio478881_track_titles, R.array.Audio478881_track_descriptions, R.array.Audio478881_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                // The modes saved in preferences are written into the playlist before it is shown.
                currentPlaylist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // When the manager is busy, expandability is recomputed only on a fresh launch, since
            // a recreated activity restored it from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio478881_track_types, R.array.Audio478881_track_files);
            // The list the manager holds is shown until its running request reports.
            currentPlaylist = Audio478881_PlaylistManager.getLoadedPlaylist();
            // The playlist shown here is whatever the manager currently holds; the running request
            // replaces it through PlaylistManagerReceiver.
            refreshPlaylistView();
            // An expansion in progress restarts the spinner that a previous instance had shown.
            if (Audio478881_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // keep track of screen orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once per creation.
        if (display != null)
            rotation = display.getRotation();
        // Applies the theme's default tint now; the toolbar swatch callback may replace it later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // bind audio service to us so we can call methods directly
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts the service with START if needed; BIND_AUTO_CREATE keeps it alive while
        // bound, and the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START",null,this, AudioService.class);
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
            bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
        }

        // register to receive broadcasts from AudioService
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so repeated onStart calls never register twice.
            IntentFilter filter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
            filter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
            filter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
            filter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
        }

        // register to receive broadcasts from ringtone setting service
        if (ringtoneReceiver == null)
        {
            // Reports from the ringtone-setting service.
            IntentFilter filter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // register to receive broadcasts from PlaylistManager
        if (playlistManagerReceiver == null)
        {
            // Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
        }

        // get current state from service
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: the expandable playlist is saved unless a save is running, the
     * cache sync is cancelled, the service is unbound, the receivers are removed, and the cached
     * title view and seek bar are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // A save already under way is not queued a second time.
        if (playlistIsExpandable && !Audio478881_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still pending, because bindService was already called with
        // this connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister from broadcasts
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
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar null, POSITION_CHANGED broadcasts are ignored until refreshPlaybackUi finds
        // the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The running track info task is cancelled so its callback does not post dialog work for a
     * finished activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Everything that onCreate reads back is written here, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * On return from the background, an expanded playlist is expanded again and a saved one is
     * reloaded with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio478881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24*60*60*1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The value is -1 when no row is fully visible, for example with an empty list, so 0
            // is stored instead.
            if (listIndex == -1)
                listIndex = 0;

            // save current playlist and position in preferences
            SharedPreferences stateSettings = getPreferences(Context.MODE_PRIVATE);
            if (stateSettings != null)
            {
                SharedPreferences.Editor editor = stateSettings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager saves whatever its static slot holds, so the current playlist is put there
     * before SAVE is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.action.SAVE",null,this,Audio478881_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478881_playlist.json");
        Audio478881_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share item is pinned to the toolbar with its icon; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null)
            {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null)
                {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is reset on each rebuild, so the spinner helpers never act on an item from
        // an old menu.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and a repeat mode without a matching entry
     * leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the item for the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu childMenu = shuffleItem.getSubMenu();
            if (childMenu != null)
            {
                int resId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    resId = R.id.shuffle_mode_on;
                MenuItem checkedItem = childMenu.findItem(resId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // check the item for the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu childMenu = repeatItem.getSubMenu();
            if (childMenu != null)
            {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK : resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS : resId = R.id.repeat_mode_all; break;
                    default : break;
                }
                MenuItem checkedItem = childMenu.findItem(resId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist and are otherwise passed to the superclass. The shuffle cases
     * leave eventHandled false, so after applying the mode the item also goes to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle item selection
        int id = item.getItemId();
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean eventHandled = false;
        switch (id)
        {
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    eventHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Stop is sent as a start command with the service's stop action, not as a direct
            // method call.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),null,this, audioService.getClass());
                    startService(stopIntent);
                }
                eventHandled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls only to a valid current index; otherwise a toast says there is no
                // current track.
                if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex()))) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                eventHandled = true;
                break;
            // The share text comes from the service's now-playing text when it is prepared,
            // leaving out the no_track placeholder, with a remote item's URI appended. Without a
            // prepared service it comes from the playlist's current item, and the screen title is
            // the last fallback.
            case R.id.share:
            {
                AudioItem currentItem;
                String listeningText = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, trackTitle);
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    currentItem = currentPlaylist.getCurrentItem();
                    listeningText = getListeningText(currentItem);
                }
                if (listeningText.length() == 0)
                {
                    String screenTitle = ActivityIndexResolver.resolve(this, activityIndex);
                    listeningText = getString(R.string.listening_to, screenTitle);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                eventHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            }
        }
        if (!eventHandled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * The request is stored first so any later path can finish it. Without storage permission a
     * rationale dialog or the system prompt follows, using type as the request code; with
     * permission the sound is set at once and the pending values are cleared.
     */
    @SuppressWarnings("deprecation")
    private void setSoundWithPermission(int type, int track)
    {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog is shown only when the platform says one is due; Cancel or
            // dismissing it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE :
                                    // The stored type doubles as the request code so
                                    // onRequestPermissionsResult knows which sound to set.
                                    ActivityCompat.requestPermissions(Audio478881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE :
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Only the three sound group ids map to a RingtoneManager type; any other value does
            // nothing.
            switch (type)
            {
                case CONTEXT_MENU_RINGTONE_ID : setSound(track, RingtoneManager.TYPE_RINGTONE); break;
                case CONTEXT_MENU_NOTIFICATION_SOUND_ID : setSound(track, RingtoneManager.TYPE_NOTIFICATION); break;
                case CONTEXT_MENU_ALARM_SOUND_ID : setSound(track, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The result carries no track, so the index stored in pendingTrackIndex is used. The pending
     * values are cleared afterwards whatever the outcome, including a refused grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE_ID:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as refused.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request and, after confirmation, opens the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the request from there.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingRequestCode = type;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE :
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
                            // Request code 50 is matched in onActivityResult to resume the pending
                            // request.
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE :
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The settings screen returns no useful result code, so permission is checked again with
     * canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Resuming goes through setSoundWithPermission, so a storage permission prompt can
                // still follow. Example: a ringtone request for track 5 stored before the settings
                // screen is continued with those same two values.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onCreateTrackContextMenu gives every entry the track position as its item id and the action
     * as its group id; -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_RINGTONE_ID:
            {
                if (ringtoneMenuEnabled)
                {
                    // The settings check comes first; setSoundWithPermission then handles storage
                    // permission.
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_RINGTONE_ID, track);
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO_ID:
            {
                // get audio file info
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(track);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Setting trackInfoItem before showDialog matters because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_ID:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_ALARM_SOUND_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND_ID, track);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND_ID, track);
                }
                break;
            }
            case CONTEXT_MENU_SHARE_ID:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    // get audio file info
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null)
                        {
                            // A share from the context menu uses the row's own item, not the
                            // current track.
                            String trackText = getListeningText(audioItem);
                            if (trackText.length() == 0)
                                trackText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, activityIndex));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Both group ids play the selected row and record no other state.
            case 14:
            case 15:
            {
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Downloads the item without autoplay, directly when the cache service is bound,
            // otherwise through a DOWNLOAD start intent. Live streams and items that are not
            // downloadable are skipped.
            case 12:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Downloads the item and plays it once the download is done: a PLAY intent for this
            // track, wrapped in a PendingIntent, is handed to the cache service to fire.
            case 11:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // platform does not match it to an earlier one built from an equal intent.
                        int playIntentId = IdGenerator.nextId();
                        // cache service will start play intent when the file is downloaded
                        Intent playIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", track);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                        final String title = audioItem.title;

                        if (currentPlaylist != null)
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio478881_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", title);

                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, so the playlist can be loaded again when the play intent runs.
                        Intent loadIntent = Audio478881_PlaylistManager.createLoadIntent(this, "Audio478881_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // download this file and start playing it when complete
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                // if CacheService isn't running yet, start it and queue this file
                                Intent cacheIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // An unbound cache service gets the same request through a
                                // DOWNLOAD start intent, with autoplay on and the play
                                // PendingIntent attached.
                                cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Pauses only when this row is the current track of the playlist the service is
            // playing; any other row does nothing.
            case 16:
            {
                // Pause playback if playing this track
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean playingSameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(track);
                    if (playingSameTrack)
                    {
                        // Autoplay is turned off before the command, the same as for every other
                        // playback command from this screen.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17:
            {
                // Stop playback if playing this track
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean playingSameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(track);
                    if (playingSameTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resets listening progress. For the current track the service seeks to 0 and the
            // stored cache progress is zeroed; for other rows only the cache progress is reset,
            // which needs a bound cache service. The list is redrawn only if something changed.
            case 18:
            {
                boolean updateView = false;
                if ((audioService != null) && (currentPlaylist != null))
                {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(track))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(currentPlaylist.getItemUri(track), 0);
                        updateView = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getItemUri(track), 0);
                        updateView = true;
                    }
                    if (updateView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE start intent.
            case 19:
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(track);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.delete(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; when it is not bound the selection does
            // nothing.
            case 13:
            {
                if ((currentPlaylist != null) && (cacheService != null))
                {
                    AudioItem audioItem = currentPlaylist.getItem(track);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * For the progress dialog this starts a fetch matching the item: a live-stream task, an asset
     * task on a file descriptor, or a file task. Each reports through showTrackInfo. For the info
     * dialog it fills the text views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                // The pending item is read from the field that onContextItemSelected or onCreate
                // set.
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams are fetched only when their URI differs from the one last
                    // shown; otherwise empty metadata produces the dialog at once.
                    if (item.type.isLiveStream())
                    {
                        // only get HTML from server if not already fetched, returns metadata to listener
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onTrackInfoReady(TrackMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // start task to get track info from HTML
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                            // The task is kept so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            trackInfoTask = liveTask;
                            liveTask.execute(item.uri);
                        }
                        else
                        {
                            // return empty metadata to listener
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        return;
                    }
                    else
                    {
                        // get info from MP3 file tags
                        trackInfoItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // Asset items are read through a file descriptor from the app's assets;
                        // other items are passed to the file task by their URI.
                        if (item.isAsset())
                        {
                            AssetAsyncTask assetTask = new AssetAsyncTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". Before the list has
                                // loaded, the uri is used as it is.
                                String assetPath = item.uri;
                                if (currentPlaylist != null && currentPlaylist.folder != null && !"".equals(currentPlaylist.folder))
                                    assetPath = currentPlaylist.folder + '/' + assetPath;
                                assetTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // When the asset cannot be opened, the pending state is cleared
                                // and the progress dialog removed in a posted runnable, which runs
                                // after onPrepareDialog returns.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileAsyncTask fileTask = new FileAsyncTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                        return;
                    }
                }
                else
                {
                    // With no pending item the progress dialog has nothing to wait for, so its
                    // removal is posted.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
            {
                // trackInfoView exists only after onCreateDialog built the dialog in this
                // instance; showingTrackInfo was set by showTrackInfo or restored in onCreate.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // update text views with track info
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    // Each optional field, artist, album, year, server status and description,
                    // shows its heading, divider line and text only when the value is non-empty,
                    // and hides all three with GONE otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView metatextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (metatextView != null)
                        {
                            metatextView.setText(trackInfoArtist);
                            metatextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (metatextView != null)
                            metatextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    metatextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (metatextView != null)
                        {
                            metatextView.setText(trackInfoAlbum);
                            metatextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (metatextView != null)
                            metatextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    metatextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (metatextView != null)
                        {
                            metatextView.setText(trackInfoYear);
                            metatextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (metatextView != null)
                            metatextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    metatextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (metatextView != null)
                        {
                            metatextView.setText(trackInfoShoutcast);
                            metatextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (metatextView != null)
                            metatextView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    metatextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (metatextView != null)
                        {
                            metatextView.setText(trackInfoDescription);
                            metatextView.setVisibility(View.VISIBLE);
                            // The description is the last field and the longest, so the saved
                            // scroll offset is restored here, posted so it runs after the new text
                            // is laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (metatextView != null)
                            metatextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onCreate restores it
     * after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Built in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Callback target for the info tasks. The fetch state is cleared at once and the dialog work
     * is posted to the handler, so the views are touched on the UI thread.
     */
    void showTrackInfo(final AudioItem itemWithTrackInfo, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata is compared with TrackMetadata.empty() by reference; anything else
                    // fills the title and the server status text.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Song" gives "Radio", two
                        // line separators, then "Song"; an empty song title leaves only "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = itemWithTrackInfo.title + eol + eol + metadata.getSongTitle();
                        else
                            trackInfoTitle = itemWithTrackInfo.title;
                        // The status block lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = itemWithTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so those rows stay hidden for
                    // every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemWithTrackInfo.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Recording the URI after the dialog opens makes isNewHtml skip a fetch the
                    // next time the same stream is chosen.
                    lastBadHtml = itemWithTrackInfo.uri;
                }
            });
        }
    }


    /**
     * Both dialogs are created once and then prepared on each showDialog; unknown ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the dialog, so
                // the next request builds it again.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears the flag, so
                                // onSaveInstanceState stops saving the dialog as shown.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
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
        }
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    // merge PlaylistManager playlist with service playlist and give it to the service
    private void mergeWithServicePlaylist(Playlist playlist)
    {
        // Hands a newly loaded playlist to the service. If the service already holds a different
        // version of the same playlist, the new one takes over the service's current track
        // position and playback state. A service playlist of another identity makes the method
        // return without handing anything over.
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.prepare() is called before the two playlists are compared.
                Playlist.prepare();
                // Index recovery is skipped when the service's playlist is equal to this screen's
                // one.
                if (!servicePlaylist.isEqualTo(currentPlaylist))
                {
                    // new playlist must match the service playlist to merge
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is the
                    // item it is playing. Example: index 3 whose item differs from the current
                    // item makes the new playlist be searched by item, then by URI.
                    if ((trackIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackIndex = playlist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOf(currentTrack.uri);   // fall back to matching by URI
                        }
                        else
                            trackIndex = -1;
                    }

                    // validate current track index
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state so the list shows the same play or pause
                // state.
                playlist.playbackState = audioService.getState();
            }

            // give PlaylistManager playlist object to service
            audioService.setPlaylist(playlist);
            // setPlaylist is called whether or not the service had a playlist before.
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the manager's reports: a loaded or expanded playlist replaces the current one, a
     * missing saved file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced, because afterwards the comparison
                // would be made against the new list. A connected service with no playlist counts
                // as playing this one.
                boolean playingPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    playingPlaylist = false;
                // The modes from preferences win over any the saved file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get loaded playlist
                Playlist loadedPlaylist = Audio478881_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Merging runs before the list redraw, so the view shows the index and state
                    // taken over from the service.
                    mergeWithServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back to its file at once.
                    savePlaylist();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
                    playingPlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get expanded playlist
                Playlist expandedPlaylist = Audio478881_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The expanded list goes to the service only when the service was on this
                    // playlist or had none.
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshProgress();
            }
            else if ("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("app.priletor.murottalJuz29MP3.Audio478881.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion changes the UI; save and load errors are handled
                        // without any change.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default: break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(action))
                "app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reflects service broadcasts in the control bar, ignoring all of them while the service is
     * playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
                intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                // Example: Preparing shows the new title and the pause button with the time at
                // 0:00; Playing redraws everything and starts the seek updates; Paused makes the
                // time blink; Stopped resets the bar and clears the title.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reads duration and position and schedules the repeating
                    // seek bar update.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    // The seek bar is looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are used only while the seek bar is cached; the time text
                // follows the same value.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }
            else if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder; a stopped service blanks a text
                // unless the title already shows that placeholder.
                String text = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
                if ((text != null) && !(text.length() == 0))
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
            }
            else if (!"app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(action)
                    && "app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action))
            {
                // Only ERROR is handled here; TRACK_CHANGED reaches this point and changes
                // nothing. The error message replaces the title.
                String errorMessage = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // display error message
                    setTrackTitle(errorMessage);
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

    // play the clicked track
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions are ignored before anything else runs.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // build the context menu for a long-clicked track
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position; each carries the position as its item id,
        // which onContextItemSelected reads back.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem trackItem = currentPlaylist.getItem(position);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                // The info entry needs the item itself, so it is left out when the row has no
                // item.
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only when the device has a phone radio, matching the
            // check in setSound.
            if (ringtoneMenuEnabled && hasPhoneRadio())
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Actions when play, pause, stop, previous, or next buttons clicked
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        int id = v.getId();
        // Play always hands this screen's playlist to the service and plays its current index, or
        // 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index);
                playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only while it plays this playlist;
            // otherwise just the list's selection moves and the rows are redrawn.
            if (isPlayingPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode)
            {
                case OFF : setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK : setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS : setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default : break;
            }
        }
    }
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing this screen's playlist; exactly one of the two
        // buttons is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // play selected track from playlist, binding to the AudioService if needed
    private void playTrack(int track)
    {
        // The index is set first, so the list marks the row even when the service is not connected
        // and nothing plays.
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(track);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is taken from the adapter, so playback needs refreshPlaylistView to have
        // created it.
        AudioItem trackItem = (adapter != null) ? ((PlaylistAdapter)adapter).getItem(track) : null;
        if ((trackItem != null) && (audioService != null))
        {
            // initialize playback
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The track index rides on the PLAY intent; the service takes the playlist through
            // setPlaylist just before.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", track);
            startService(playIntent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the connection was lost, binding again with the same intent restores the
            // audioService callbacks.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    // set selected track as system ringtone, or notification or alarm sound
    private void setSound(int track, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid track, not a live stream,
        // and a phone radio for ringtones. Each failure shows its own toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String setForText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, setForText, Toast.LENGTH_LONG).show();
            return;
        }

        // Has playlist been created yet
        if (currentPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get info about list item for which user long clicked and display appropriate error message if item doesn't exist
        AudioItem trackItem = (currentPlaylist != null && currentPlaylist.isValidIndex(track)) ? currentPlaylist.getItem(track) : null;
        if (trackItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to use as a system sound.
        if (trackItem.type.isLiveStream())
        {
            String setForText = getSoundTypeName(type);
            String errorText = getString(R.string.unable_to_set_live_stream, setForText);
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // start service to set sound as ring tone
        Intent rtIntent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist folder and the RingtoneManager type; its result
        // returns as a local broadcast to SetRingtoneReceiver.
        rtIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", trackItem);
        rtIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        rtIntent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(rtIntent);
    }
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers pass only these three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE : return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION : return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM : return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Each tick flips the current time text between visible and invisible while playback is
     * paused; the ticking itself is timed by BlinkController.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // The flag flips only when the view exists, so a missing view does not shift the
                // on/off phase.
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Leaves the time text visible, so stopping never strands it in the invisible phase; with no
     * cached view the controller keeps running.
     */
    private void stopBlink()
    {
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // update text view with song title from service, and seek bar with progress of track if playing
    private SeekBar seekBar;
    /**
     * Moves the seek bar and the time text to the service position, then reposts itself one second
     * later while the service keeps playing, which ends the loop once playback stops or the seek
     * bar is dropped.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, so the text shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // keep updating seek bar as track plays
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Redraws the control bar from the service. While this playlist is playing, the seek bar gets
     * the duration as its maximum, the current position and a listener, and the update loop
     * starts. Otherwise everything is reset to the idle state with the no_track title.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, which also restores it after onStop dropped it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // initialize seek bar
                    int duration = audioService.getDuration();
                    // The duration in the service's units is the seek bar's maximum, so positions
                    // map straight onto progress.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when none is shown or the
                    // placeholder is shown, so an error or status text is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    String timeString = null;
                    if (currentPosition != -1)
                    {
                        // set initial progress
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    // A duration of -1 shows 0:00 as the total time.
                    duration = audioService.getDuration();
                    timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    // keep updating seek bar as track plays
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set by the code itself is ignored
                        // here.
                        if (!fromUser || (audioService == null))
                            return;
                        // The time text follows the drag even when the service is not on this
                        // playlist, but only then does the service seek.
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTimeText(timeString);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The idle state also stops the blink and redraws the rows, so no row keeps a
                // playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The single Toast is created on first use with an empty text that setText replaces.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // methods used to manage the file cache via AudioCacheService
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads and whose list it redraws.
         */
        Audio478881 activity;

        /**
         * Redraws the list only when the background pass changed some cache state and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && (changed))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled()
            { }
        /**
         * Brings cache entries in line with the cache folder and the player. Pinned or downloaded
         * entries whose file is missing, or for which caching is off, are reset. Queued entries
         * start downloading when auto-download is on. The track being played gets PLAYING,
         * STREAMING or PAUSED.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // update cache state displayed in list view
            boolean changed = false;
            // Without a playlist and a bound cache service there is nothing to compare, and false
            // is returned.
            if ((activity.currentPlaylist != null) && (activity.cacheService != null))
            {
                // Both network settings are read once per pass, not per item.
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean canDownload = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;

                        // get key for item at this position in the list
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        // isCurrent marks the row that the service is playing.
                        boolean isCurrent = item.matches(currentItem);

                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // fix up cache state which may have gotten out of sync with the state of the cache folder
                            if (cacheItem.pinned)
                            {
                                // A file counts as cached only if caching is enabled, the entry
                                // has a non-empty file name, and that file exists under the cache
                                // path. Otherwise the pinned entry is marked as not downloaded.
                                boolean okToCache = cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                if (!okToCache)
                                {
                                    activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Example: an unpinned DOWNLOADED entry whose file was deleted is
                                // set to NONE; one whose file still exists is marked downloaded
                                // again. Either way the pass reports a change.
                                boolean okToCache = cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                if (okToCache)
                                    activity.cacheService.setDownloaded(key, true);
                                else
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            // The state is read from cacheItem after the calls above, which act
                            // through the service.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is allowed
                            // and the item is a downloadable file, not a live stream.
                            if (canDownload && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // current track of this playlist is marked STOPPED.
                                if (!isCurrent || !playingPlaylist)
                                {
                                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state follows the player: playing while streaming
                        // gives STREAMING, playing from a file gives PLAYING, and paused gives
                        // PAUSED.
                        if (isCurrent && playingPlaylist)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                                activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            // Reached only when one of the three states was written; a stopped
                            // player takes the continue above.
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, since no row can be
                    // current.
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A pinned entry with its file in place needs no change; otherwise it
                            // is marked as not downloaded.
                            if (cacheItem.pinned)
                            {
                                boolean okToCache = cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                if (okToCache)
                                    continue;
                                activity.cacheService.setDownloaded(key, false);
                            }
                            else
                            {
                                // Unpinned entries in any other state than DOWNLOADED are left
                                // alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean okToCache = cacheEnabled && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();
                                if (okToCache)
                                    activity.cacheService.setDownloaded(key, true);
                                else
                                    activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                            }
                            // Reached only after one of the setters above ran, so each change is
                            // counted.
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed because this raw AsyncTask passes Object to onPostExecute.
            return Boolean.valueOf(changed);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag marks that the activity is being retained across a configuration change;
        // onPause clears it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
