/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through start-service intents, while a seek bar, time labels, play
 * and pause buttons and the shuffle and repeat icons mirror the service's state. The playlist
 * comes either straight from resource arrays or from the playlist manager service, whose LOADED
 * and EXPANDED broadcasts replace this.playlist and pass it on to the audio service. Player state
 * comes back through local broadcasts, and AudioServiceReceiver acts on them only while the
 * service holds this same playlist. Shuffle and repeat modes are kept in app-wide preferences, and
 * the list position in this activity's own preferences. The binding and receivers are created in
 * onStart and released in onStop, so the UI stays in step only between those two calls.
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
 * The activity is its own View.OnClickListener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so the adapter built in refreshRecyclerAdapter
 * reports row events back here. Most of the fields it relies on are declared near the end of the
 * class, after the methods.
 */
public class Audio478633 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance. isParentReachable returns its check against
     * "material" unchanged.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();
    /**
     * The last text passed to setTrackTitleText. It is kept even when the title view is missing,
     * so the comparisons with the no_track string and the saved instance state still see it.
     */
    private String statusText;
    /**
     * The track-info task started from onPrepareDialog for dialog 3. It is cancelled when that
     * spinner is cancelled or in onDestroy, and it is set to null when results reach
     * showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * The uri of the last live stream whose info lookup came back null. hasNewHtml compares
     * against it to skip another fetch. Being volatile, a write from the task callback is visible
     * to later reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) should be on screen. showTrackInfo sets it, the
     * dialog's OK button and cancel clear it, and it is saved so a recreated activity refills and
     * reopens the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource arrays describe a playlist that the manager has to expand. onCreate
     * uses it to choose between a manager load and a list built from resources, and onStop and
     * onRestart use it to decide on saving and reloading.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point at which both a playlist and a bound service exist plays track 0.
     * The flag is cleared after that one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It exists only when needRefreshAction is set, and expanding its
     * action view serves as the busy animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed.
     * onCreateOptionsMenu starts it once refreshMenuItem is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate derives it from
     * playlistExpandable, and it is saved in the instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Becomes true in onServiceConnected. It is reset on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call made during this start, whether from onStart or from playTrack.
     * onStop unbinds when either flag is set, so a binding that has not connected yet is released
     * as well.
     */
    private boolean serviceBindRequested = false;
    /**
     * Polls the service once a second and moves the seek bar and the current-time label. It posts
     * itself again only while the service reports playing, so the loop ends on pause or stop until
     * updatePlaybackControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop sets seekBar to null and onDestroy sets audioService to null, so a post that
            // arrives late does nothing.
            if (Audio478633.this.audioService == null || Audio478633.this.seekBar == null) {
                return;
            }
            int position = Audio478633.this.audioService.getPosition();
            // The code treats -1 as "no position". The label then falls back to 0:00.
            if (position != -1) {
                Audio478633.this.seekBar.setProgress(position);
                Audio478633.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio478633.this.seekBar.setProgress(position);
                Audio478633.this.setCurrentTimeText("0:00");
            }
            if (Audio478633.this.audioService.isPlaying()) {
                Audio478633.this.seekBar.postDelayed(Audio478633.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the non-empty artist, album and year
     * follow in parentheses, separated by commas and in that order, and a remote item adds its uri
     * after a space. Example: title T, artist R, album L, no year and remote uri u give "T (R, L)
     * u". Without a title the uri is used on its own, and with neither the argument is empty. The
     * result is wrapped in the listening_to string in every case.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        String titleLine;
        String shareText = "";
        // The assignment inside the condition sets text to the title. The branches below then
        // extend it in place.
        if (audioItem != null && (text = audioItem.title) != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                // opening already ends with " (", so each branch only appends parts, and the
                // closing bracket is added once after the branches. With artist R and year Y but
                // no album, the result is "T (R, Y)".
                String opening = text + " (";
                if (hasArtist) {
                    String withArtist = opening + artist;
                    if (hasAlbum) {
                        withArtist = withArtist + ", " + album;
                    }
                    if (hasYear) {
                        text = withArtist + ", " + year;
                    } else {
                        text = withArtist;
                    }
                } else if (hasAlbum) {
                    text = opening + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else {
                    // This branch is reached only when the year alone is present, so the title
                    // line becomes "T (" plus the year plus ")".
                    if (hasYear) {
                        opening = opening + year;
                    }
                    text = opening;
                }
                titleLine = text + ")";
            } else {
                titleLine = text;
            }
            // Only a remote item gets its uri, after one space, so title line T and uri u give "T
            // u". A local item keeps the title line alone.
            shareText = audioItem.isRemote() ? (titleLine.length() <= 0 ? titleLine : titleLine + " ") + audioItem.uri : titleLine;
        } else {
            // Without a usable title the uri is shared on its own. A null item or an empty uri
            // leaves shareText empty, and listening_to is then filled with an empty string.
            String uri = audioItem != null ? audioItem.uri : null;
            if (uri != null && uri.length() > 0) {
                shareText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Asks the playlist manager service to expand the resource arrays into a full playlist. A
     * playlist shell carrying the fixed id and the stored shuffle and repeat modes goes to the
     * manager through setLoadedPlaylist first. The EXPAND intent then names the four resource
     * arrays and the file to save into. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and both of those stop the animation started at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio478633_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio478633/playlist_908941_613807_478633";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio478633_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478633_track_files);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478633_track_titles);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478633_track_descriptions);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478633_track_types);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478633_playlist.json");
        // The manager is told to write Audio478633_playlist.json when it finishes, which is the
        // same file loadPlaylist and savePlaylistFile name. That is why PLAYLIST_EXPANDED does not
        // call savePlaylistFile the way PLAYLIST_LOADED does.
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu has not been built yet, this only records startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation later.
        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list. The first call creates the adapter with this
     * activity as click and context-menu listener, and later calls swap the playlist into the
     * existing adapter. It then scrolls to the saved row and, when the service is bound, carries
     * out a pending auto-play. It is called after onCreate builds or receives a playlist, and
     * after each LOADED or EXPANDED broadcast.
     */
    private void refreshRecyclerAdapter() {
        AudioService audioService;
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        // The same layout id serves every row, and the three this arguments make row taps and
        // context menus call onTrackSelected and onCreateTrackContextMenu here.
        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio478633));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row written by savePlaybackState. It is 0 when
            // nothing has been saved.
            int i = preferences.getInt("listIndex", 0);
            LinearLayoutManager linearLayoutManager = this.layoutManager;
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(i);
            }
        }
        if (this.playlist != null && (audioService = this.audioService) != null) {
            // autoPlayTrack comes from the AutoPlayTrack intent extra on a first creation. The
            // track is started only if the service is stopped, or paused on another playlist, so a
            // track that is playing or paused on this list is left alone. Both markers are cleared
            // after this single attempt, whether or not it played, and onServiceConnected
            // therefore does not start the track a second time.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
                return;
            }
            // Same rule as the case above, but it plays track 0.
            if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS. Callers pass 0 or 86400000, which is 24 hours. The answer comes back as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.action.LOAD", null, this, Audio478633_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478633_playlist.json");
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Writes the current playlist to Audio478633_playlist.json through the manager. The playlist
     * travels through setLoadedPlaylist, and the SAVE intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.action.SAVE", null, this, Audio478633_PlaylistManager.class);
        intent.putExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.FILENAME", "Audio478633_playlist.json");
        Audio478633_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * App-wide preferences hold the shuffle and repeat modes shared with other audio screens.
     * getPreferences(Context.MODE_PRIVATE) holds only this activity's list position and state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, using 0
     * when no row is fully visible (-1), plus the playlist's playback state name and its current
     * index. commit writes synchronously, so the values are stored before the caller continues.
     */
    private void savePlaybackState() {
        LinearLayoutManager linearLayoutManager = this.layoutManager;
        if (linearLayoutManager == null) {
            return;
        }
        int findFirstCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (findFirstCompletelyVisibleItemPosition == -1) {
            findFirstCompletelyVisibleItemPosition = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Reads the shared PLAYLIST_MODE name, with SEQUENTIAL as the default when nothing is stored.
     * The fallbacks to the playlist, the service and SEQUENTIAL apply only when the preferences
     * object is null. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = appPreferences != null ? Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, redraws
     * the rows and the icon, stores the name and shows message when it is non-empty. The options
     * menu passes null and stays silent, while the shuffle button passes a toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        AudioService audioService = this.audioService;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no activity playlist or
                // hasSameOrder reports a different order. So when both references lead to the same
                // order that was just shuffled above, it is not shuffled a second time.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        updateShuffleIcon(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message == null || message.length() <= 0) {
            return;
        }
        showToast(message);
    }

    /**
     * Same lookup as getShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences appPreferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = appPreferences != null ? Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            AudioService audioService = this.audioService;
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sends the mode to the service through setRepeatMode and sets the activity playlist's field,
     * then updates the icon and stores REPEAT_MODE. Unlike setShuffleMode, this does not reach
     * into the service's playlist object directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message == null || message.length() <= 0) {
            return;
        }
        showToast(message);
    }

    /**
     * True only when the service is bound and its playlist passes isSamePlaylist against this
     * activity's playlist. The seek bar, the play and pause state and all of AudioServiceReceiver
     * depend on it, so a service playing another screen's list leaves this screen idle.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * The label is looked up once and then cached. If the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        TextView textView = this.currentTimeView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        TextView textView = this.totalTimeView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Rebuilds the control panel from the service. When the service holds this playlist, the seek
     * bar is enabled, and once the track is prepared it gets the duration as its maximum, the
     * position, both time labels, a title where one is needed, and the one-second updater while
     * playing. Otherwise every control resets to idle with the no_track title. It runs in onStart,
     * on service connection, after a playlist load and on Playing broadcasts.
     */
    private void updatePlaybackControls() {
        // The bar is fetched again on each call because onStop sets seekBar to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten from the service when trackTitleView was cleared
                // (playTrack and onStop do this), when no status was set, or when the title still
                // reads no_track. Otherwise text set by broadcasts stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is attached on each call, and it replaces the one attached before.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user seek. The setProgress calls from the updater
                    // and from broadcasts report fromUser false, so they never seek back.
                    if (fromUser && Audio478633.this.audioService != null) {
                        // The service is asked to seek only while it still plays this list.
                        // Otherwise only the label follows the thumb.
                        if (Audio478633.this.isPlayingThisPlaylist()) {
                            Audio478633.this.audioService.seekTo(progress);
                        }
                        Audio478633.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Idle state: the service is missing or plays another list, so nothing on screen can seek
        // or pause.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopTimeBlink();
        // The rows are redrawn so they reflect the idle state.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing
     * and only for this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays one row. It marks the row current in the playlist, gives the service the whole
     * playlist and sends the play action with TRACK_INDEX. If the adapter has no item at that
     * index, or there is no service yet, the method stops after setting the current index, so
     * nothing plays and no bind is made.
     */
    private void playTrack(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        // startIndex is set to 0 and auto-play is switched off before the play intent. This
        // activity does the same reset everywhere it gives the service a playlist.
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next updatePlaybackControls call rewrite the
        // title from getNowPlayingText.
        this.trackTitleView = null;
        // audioService can still be set after onServiceDisconnected has cleared serviceBound. In
        // that case the play intent itself is used to bind again, and onServiceConnected refreshes
        // the controls.
        if (this.serviceBound) {
            updatePlaybackControls();
        } else {
            this.serviceBindRequested = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it reaches the saved
     * state and later comparisons.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        TextView textView = this.trackTitleView;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text of that toast instead of
     * creating another one.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        Toast toast = this.toast;
        if (toast != null) {
            toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * OK and Cancel report to the same listener, which tells them apart by the which argument.
     * Back presses and outside taps go to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Last step of a track-info lookup. It clears the task markers at once, then, through the
     * handler, closes the spinner (dialog 3), fills the trackInfo fields and shows dialog 2, whose
     * onPrepareDialog copies those fields into views. Null or empty metadata shows only the item's
     * title and description. Otherwise the title also gets the stream's song title, and a status
     * block lists online state, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.currentTask = null;
        this.gettingTrackItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String string;
                    Audio478633.this.removeDialog(3);
                    // Metadata is compared by reference with TrackMetadata.empty(), and a match is
                    // handled like null.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio478633.this.trackInfoTitle = audioItem.title;
                        string = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // With the system line separator used twice, the item title and the
                            // song title are separated by a blank line.
                            Audio478633.this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getSongTitle();
                        } else {
                            Audio478633.this.trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 chooses the offline string and any other value chooses
                        // online. Each following line fills one format string with listener counts
                        // or the bitrate.
                        string = Audio478633.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio478633.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + property + Audio478633.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + property + Audio478633.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + property + Audio478633.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    Audio478633.this.trackInfoShoutcast = string;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // in this dialog.
                    Audio478633.this.trackInfoArtist = "";
                    Audio478633.this.trackInfoAlbum = "";
                    Audio478633.this.trackInfoYear = "";
                    Audio478633.this.trackInfoDescription = audioItem.description;
                    Audio478633.this.trackInfoScrollY = 0;
                    Audio478633.this.showingTrackInfo = true;
                    Audio478633.this.showDialog(2);
                    Audio478633.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Collapsing the refresh item's action view ends the busy animation. The pending-start flag is
     * cleared in any case, so a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Expanding the refresh item's action view shows the busy animation. If no menu item exists
     * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void startTimeBlink() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    /**
     * The label is also forced visible, because the blink may have stopped on an invisible frame.
     */
    private void stopTimeBlink() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Colors the controls. A color of -1 means the primary color of the theme named by the
     * toolbar_theme attribute is used, and if that attribute is absent activeColor keeps its
     * earlier value. inactiveColor starts equal to activeColor and becomes the theme's secondary
     * color when the theme resolves. Transport buttons, title and time labels use activeColor,
     * while shuffle and repeat start in inactiveColor until updateShuffleIcon and updateRepeatIcon
     * color them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Without a toolbar theme, the inactive icons get the same color as the active ones.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in inactiveColor. SHUFFLE keeps whatever drawable is
     * already set and only switches the filter to activeColor. Any other mode resets to the plain
     * icon in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain icon. A view missing from the layout makes this
     * a no-op.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * "Audio" lowercased gives the name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, newPlaylist is set on the service directly. If the service's
        // playlist equals this.playlist, it is replaced by newPlaylist with only the playback
        // state copied across. If the service holds a different list, the method returns and the
        // service is left as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // This path is for a service playlist that is the same list by isSamePlaylist but
                // not equal to this.playlist. The playing track's position is then carried over
                // into newPlaylist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist,
                    // first as an item and then by its uri. For example, if the playing item now
                    // sits at row 5 of the reloaded list, index 5 is found and made current.
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, is not applied, and newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's current state is copied onto the new list, so its playbackState
                // matches what is actually playing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True when a cache service is connected and the cache path it maps the name to exists on
     * disk. A null or empty name gives false without asking the service.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart: STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. Nothing is done unless
     * the service is playing this playlist, so broadcasts about another screen's list do not touch
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio478633.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED".equals(action)) {
                // state has to be a PlaybackState name, because valueOf throws on null or on an
                // unknown name.
                String state = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.STATE");
                intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // seekBar may be null after onStop, so it is looked up again. The title is
                        // blanked unless it already reads no_track.
                        if (Audio478633.this.seekBar == null) {
                            Audio478633.this.seekBar = (SeekBar) Audio478633.this.findViewById(R.id.seekbar);
                        }
                        if (Audio478633.this.seekBar != null) {
                            Audio478633.this.seekBar.setProgress(0);
                        }
                        Audio478633.this.setCurrentTimeText("0:00");
                        Audio478633.this.updatePlayPauseButtons(false);
                        Audio478633.this.stopTimeBlink();
                        if (Audio478633.this.statusText != null && !Audio478633.this.statusText.equals(Audio478633.this.getString(R.string.no_track))) {
                            Audio478633.this.setTrackTitleText("");
                        }
                        break;
                    // The pause button appears at once while the track is still loading, and the
                    // position resets to zero.
                    case Preparing:
                        if (Audio478633.this.audioService != null) {
                            Audio478633.this.setTrackTitleText(Audio478633.this.audioService.getNowPlayingText());
                        }
                        Audio478633.this.updatePlayPauseButtons(true);
                        Audio478633.this.stopTimeBlink();
                        if (Audio478633.this.seekBar != null) {
                            Audio478633.this.seekBar.setProgress(0);
                        }
                        Audio478633.this.setCurrentTimeText("0:00");
                        break;
                    // A full refresh sets the duration and starts the progress updater, now that
                    // the track is prepared.
                    case Playing:
                        Audio478633.this.updatePlaybackControls();
                        Audio478633.this.updatePlayPauseButtons(true);
                        Audio478633.this.stopTimeBlink();
                        break;
                    // Paused is the only state that starts the blinking time label. Stopped,
                    // Preparing and Playing stop it.
                    case Paused:
                        Audio478633.this.updatePlayPauseButtons(false);
                        Audio478633.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, including states that match no
                // case.
                RecyclerView.Adapter adapter = Audio478633.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position pushes from the service move the bar and the label without waiting for the
            // one-second updater.
            if ("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio478633.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("app.priletor.murottalJuz29MP3.extra.SEEK_POSITION", 0);
                    Audio478633.this.seekBar.setProgress(intExtra);
                    Audio478633.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            // An empty text shows no_track. A text that arrives while the service is stopped is
            // blanked unless the title already reads no_track, the same as in the Stopped case.
            if ("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio478633.this.getString(R.string.no_track);
                } else if (Audio478633.this.audioService != null && Audio478633.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio478633.this.statusText != null && !Audio478633.this.statusText.equals(Audio478633.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio478633.this.setTrackTitleText(stringExtra);
                return;
            }
            // TRACK_CHANGED matches none of these branches. Only ERROR reaches the body, and its
            // message replaces the title when present.
            if (!"app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED".equals(action) && "app.priletor.murottalJuz29MP3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("app.priletor.murottalJuz29MP3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio478633.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the stored shuffle and repeat modes, sync it into the service and rebuild the list and
     * icons, and LOADED also saves the file. NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean moveServiceToExpanded;
            String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before this.playlist is replaced. The service gets the new list
                // afterwards only if it had no list, or if it held the list this activity showed
                // until now.
                boolean moveServiceToLoaded = Audio478633.this.audioService != null && (Audio478633.this.audioService.getPlaylist() == null || Audio478633.this.audioService.getPlaylist().isSamePlaylist(Audio478633.this.playlist));
                Playlist.RepeatMode repeatMode = Audio478633.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio478633.this.getShuffleMode();
                Playlist loadedPlaylist = Audio478633_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The modes come from preferences and not from the loaded file, so choices the
                    // user made after the file was written take effect.
                    Audio478633.this.playlist = loadedPlaylist;
                    Audio478633.this.playlist.repeatMode = repeatMode;
                    Audio478633.this.playlist.shuffleMode = shuffleMode;
                    Audio478633.this.syncServicePlaylist(Audio478633.this.playlist);
                    Audio478633.this.refreshRecyclerAdapter();
                    Audio478633.this.updateShuffleIcon(Audio478633.this.getShuffleMode());
                    Audio478633.this.updateRepeatIcon(Audio478633.this.getRepeatMode());
                    // Only a load is saved back here. The expansion request already asked the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    Audio478633.this.savePlaylistFile();
                    if (moveServiceToLoaded) {
                        Audio478633.this.audioService.setPlaylist(Audio478633.this.playlist);
                        Audio478633.this.audioService.startIndex = 0;
                    }
                    Audio478633.this.updatePlaybackControls();
                    // A service that is paused on this list starts the blinking time label again.
                    if (Audio478633.this.audioService != null && Audio478633.this.isPlayingThisPlaylist() && Audio478633.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio478633.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio478633.this.expandPlaylist();
                return;
            }
            if ("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                moveServiceToExpanded = Audio478633.this.audioService != null && (Audio478633.this.audioService.getPlaylist() == null || Audio478633.this.audioService.getPlaylist().isSamePlaylist(Audio478633.this.playlist));
                Playlist.RepeatMode repeatMode = Audio478633.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio478633.this.getShuffleMode();
                Playlist loadedPlaylist = Audio478633_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio478633.this.playlist = loadedPlaylist;
                    Audio478633.this.playlist.repeatMode = repeatMode;
                    Audio478633.this.playlist.shuffleMode = shuffleMode;
                    Audio478633.this.syncServicePlaylist(Audio478633.this.playlist);
                    Audio478633.this.refreshRecyclerAdapter();
                    Audio478633.this.updateShuffleIcon(Audio478633.this.getShuffleMode());
                    Audio478633.this.updateRepeatIcon(Audio478633.this.getRepeatMode());
                    if (moveServiceToExpanded) {
                        Audio478633.this.audioService.setPlaylist(Audio478633.this.playlist);
                        Audio478633.this.audioService.startIndex = 0;
                    }
                }
                // This runs even when the manager returned no playlist, so the refresh indicator
                // is stopped either way.
                Audio478633.this.stopRefreshAnimation();
                return;
            }
            if (!"app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("app.priletor.murottalJuz29MP3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING gets past the switch and stops the indicator. Loading
                    // and saving errors end silently. A status that is not a PlaylistStatus name
                    // makes valueOf throw.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            break;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                    Audio478633.this.stopRefreshAnimation();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * This is true only for a non-null uri that differs from lastBadHtml. A live stream whose uri
     * is recorded there skips the network fetch and shows empty metadata straight away.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * This runs in the background and reconciles each playlist item's cache state with the cache
     * setting and with the service's current track. It returns true when anything changed so that
     * onPostExecute refreshes the list only then. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, audio service and cache service the task reads from its
         * worker thread.
         */
        Audio478633 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheEnabled();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item. The isSamePlaylist
                    // test further down also keeps playing states from being written.
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.matches(current);
                            // Only rows the cache service already knows are reconciled. Unknown
                            // uris go straight to the playing-state check below.
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned item stays pinned only when the cache is enabled
                                    // and its cached file still exists. Otherwise the pin
                                    // is released.
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item is pinned when the cache is enabled with
                                    // its file present. Otherwise it goes back to NONE.
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED row starts downloading if the
                                // item is downloadable and not a live stream. Otherwise a row
                                // marked PLAYING or STREAMING that is not the service's current
                                // track on this list drops back to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameTrack)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused. In any other service state the
                            // row is left unchanged.
                            if (isSamePlaylist && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pin and download states are reconciled,
                    // by the same rules as above, and playing states are not touched. Any known
                    // row that gets past the continue statements counts as a change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onStop cancels this task, and the isCancelled check here drops results that arrive
            // after that.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called for a row tap from the adapter. Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every item id is the row index, and the group id names the
     * action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected switches on these groups. The ringtone entry also needs
     * hasPhoneService to report a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the playlist to the service again and plays the playlist's current index, or
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next are sent to the service.
            // Otherwise only the playlist's current index moves and the rows redraw, with nothing
            // played. Without a playlist a toast explains.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between two states. Any mode other than SEQUENTIAL counts as on
            // and is turned off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Runs the row context menu choices. The item id is the row index and the group id selects the
     * action, and an id of -1 or a group not handled here goes to the superclass. Groups 1 to 3
     * set the track as ringtone, notification or alarm sound, 4 shares, 6 opens track info, 11 to
     * 13 download-and-play, download or cancel a download, and 14 to 19 play, pause, stop, rewind
     * or delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 0:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(menuItem);
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // The group number (1, 2 or 3) is kept as pendingRequestType through both
                    // permission prompts. It is mapped to a RingtoneManager type only at the end.
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneAfterPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String trackText = describeTrack(item);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, this.defaultLabelId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.gettingTrackItem = item;
                        // Showing dialog 3 makes onPrepareDialog start the lookup for
                        // gettingTrackItem.
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes from IdGenerator, so
                        // the system keeps them distinct and one does not overwrite the other's
                        // extras.
                        int next = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackTitle = item.title;
                        // The play intent carries everything needed to play once the download
                        // ends: the row index, the playlist id, the manager prefix, an optional
                        // title, and a PendingIntent that reloads the saved playlist file.
                        Intent playIntent = new Intent("app.priletor.murottalJuz29MP3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_MANAGER_PREFIX", Audio478633_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio478633_PlaylistManager.createLoadIntent(this, "Audio478633_playlist.json");
                        playIntent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
                        if (service != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the play PendingIntent starts the cache
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("app.priletor.murottalJuz29MP3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the service plays this playlist and this row is its
                // current track. Any other row is ignored silently.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Rewind. On the current track of this list the service seeks to 0 and the
                    // cache's stored progress for the uri is reset. For any other row only the
                    // stored progress is reset, and only when a cache service is bound.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("app.priletor.murottalJuz29MP3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("app.priletor.murottalJuz29MP3.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
    }

    /**
     * Sets up the screen. It inflates the controls into the music_controls stub, wires the
     * buttons, builds the list, restores saved dialog and status state, and decides how the
     * playlist arrives. If the manager is busy, its current playlist is shown until its broadcast
     * comes. Otherwise an expandable list is loaded from file and a plain one is built from the
     * resource arrays at once. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio478633_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id it has in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden and the control lookups
            // below find null and are skipped.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on item changes, so those changes do not
        // trigger a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once. It supplies the label in share text when no track text is available.
        if (this.defaultLabelId == -1) {
            this.defaultLabelId = ActivityIndexResolver.resolve(this);
        }
        // Dialog state is restored here. restoringTrackInfo is true when the dialog was open or a
        // fetch was pending, and that forces a fresh playlist load below.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // These keys match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not start
        // the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is loading or expanding, a fresh start still works out expandability
        // so the refresh action is offered. A restored activity keeps the flags it saved.
        if (Audio478633_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio478633_track_types, R.array.Audio478633_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The list the manager holds is shown until its running request reports.
            this.playlist = Audio478633_PlaylistManager.getLoadedPlaylist();
            refreshRecyclerAdapter();
            if (Audio478633_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio478633_track_types, R.array.Audio478633_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While a track-info dialog is being restored, the load uses a max age of 0.
                // Otherwise it uses 86400000 ms, which is 24 hours.
                loadPlaylist((this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
            } else {
                // A list that needs no expansion is built from the four resource arrays right
                // here, with the stored modes, so no manager round trip is needed.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio478633/playlist_908941_613807_478633";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio478633_track_files, R.array.Audio478633_track_titles, R.array.Audio478633_track_descriptions, R.array.Audio478633_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshRecyclerAdapter();
            }
        }
        // The volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme's primary color. onToolbarSwatchReady
        // can pass a concrete color later.
        applyThemeColors(-1);
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a refresh requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and a repeat mode that is neither
     * ONE_TRACK nor ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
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

    /**
     * Handles the options menu. Returning true stops further dispatch, while false passes the item
     * on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemHandled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row if it is valid. Otherwise a toast says there is no
                // current track.
                if ((this.playlist != null) && (this.playlist.isValidIndex(this.playlist.getCurrentIndex()))) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the rebuilt list can scroll back through
                // listIndex in refreshRecyclerAdapter.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String trackText = "";
                // A prepared service supplies the text: the now-playing title wrapped in
                // listening_to, unless it is empty or no_track, plus the uri of a remote item.
                // Without a prepared service, the playlist's current item goes through
                // describeTrack. Empty text falls back to the activity label.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(this.playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ActivityIndexResolver.resolve(this, this.defaultLabelId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                    break;
                }
                itemHandled = false;
                break;
            // The shuffle choices are applied but still reported as unhandled, so
            // super.onOptionsItemSelected receives them as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                itemHandled = false;
                break;
        }
        if (itemHandled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * List position and player state are saved each time the screen loses the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track-info lookup and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * When the screen returns from the background, an expandable list is refreshed according to
     * the manager's last status: EXPANDED runs a new expansion, and SAVED reloads the file with a
     * 24-hour max age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio478633_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the info dialog's contents, its scroll offset while it is open, the refresh flags, the
     * expandability and the title text. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View findViewById;
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null && (findViewById = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = findViewById.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Request code 50 is the system WRITE_SETTINGS screen opened by
     * requestWriteSettingsPermission. If the permission now holds, the stored request moves on to
     * the storage permission step, and if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                        setRingtoneAfterPermission(this.pendingRequestType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the pendingRequestType values used when asking for storage
     * permission. They map to RingtoneManager types: 1 ringtone, 2 notification, and 3 alarm,
     * which is TYPE_ALARM, value 4. The pending request is cleared afterwards in every case,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which happens when
                // the request is interrupted, counts as denied.
                boolean ringtoneGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (ringtoneGranted) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                boolean notificationGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (notificationGranted) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                boolean alarmGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (alarmGranted) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The names of the activities treated as this screen's parents come from the
     * activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    /**
     * A swatch of -1 leaves the control bar's background as it is. A textColor of -1 makes
     * applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio478633_activity_title);
    }

    /**
     * The service is bound at most once per start. serviceBindRequested blocks a second bind while
     * one is still in flight, including one started from playTrack.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerStreamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // then fills audioService.
            Intent intent = new Intent("app.priletor.murottalJuz29MP3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("app.priletor.murottalJuz29MP3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters them and
        // sets them to null, so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("app.priletor.murottalJuz29MP3.broadcast.STATE_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("app.priletor.murottalJuz29MP3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("app.priletor.murottalJuz29MP3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("app.priletor.murottalJuz29MP3.Audio478633.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The controls are brought to idle or to the current state now, and the service connection
        // refreshes them again once bound.
        updatePlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters all three receivers and drops the cached views,
     * so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio478633_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also when a bind was only requested releases a connection whose
        // onServiceConnected has not arrived yet.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    /**
     * -1 means not yet resolved. onCreate resolves it once through ActivityIndexResolver.
     */
    int defaultLabelId = -1;
    /**
     * Together with pendingTrackIndex, this holds a set-as-sound request across the permission
     * dialogs, and -1 means no request. Every path that ends or abandons a request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerStreamType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Toggles the current time label while playback is paused.
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio478633.this.currentTimeView != null) {
                // blinkVisible flips on each tick, so the label alternates between visible and
                // invisible.
                if (Audio478633.this.blinkVisible) {
                    Audio478633.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio478633.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio478633.this.blinkVisible = !Audio478633.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    private int autoPlayTrack = -1;
    /**
     * On connect, the service is taken from the binder, the controls are refreshed and the
     * playlists are reconciled. A service with no list, or an empty one, receives this playlist. A
     * service holding the same playlist wins: its object replaces this.playlist in the activity
     * and the adapter, which keeps its order and current index. A different list in the service is
     * left alone. Pending auto-play then runs, and the icons are refreshed from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio478633.this.audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceReference.get();
            Audio478633.this.serviceBound = true;
            Audio478633.this.updatePlaybackControls();
            if (Audio478633.this.audioService != null && Audio478633.this.isPlayingThisPlaylist() && Audio478633.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio478633.this.startTimeBlink();
            }
            if (Audio478633.this.playlist != null && Audio478633.this.audioService != null) {
                Playlist playlist = Audio478633.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio478633.this.audioService.setPlaylist(Audio478633.this.playlist);
                    Audio478633.this.audioService.startIndex = 0;
                    Audio478633.this.audioService.setAutoPlay(false);
                } else if (Audio478633.this.playlist.isSamePlaylist(playlist)) {
                    Audio478633.this.playlist = playlist;
                    Audio478633.this.audioService.startIndex = 0;
                    Audio478633.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio478633.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Here auto-play starts without the stopped-or-paused test that
                // refreshRecyclerAdapter applies.
                if (Audio478633.this.autoPlayTrack >= 0) {
                    Audio478633.this.playTrack(Audio478633.this.autoPlayTrack);
                    Audio478633.this.autoPlayTrack = -1;
                    Audio478633.this.autoPlayPending = false;
                } else if (Audio478633.this.autoPlayPending) {
                    Audio478633.this.playTrack(0);
                    Audio478633.this.autoPlayPending = false;
                }
            }
            Audio478633.this.updateShuffleIcon(Audio478633.this.getShuffleMode());
            Audio478633.this.updateRepeatIcon(Audio478633.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here. audioService keeps its old reference until onDestroy.
            Audio478633.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio478633.this.audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceReference.get();
            Audio478633.this.cacheBound = true;
            Audio478633.this.audioCacheService.mergeCache("audio_cache.dat");
            Audio478633.this.audioCacheService.openCache("Audio478633_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio478633.this.cacheBound = false;
            Audio478633.this.cacheServiceRef = null;
        }
    };
    private CacheBinding cacheServiceRef;

    /**
     * Second permission step for a set-as-sound request, reached once WRITE_SETTINGS is available.
     * Without storage write permission it first shows an explanation when Android asks for a
     * rationale, then requests the permission with type as the request code, and
     * onRequestPermissionsResult finishes the job. With the permission granted, types 1, 2 and 3
     * are mapped straight to ringtone, notification and alarm, and the pending request is cleared.
     */
    private void setRingtoneAfterPermission(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio478633.this.pendingRequestType = -1;
                                // The negative button and any other button drop the pending
                                // request. The positive button asks the system for the
                                // permission.
                                Audio478633.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds the type here, so the request
                                // code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio478633.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio478633.this.pendingRequestType);
                                return;
                            default:
                                Audio478633.this.pendingRequestType = -1;
                                Audio478633.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio478633.this.pendingRequestType = -1;
                        Audio478633.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First permission step. It explains the need, then opens the system WRITE_SETTINGS screen for
     * this package with request code 50, and onActivityResult continues from there. Any answer
     * other than OK, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio478633.this.pendingRequestType = -1;
                        Audio478633.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:app.priletor.murottalJuz29MP3"));
                        Audio478633.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio478633.this.pendingRequestType = -1;
                        Audio478633.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio478633.this.pendingRequestType = -1;
                Audio478633.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 no separate grant is needed to write system settings, so this returns true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks that storage is mounted, that the row exists, that it is not a live stream, and that
     * a ringtone has a phone. It then hands the item, the playlist folder and the RingtoneManager
     * type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones alone need telephony. Notification and alarm sounds pass this check on
                // devices without a phone.
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("app.priletor.murottalJuz29MP3.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value,
     * including 3, throws IllegalArgumentException, so callers must pass the mapped type and not
     * the menu group number.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone. PHONE_TYPE_NONE
        // means no telephony.
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dialog 2 is the track-info sheet, inflated from audio_track_info and kept in trackInfoView
     * for onPrepareDialog and for saving the scroll offset, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate spinner whose cancel aborts the running
     * lookup and removes the dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio478633.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio478633.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio478633.this.currentTask != null) {
                            Audio478633.this.currentTask.cancel(true);
                            Audio478633.this.currentTask = null;
                            Audio478633.this.gettingTrackItem = null;
                            Audio478633.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sheet from the trackInfo fields and
     * restores the scroll offset. For dialog 3 it starts the lookup for gettingTrackItem:
     * LiveStreamInfoTask for live streams unless hasNewHtml rejects the uri, AssetAsyncTask on the
     * asset's file descriptor for assets, and FileAsyncTask on the uri for anything else.
     * Successful paths end in showTrackInfo, while a missing item or asset only closes the
     * spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together or hidden together.
                // An empty or null value hides the whole section.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the text set above has been laid
                        // out. trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio478633.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfoReady(TrackMetadata trackMetadata) {
                                // A real result clears lastBadHtml. A null result records the uri,
                                // so the next request for it skips the fetch and shows empty info.
                                // A result that is TrackMetadata.empty() changes neither.
                                if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                                    Audio478633.this.lastBadHtml = null;
                                } else if (audioItem.uri != null && trackMetadata != TrackMetadata.empty()) {
                                    Audio478633.this.lastBadHtml = audioItem.uri;
                                }
                                Audio478633.this.showTrackInfo(audioItem, trackMetadata);
                            }
                        });
                        this.currentTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoTask.Callback audioItemInfoHandler = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfoReady(final TrackMetadata trackMetadata) {
                        // Results go through the handler because removeDialog and showTrackInfo
                        // change the UI.
                        Audio478633.this.currentTask = null;
                        if (audioItem == null) {
                            Audio478633.this.gettingTrackItem = null;
                        } else {
                            Audio478633.this.gettingTrackItem = audioItem;
                        }
                        Audio478633.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio478633.this.removeDialog(3);
                                if (audioItem != null) {
                                    Audio478633.this.showTrackInfo(audioItem, trackMetadata);
                                }
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetAsyncTask assetAsyncTask = new AssetAsyncTask(audioItemInfoHandler);
                    this.currentTask = assetAsyncTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // An asset path gets the playlist folder as a prefix when one is set. For
                        // example, folder f and uri a.mp3 open f/a.mp3, while an empty or null
                        // folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetAsyncTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio478633.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                FileAsyncTask fileAsyncTask = new FileAsyncTask(audioItemInfoHandler);
                this.currentTask = fileAsyncTask;
                fileAsyncTask.execute(audioItem.uri);
                return;
            }
            // With no item to look up, the spinner closes on the next turn of the main loop.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio478633.this.removeDialog(3);
                    }
                });
            }
        }
    }
}
