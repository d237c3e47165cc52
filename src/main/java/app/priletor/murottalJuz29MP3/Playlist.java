/*
 * Keeps an ordered list of AudioItems with a cursor, play modes and descriptive fields, and moves
 * the cursor with next and previous according to the repeat mode. PlaylistBuilder assembles a
 * Playlist from parallel string arrays, copies its settings in build and remembers each id's owner
 * class across builds. PlaylistLoader saves a Playlist as JSON with a timestamp and reads it back
 * through toJson and fromJson. Builder and loader expose volatile states, so a worker thread can
 * do the work while the main thread checks progress or cancels.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A screen's list of tracks with a cursor (the current index) and its play modes. Screens build
 * it from their resource arrays, directly or through their playlist manager, which also saves it
 * to and loads it from a JSON file in the app's files.
 */
public class Playlist {

	/** The names are stored in preferences: never rename them. */
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/** The names are stored in preferences: never rename them. */
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/**
	 * Why the cursor moves on: MANUAL for the Next button.
	 */
	public enum AdvanceReason {
		MANUAL
	}

	/** The key "AudioNNNNNN/playlist_908941_613807_NNNNNN". */
	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String ownerClassName;
	/** The assets sub-folder of asset tracks; empty for the assets root. */
	public String folder = "";
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Owned by the playlist and reordered in place by shuffle.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * No preparation is needed before comparing playlists.
	 */
	public static void prepare() {
	}

	/**
	 * True when the screen's track arrays exist and hold tracks, so the list goes through the
	 * playlist manager (load, or expand and save).
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		try {
			Resources resources = context.getResources();
			return resources.getStringArray(typesResId).length > 0
					&& resources.getStringArray(filesResId).length > 0;
		} catch (Resources.NotFoundException e) {
			return false;
		}
	}

	public int size() {
		return items.size();
	}

	/**
	 * The same playlist (the same id), whatever its tracks.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists that both lack an id count as the same playlist.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * This very list, or the same playlist with the same tracks in the same order and the same
	 * current index.
	 */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Because of the index check, two lists with the same tracks but different current tracks
		// are not equal.
		return isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Tracks are compared with AudioItem.matches, not by identity.
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current at its new index.
	 */
	public void shuffle() {
		// Taken before the shuffle so the cursor can follow the track. With no current track the
		// cursor keeps its old value.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// List.indexOf finds the first item equal to it, so the cursor moves to that item's
			// new position.
			currentIndex = items.indexOf(current);
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// There is no range check: any value is stored, and an out-of-range one makes
		// getCurrentItem return null.
		currentIndex = index;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The index of the item itself, or else of a track with its uri; -1 when there is none.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		// Identity is tried first, so a track whose uri is duplicated is found at its own
		// position; only after that is the first uri match taken.
		return item == null ? -1 : indexOf(item.uri);
	}

	public int indexOf(String uri) {
		if (uri == null) {
			return -1;
		}
		for (int i = 0; i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves the cursor back one track. Before the first track it goes to the last one when all
	 * tracks repeat, and otherwise stays on the first.
	 */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else {
			// With no current track (-1) this branch is taken as well: 3 tracks give index 2 when
			// all tracks repeat, and 0 otherwise.
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/**
	 * Moves the cursor on one track. After the last track it goes to the first when all tracks
	 * repeat, and otherwise stays on the last.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else {
			// At the end of 3 tracks the cursor goes to 0 with ALL_TRACKS and otherwise stays on
			// 2; ONE_TRACK behaves like OFF here.
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : items.size() - 1;
		}
	}

	/**
	 * The cursor and playbackState are not written, so a loaded playlist starts with index -1 and
	 * Stopped.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("description", description);
		json.put("author", author);
		json.put("imageUrl", imageUrl);
		json.put("link", link);
		json.put("ownerClassName", ownerClassName);
		json.put("folder", folder);
		// source is written only when it is set, and fromJson then leaves it null.
		if (source != null) {
			json.put("source", source.name());
		}
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(item.toJson());
		}
		json.put("tracks", tracks);
		return json;
	}

	/**
	 * Missing text fields come back null, and a missing folder comes back empty. Missing tracks,
	 * shuffleMode or repeatMode throw JSONException, and an unknown mode name throws
	 * IllegalArgumentException from valueOf.
	 */
	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.link = json.optString("link", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		playlist.folder = json.optString("folder", "");
		if (json.has("source")) {
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
		}
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		return playlist;
	}

	/**
	 * Builds a playlist: on a screen from its settings (and, when it has no manager, from its
	 * resource arrays), in a playlist manager from the arrays on its worker thread, where the main
	 * thread may cancel it while addTracks or build runs.
	 */
	public static class PlaylistBuilder {

		/**
		 * build always ends in DONE, after which both isPending and isRunning are false.
		 */
		private static final int PENDING = 0;
		private static final int RUNNING = 1;
		private static final int DONE = 2;

		public String id;
		public String title;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;

		// The owner each playlist id was last built with: the managers build the expanded list from
		// its id and title alone, and it is saved, played and notified with this owner.
		private static final Map<String, String> OWNERS = new ConcurrentHashMap<String, String>();

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so the main thread sees progress made on the worker thread.
		 */
		private volatile int state = PENDING;
		/**
		 * Set from the main thread and checked before each track, so addTracks stops within one
		 * track of a cancel.
		 */
		private volatile boolean cancelled;

		/**
		 * An empty builder for a screen.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * A builder that keeps a playlist's id and title; its tracks are added from the arrays.
		 */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel string arrays.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per file, with the title, description and type at the same position.
		 * Stops adding when cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = RUNNING;
			// Tracks added before a cancel stay in the builder, but build then returns null.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
						AudioItem.TrackType.fromName(valueAt(types, i))));
			}
			return this;
		}

