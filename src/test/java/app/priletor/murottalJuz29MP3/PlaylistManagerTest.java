/*
 * Tests for the per-screen PlaylistManager IntentServices, which expand a screen's track arrays
 * into a Playlist, save it as JSON in the files directory, load it back and report each outcome by
 * local broadcast. Each of the eleven screens has its own manager class, so intents, setters and
 * broadcast names are built from the screen number by reflection. run() queues a burst of start
 * commands with the worker paused, as several startService calls do, so a CANCEL can reach the
 * service before its queued EXPAND or LOAD runs. listen() records every broadcast in order, and
 * last() picks the latest of one kind for Audio478586.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "app.priletor.murottalJuz29MP3.";
	private static final String PM = "app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.";
	/**
	 * Extra names carry no screen number and are shared by all managers, while PM's action and
	 * broadcast names include Audio478586.
	 */
	private static final String EXTRA = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.";
	/**
	 * The id the Audio478586 shell playlist gets, which broadcasts and the saved JSON must echo
	 * back.
	 */
	private static final String KEY = "Audio478586/playlist_908941_613807_478586";
	private static final String FILE = "Audio478586_playlist.json";

	/** The eleven screens whose managers the tests drive. */
	private static final String[] SCREENS = {"478586", "478602", "478633", "478881", "478882", "479072", "479895",
			"479901", "479904", "479915", "479936"};

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * In arrival order; JUnit builds a new test object per test, so each test starts with an empty
	 * list.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void listen() {
		// Dropping the singleton makes getInstance create a fresh manager, so receivers registered
		// by earlier tests, which fill their own lists, no longer hear this test's broadcasts.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			for (String screen : SCREENS) {
				filter.addAction(P + "Audio" + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		// The DEFAULT category is listed so that broadcasts sent with it still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The screen's shell playlist, registered with the manager as the screen does before EXPAND. */
	private void setShellPlaylist() {
		// A builder given only a context yields the shell with no tracks; the manager fills it
		// when it handles EXPAND.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = KEY;
		builder.ownerClassName = "app.priletor.murottalJuz29MP3.Audio478586";
		Audio478586_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	/** The static setter each manager, in SCREENS order, has for the list it works on. */
	private static final String[] SETTERS = {"setCurrentPlaylist", "setPlaylist", "setLoadedPlaylist", "setLoadedPlaylist",
			"setPlaylist", "setCurrentPlaylist", "setCurrentPlaylist", "setCurrentPlaylist", "setLastPlaylist",
			"setCurrentPlaylist", "setLoadedPlaylist"};

	/** The shell playlist of SCREENS[index], registered with its manager as the screen does before EXPAND. */
	private void setShellPlaylist(int index) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = "Audio" + SCREENS[index] + "/playlist_908941_613807_" + SCREENS[index];
		// The setter is looked up by name because it differs per manager, so SETTERS must stay in
		// the same order as SCREENS.
		ReflectionHelpers.callStaticMethod(Class.forName(P + "Audio" + SCREENS[index] + "_PlaylistManager"), SETTERS[index],
				ReflectionHelpers.ClassParameter.from(Playlist.class, builder.build()));
	}

	/** An intent for the screen's manager, with the screen's four track arrays. */
	private Intent managerIntent(String screen, String action) throws Exception {
		Intent intent = new Intent(P + "Audio" + screen + ".PlaylistManager.action." + action, null, context,
				Class.forName(P + "Audio" + screen + "_PlaylistManager"));
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Array names are derived from the extra name, e.g. "TRACK_TYPES" gives
			// "Audio478586_track_types" and "FILES" gives "Audio478586_track_files"; getIdentifier
			// returns 0 when no such array exists.
			intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(
					"Audio" + screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", context.getPackageName()));
		}
		return intent;
	}

	private Intent expandIntent() {
		Intent expand = new Intent(PM + "action.EXPAND", null, context, Audio478586_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio478586_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio478586_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio478586_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio478586_track_types);
		// FILENAME and SAVE_AFTER_EXPANDING make the manager write the file and send
		// PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		expand.putExtra(EXTRA + "FILENAME", FILE);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	private Intent loadIntent(String filename, long maxAge) {
		Intent load = new Intent(PM + "action.LOAD", null, context, Audio478586_PlaylistManager.class);
		load.putExtra(EXTRA + "FILENAME", filename);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return load;
	}

	/**
	 * Starts a new instance of the intents' manager with them, as startService does, and runs its
	 * worker. A service that stopped itself is destroyed, as the device does, with its queue.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void run(Intent... intents) {
		ServiceController<? extends IntentService> controller;
		try {
			// The service class comes from the first intent's component, so all intents passed in
			// one call must target the same manager.
			controller = Robolectric.buildService((Class) Class.forName(intents[0].getComponent().getClassName())).create();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// mServiceLooper is the IntentService's worker looper; pausing it leaves each start
		// command's message queued instead of handled.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		int startId = 1;
		for (Intent intent : intents) {
			// Start ids run 1, 2, 3 in order, as the device numbers successive starts.
			controller.withIntent(intent).startCommand(0, startId++);
		}
		// If a start command already made the service stop itself, it is destroyed before the
		// worker runs; that quits the worker looper, dropping what is still queued.
		if (shadowOf(controller.get()).isStoppedBySelf()) {
			controller.destroy();
		}
		// The worker runs the queued intents first, then the main looper delivers the broadcasts
		// they sent.
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			// Scans the whole list and keeps the last match; it returns null when no broadcast of
			// that kind arrived.
			if ((PM + "broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void expandSavesTheJsonAndLoadReadsItBack() throws Exception {
		setShellPlaylist();
		// EXPAND with saving must report the shell's id, the file name and SAVED status, and write
		// JSON whose first track uri is the asset file with a positive timestamp.
		run(expandIntent());

		assertEquals(KEY, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio478586_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()),
				StandardCharsets.UTF_8));
		assertEquals(KEY, json.getString("id"));
		assertEquals("067.wav", json.getJSONArray("tracks").getJSONObject(0).getString("uri"));
		assertTrue(json.getLong("timestamp") > 0);

		// Clearing the static list shows that LOAD rebuilds the playlist from the file alone, with
		// its title, description and asset type, and leaves status FRESH.
		Audio478586_PlaylistManager.setCurrentPlaylist(null);
		run(Audio478586_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals(KEY, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio478586_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		Playlist loaded = Audio478586_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, loaded.size());
		assertEquals("67. Al-Mulk", loaded.getItem(0).title);
		assertEquals("Surah Al-Mulk", loaded.getItem(0).description);
		assertTrue(loaded.getItem(0).isAsset());

		// A file that does not exist is reported with status NOT_FOUND rather than an error.
		run(loadIntent("Audio478586_missing.json", 0L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	/** Moves the saved file's timestamp back by the hours given. */
	private void ageSavedFile(int hours) throws Exception {
		// E.g. ageSavedFile(23) subtracts 23 × 3,600,000 = 82,800,000 ms from the stored timestamp
		// and writes the file back.
		File file = new File(context.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(hours).toMillis());
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		setShellPlaylist();
		run(expandIntent());
		// 23 hours old against a 24-hour maximum (86,400,000 ms) still loads.
		ageSavedFile(23);
		run(loadIntent(FILE, 86400000L));
		assertEquals(KEY, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

		// Ageing adds to the earlier 23 hours, so the file is now 25 hours old and the load
		// reports STALE.
		ageSavedFile(2);
		run(loadIntent(FILE, 86400000L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelWinsOverTheQueuedRequests() {
		setShellPlaylist();
		// CANCEL is queued between EXPAND and LOAD, all three before the worker runs.
		run(expandIntent(), new Intent(PM + "action.CANCEL", null, context, Audio478586_PlaylistManager.class),
				loadIntent(FILE, 0L));

		assertNull(last("PLAYLIST_EXPANDED"));
		// The first broadcast must be the cancellation of the expansion, carrying the shell's id;
		// no EXPANDED follows, the later LOAD reports CANCELLED_LOADING as ERROR, and no file is
		// written.
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(context.getFilesDir(), FILE).exists());

		// The same cancellation rules at the lowest level: a cancelled builder builds null, and a
		// loader in CANCELLED state hands back no playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, null);
		builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
		builder.cancel();
		assertNull(builder.build());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		assertNull(loader.getPlaylist(context));
	}

	/** Each manager hands the service the expanded list, which serves the PLAY request waiting for it. */
	@Test
	public void expandedListReachesTheServiceWaitingForIt() throws Exception {
		// Every media source reports a length of 1000 ms, so the service can prepare whatever
		// track it is given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		for (int i = 0; i < SCREENS.length; i++) {
			String key = "Audio" + SCREENS[i] + "/playlist_908941_613807_" + SCREENS[i];
			Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
			play.putExtra(P + "extra.PLAYLIST_ID", key);
			// PLAY carries a PendingIntent for the manager's LOAD, and the expanded list must then
			// reach the service, which was started before the list existed.
			play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, managerIntent(SCREENS[i], "LOAD"), 0));
			service.onStartCommand(play, 0, i + 1);
			setShellPlaylist(i);
			run(managerIntent(SCREENS[i], "EXPAND"));
			// The service's playlist must carry this screen's id and the one track of its arrays;
			// the screen number is the failure message.
			assertEquals(SCREENS[i], key, service.getPlaylist().id);
			assertEquals(SCREENS[i], 1, service.getPlaylist().size());
		}
	}

	/** A cancel that reaches a manager before its queued expansion is reported once, and the queue still runs. */
	@Test
	public void cancelBeforeAQueuedExpansionIsReportedOnce() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			// Cleared per screen so the count covers only this manager's broadcasts.
			broadcasts.clear();
			setShellPlaylist(i);
			// EXPAND then CANCEL in one burst must yield exactly one broadcast,
			// CANCELLED_EXPANDING.
			run(managerIntent(SCREENS[i], "EXPAND"), managerIntent(SCREENS[i], "CANCEL"));
			assertEquals(SCREENS[i], 1, broadcasts.size());
			assertEquals(SCREENS[i], "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void savedPlaylistRoundTripsItsTracksAndModes() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, "Juz 29");
		builder.author = "Reciter";
		builder.link = "https://example.org/";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Three tracks but only two descriptions, so the third item has none; the type strings
		// choose asset, downloadable remote and live stream.
		Playlist playlist = builder.addTracks(new String[] {"067.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live"},
				new String[] {"Al-Mulk", "Remote", "Live"}, new String[] {"d1", "d2"}, new String[] {"asset", "remote", "live"}).build();
		// Saving goes through a loader wrapping the playlist and loading through a new empty
		// loader, so nothing is shared but the file.
		new Playlist.PlaylistLoader(playlist).save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round.json");
		Playlist loaded = loader.getPlaylist(context);

		assertTrue(loaded.isEqualTo(playlist) && loaded != playlist);
		assertEquals("Juz 29", loaded.title);
		assertEquals("Reciter", loaded.author);
		assertEquals("https://example.org/", loaded.link);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The playback state comes back as Stopped, whatever it was before saving.
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
		assertEquals("Remote", loaded.getItem(1).title);
		assertTrue(loaded.getItem(1).isDownloadable() && !loaded.getItem(1).type.isLiveStream());
		assertTrue(loaded.getItem(2).type.isLiveStream());
		// The missing third description loads as null.
		assertNull(loaded.getItem(2).description);
	}
}
