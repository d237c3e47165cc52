/*
 * Drives AudioService with start commands as screens and notification buttons would send them,
 * while Robolectric's MediaPlayer shadow gives every source a length of 5,000 ms so advancing the
 * main looper's clock plays a track to its end. setUp binds the service once. play hands over a
 * playlist and sends PLAY, send delivers any action and idles. The tests then check state, current
 * track, playlist index and the ordered broadcasts for repeat, shuffle, playlist loading through a
 * manager, and errors.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	static final String P = "app.priletor.murottalJuz29MP3.";
	/**
	 * Id given to every playlist built here; a PLAY intent naming it refers to these lists.
	 */
	static final String ID = "Audio478586/playlist_908941_613807_478586";
	/**
	 * Duration in milliseconds reported for every data source, so idle(LENGTH) ends the current
	 * track.
	 */
	static final int LENGTH = 5000;

	Application app;
	ServiceController<AudioService> controller;
	AudioService service;
	/** Each broadcast as "ACTION" or "ACTION:extra". */
	final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the prefix and keeps one extra: STATE, else NOW_PLAYING_TEXT, else
				// ERROR_MESSAGE, while a SEEK_POSITION overrides all of them, giving entries such
				// as STATE_CHANGED:Playing or POSITION_CHANGED:1200.
				String name = intent.getAction().substring((P + "broadcast.").length());
				String extra = intent.getStringExtra(P + "extra.STATE");
				if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				if (intent.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
				broadcasts.add(extra == null ? name : name + ":" + extra);
			}
		}, filter);

		// bound as a screen binds it in onStart
		Intent startIntent = new Intent(P + "audio.action.START", null, app, AudioService.class);
		startIntent.putExtra(P + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, startIntent).create();
		AudioServiceBinder binder = (AudioServiceBinder) controller.get().onBind(startIntent);
		service = (AudioService) binder.serviceReference.get();
	}

	/** A playlist of the first count asset tracks (067.wav ...), owned by Audio478586. */
	static Playlist playlist(int count) {
		// For count 3 the files are 067.wav, 068.wav and 069.wav, titled Track 0 to Track 2; the
		// titles array is passed for both text arguments of addTracks.
		String[] files = new String[count], titles = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = String.format("%03d.wav", 67 + i);
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Juz 29");
		// The owner class becomes the target of the notification's content intent, as the first
		// test checks.
		builder.ownerClassName = P + "Audio478586";
		return builder.addTracks(files, titles, titles, types).build();
	}

	/** Hands the list over and sends PLAY, as a screen's playTrack does. */
	void play(Playlist playlist, int index) {
		service.setPlaylist(playlist);
		service.startIndex = 0;
		service.setAutoPlay(false);
		playlist.setCurrentIndex(index);
		send(service.getPlayAction(), index);
	}

	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
		// Every command reuses start id 1; idle(0) runs only the tasks already due, without moving
		// the clock.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	void idle(int ms) {
		// idleFor moves the main looper's clock forward by ms and runs everything that falls due,
		// which is how track ends are reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesResumesSeeksAndStopsWithNotification() {
		Playlist playlist = playlist(3);
		play(playlist, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("068.wav", service.getCurrentItem().uri);
		assertTrue(service.isPrepared());
		assertEquals(LENGTH, service.getDuration());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		// The first PLAY sends four broadcasts in this order: new text, track change, Preparing,
		// then Playing.
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:Track 1", "TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), broadcasts);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The second of the four actions pauses, and the content intent reopens the owner screen,
		// flagged as coming from the notification.
		assertEquals(4, notification.actions.length);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio478586", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals(P + "audio.action.PAUSE", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		service.seekTo(1200);
		idle(0);
		assertTrue(broadcasts.contains("POSITION_CHANGED:1200"));

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The first four broadcasts come from play; seekTo's position arrives between the resumed
		// Playing and Stopped.
		assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "POSITION_CHANGED:1200", "STATE_CHANGED:Stopped"),
				broadcasts.subList(4, broadcasts.size()));
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		Playlist playlist = playlist(3);
		play(playlist, 1);
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("069.wav", service.getCurrentItem().uri);
		// at the end without repeat Next keeps the track
		send(service.getNextAction(), -1);
		assertEquals("069.wav", service.getCurrentItem().uri);
		send(service.getPreviousAction(), -1);
		assertEquals("068.wav", service.getCurrentItem().uri);
		// With ALL_TRACKS, Previous wraps: from index 1 it goes to 0, then to the last index 2,
		// which is 069.wav.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals("069.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		Playlist playlist = playlist(3);
		play(playlist, 1);
		// Each idle of LENGTH ends the current track: 068 moves on to 069, then the end of the
		// list with repeat off stops playback.
		idle(LENGTH);
		assertEquals("069.wav", service.getCurrentItem().uri);
		idle(LENGTH);
		assertTrue(service.isStopped());
		assertTrue(broadcasts.get(broadcasts.size() - 1).equals("STATE_CHANGED:Stopped"));

		// ONE_TRACK replays the same track at its end, and ALL_TRACKS later wraps from the last
		// track to index 0; the mode set on the service is also written to the playlist.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(playlist, 2);
		idle(LENGTH);
		assertEquals("069.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		idle(LENGTH);
		assertEquals("067.wav", service.getCurrentItem().uri);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledListIsShuffledAgainWhenItStartsOver() {
		Playlist playlist = playlist(10);
		// Starting on the last of ten tracks with ALL_TRACKS, the track's end starts the list
		// over, reshuffles the order and plays the new first track.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		List<String> before = new ArrayList<String>();
		for (int i = 0; i < 10; i++) before.add(playlist.getItemUri(i));
		play(playlist, 9);
		idle(LENGTH);
		List<String> after = new ArrayList<String>();
		for (int i = 0; i < 10; i++) after.add(playlist.getItemUri(i));
		assertNotEquals(before, after);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(after.get(0), service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playForAnotherPlaylistLoadsItThenPlays() {
		// PLAY names a playlist the service does not hold, so it starts the manager's LOAD intent
		// through the pending intent and waits in Preparing, showing the TITLE extra.
		Intent load = new Intent(P + "Audio478586.PlaylistManager.action.LOAD").setClassName(app, P + "Audio478586_PlaylistManager");
		Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", 2);
		intent.putExtra(P + "extra.PLAYLIST_ID", ID);
		intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio478586.PlaylistManager.");
		intent.putExtra(P + "extra.TITLE", "Track 2");
		intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Track 2", service.getNowPlayingText());

		Playlist loaded = playlist(3);
		// The loaded list becomes the service's own and playback starts at the requested index 2,
		// 069.wav.
		AudioService.onPlaylistLoaded(loaded);
		idle(0);
		assertTrue(service.getPlaylist() == loaded);
		assertEquals("069.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// the manager cannot load the list asked for
		intent.putExtra(P + "extra.PLAYLIST_ID", "Audio478602/playlist_908941_613807_478602");
		// The manager answers this request with PLAYLIST_NOT_LOADED, which stops the service and
		// makes the no-playlist error the last broadcast.
		controller.withIntent(intent).startCommand(0, 2);
		LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(P + "Audio478586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		idle(0);
		assertTrue(service.isStopped());
		assertEquals("ERROR:" + app.getString(R.string.error_no_playlist), broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void loadedListWithTheSameIdReplacesTheHeldOne() {
		Playlist playlist = playlist(3);
		play(playlist, 1);
		Playlist reloaded = playlist(3);
		// A list loaded with the held list's id replaces it and takes over index 1 and the Playing
		// state.
		AudioService.onPlaylistLoaded(reloaded);
		idle(0);
		assertTrue(service.getPlaylist() == reloaded);
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);
	}

	@Test
	public void errorsAreBroadcast() {
		// On a fresh service, PLAY with no playlist set produces the no-playlist error as the very
		// first broadcast.
		send(service.getPlayAction(), 0);
		assertEquals("ERROR:" + app.getString(R.string.error_no_playlist), broadcasts.get(0));

		Playlist playlist = playlist(1);
		// An asset that does not exist stops the service before any foreground notification is
		// posted and is reported as asset_not_found.
		playlist.getItem(0).uri = "missing.wav";
		play(playlist, 0);
		assertTrue(service.isStopped());
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertEquals("ERROR:" + app.getString(R.string.asset_not_found), broadcasts.get(broadcasts.size() - 1));
	}
}