		/**
		 * The playlist with the tracks added so far (none gives an empty playlist); null when
		 * cancelled.
		 */
		public Playlist build() {
			state = RUNNING;
			Playlist playlist = null;
			if (!cancelled) {
				// A copy, so tracks added to the builder later do not reach the built playlist.
				playlist = new Playlist(new ArrayList<AudioItem>(items));
				playlist.id = id;
				playlist.title = title;
				playlist.source = source;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// Example: a screen builds id "P" with owner "A", and a manager later builds "P"
				// with no owner and gets "A". Without an id, the owner is used as set, even when
				// it is null.
				if ((ownerClassName != null) && (id != null)) {
					OWNERS.put(id, ownerClassName);
				}
				playlist.ownerClassName = ((ownerClassName != null) || (id == null)) ? ownerClassName : OWNERS.get(id);
				playlist.description = description;
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.link = link;
			}
			// Also reached on cancel, so a cancelled builder ends in DONE with a null result.
			state = DONE;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Made, and no track added yet. */
		public boolean isPending() {
			return state == PENDING;
		}

		/** Adding tracks or building. */
		public boolean isRunning() {
			return state == RUNNING;
		}

		private static String valueAt(String[] values, int index) {
			// A shorter or null array gives null for the missing positions instead of an index
			// error.
			return (values != null && index < values.length) ? values[index] : null;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files, with the time it
	 * was saved. A playlist manager runs it on its worker thread; the main thread cancels a load
	 * by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Written by the worker through moveTo and by the main thread for a cancel; volatile so
		 * each thread sees the other's writes.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved (ms since the epoch). */
		public long timestamp;

		private Playlist playlist;

		/**
		 * A loader that reads a file.
		 */
		public PlaylistLoader() {
		}

		/**
		 * A loader that saves the playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; an unreadable one throws
		 * IOException. A cancel before or during the read leaves the loader cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel before the load starts skips the read entirely, and the state stays
			// CANCELLED.
			if (!moveTo(LoaderState.RUNNING)) {
				return;
			}
			try {
				String text;
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					// The cancel check between 8 KB chunks stops a long read early; the partial
					// text is then dropped below.
					while ((count = in.read(buffer)) != -1 && !isCancelled()) {
						bytes.write(buffer, 0, count);
					}
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
				// Returning here skips moveTo(DONE), so getPlaylist returns null.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text);
				// Both values are parsed before either field is set, so a failing file leaves
				// timestamp and playlist untouched.
				long savedAt = json.getLong("timestamp");
				Playlist loaded = fromJson(json);
				timestamp = savedAt;
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				moveTo(LoaderState.FAILED);
				throw e;
			}
			moveTo(LoaderState.DONE);
		}

		/**
		 * The playlist read by load; null when the load was cancelled or failed.
		 */
		public Playlist getPlaylist(Context context) {
			// A successful save also ends in DONE, so on a saving loader this returns the saved
			// playlist.
			if (state != LoaderState.DONE) {
				return null;
			}
			return playlist;
		}

		/**
		 * Writes the playlist with the time now as its timestamp.
		 */
		public void save(Context context, String filename) throws IOException {
			// save sets the state directly, so unlike load it overrides a cancel.
			state = LoaderState.RUNNING;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = playlist.toJson();
				// The timestamp sits beside the playlist's fields in the same object, where load
				// reads it back.
				json.put("timestamp", now);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				// Recorded only after the write has closed without error.
				timestamp = now;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Playlist not written to " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Moves to the next state unless the main thread has cancelled the loader; false then.
		 */
		private synchronized boolean moveTo(LoaderState next) {
			// Once the state is CANCELLED, no later step of load can replace it, including FAILED
			// and DONE.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}
	}
}
