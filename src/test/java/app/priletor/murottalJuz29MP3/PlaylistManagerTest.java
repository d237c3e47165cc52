package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PM = "app.priletor.murottalJuz29MP3.Audio478586.PlaylistManager.";
	private static final String EXTRA = "app.priletor.murottalJuz29MP3.PlaylistManager.extra.";
	private static final String KEY = "Audio478586/playlist_908941_613807_478586";
	private static final String FILE = "Audio478586_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void listen() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PM + "broadcast." + name);
		}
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
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = KEY;
		builder.ownerClassName = "app.priletor.murottalJuz29MP3.Audio478586";
		Audio478586_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	private Intent expandIntent() {
		Intent expand = new Intent(PM + "action.EXPAND", null, context, Audio478586_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio478586_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio478586_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio478586_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio478586_track_types);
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

	/** Starts a new manager instance with the intents, as startService does, and runs its worker. */
	private void run(Intent... intents) {
		ServiceController<Audio478586_PlaylistManager> controller =
				Robolectric.buildService(Audio478586_PlaylistManager.class).create();
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).pause();
		int startId = 1;
		for (Intent intent : intents) {
			controller.withIntent(intent).startCommand(0, startId++);
		}
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((PM + "broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void expandSavesTheJsonAndLoadReadsItBack() throws Exception {
		setShellPlaylist();
		run(expandIntent());

		assertEquals(KEY, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio478586_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), FILE).toPath()),
				StandardCharsets.UTF_8));
		assertEquals(KEY, json.getString("id"));
		assertEquals("067.wav", json.getJSONArray("tracks").getJSONObject(0).getString("uri"));
		assertTrue(json.getLong("timestamp") > 0);

		Audio478586_PlaylistManager.setCurrentPlaylist(null);
		run(Audio478586_PlaylistManager.createLoadIntent(context, FILE));

		assertEquals(KEY, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio478586_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		Playlist loaded = Audio478586_PlaylistManager.getCurrentPlaylist();
		assertEquals(1, loaded.size());
		assertEquals("67. Al-Mulk", loaded.getItem(0).title);
		assertEquals("Surah Al-Mulk", loaded.getItem(0).description);
		assertTrue(loaded.getItem(0).isAsset());

		run(loadIntent("Audio478586_missing.json", 0L));
		assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	/** Moves the saved file's timestamp back by the hours given. */
	private void ageSavedFile(int hours) throws Exception {
		File file = new File(context.getFilesDir(), FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(hours).toMillis());
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		setShellPlaylist();
		run(expandIntent());
		ageSavedFile(23);
		run(loadIntent(FILE, 86400000L));
		assertEquals(KEY, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

		ageSavedFile(2);
		run(loadIntent(FILE, 86400000L));
		assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelWinsOverTheQueuedRequests() {
		setShellPlaylist();
		run(expandIntent(), new Intent(PM + "action.CANCEL", null, context, Audio478586_PlaylistManager.class),
				loadIntent(FILE, 0L));

		assertNull(last("PLAYLIST_EXPANDED"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(context.getFilesDir(), FILE).exists());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, null);
		builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
		builder.cancel();
		assertNull(builder.build());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void savedPlaylistRoundTripsItsTracksAndModes() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, "Juz 29");
		builder.author = "Reciter";
		builder.link = "https://example.org/";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = builder.addTracks(new String[] {"067.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1/live"},
				new String[] {"Al-Mulk", "Remote", "Live"}, new String[] {"d1", "d2"}, new String[] {"asset", "remote", "live"}).build();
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
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
		assertEquals("Remote", loaded.getItem(1).title);
		assertTrue(loaded.getItem(1).isDownloadable() && !loaded.getItem(1).type.isLiveStream());
		assertTrue(loaded.getItem(2).type.isLiveStream());
		assertNull(loaded.getItem(2).description);
	}
}
