/*
 * Keeps, per track uri, a pinned flag, a file name in the cache folder, a CacheItem state and a
 * progress value, all in a ConcurrentHashMap. The setters create entries on demand through
 * obtainItem; the getters fall back to CacheItem.empty() and never add one. read and write share
 * one binary layout: a version int, an entry count, then for each entry the uri, file name, pinned
 * flag, state name and progress. A state change is pushed to the StatusListener, and deleting a
 * file on unpin is pushed to the MapListener.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: one CacheItem per track uri. AudioCacheLoader and AudioCacheSaver read and
 * write it to a file in the app's files; the downloaded tracks themselves are in getDirectory().
 * The entries may be read and changed from several threads.
 */
public class AudioCacheMap {

	public interface MapListener {
		/**
		 * Told when unpinning an entry deleted (or failed to delete) its file.
		 */
		void onDeleted(String fromUri, String toPath, boolean ok);
	}

	/**
	 * A shared map that holds nothing; it is never given listeners.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first in every index, and read() rejects a file whose first int differs, so changing
	 * the layout needs a new number here.
	 */
	private static final int FILE_VERSION = 1;

	/**
	 * Volatile so a listener set on one thread is seen by the threads that change states; each use
	 * copies it to a local before the null check.
	 */
	volatile CacheController.StatusListener statusListener;
	volatile MapListener mapListener;
	/**
	 * Keyed by uri. ConcurrentHashMap rejects null keys, which is why the lookups below test uri
	 * for null first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(MapListener mapListener) {
		this.mapListener = mapListener;
	}

	/**
	 * The uri's entry, created (NONE, no file) when the index has none.
	 */
	private CacheItem obtainItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Every entry of the other map goes into this one, replacing an entry of the same uri here;
	 * this map's other entries stay.
	 */
	public void merge(AudioCacheMap other) {
		// A null map, or this map itself, is skipped without copying anything.
		if (other == null || other == this) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem from = entry.getValue();
			// Each entry is copied into a fresh CacheItem, so later changes in either map do not
			// show in the other.
			CacheItem item = new CacheItem();
			item.pinned = from.pinned;
			item.fileName = from.fileName;
			item.state = from.state;
			item.progress = from.progress;
			items.put(entry.getKey(), item);
		}
	}

	/**
	 * Creates the entry if needed. The status listener is told only when the state changes.
	 */
	public void setState(String uri, CacheItem.CacheState state) {
		CacheItem item = obtainItem(uri);
		// Comparing first means a repeated setState with the same state is silent: DOWNLOADED set
		// twice tells the listener once.
		if (item.state != state) {
			item.state = state;
			CacheController.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStateChanged(uri, state);
			}
		}
	}

	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	/**
	 * Pins or unpins the uri's file. Unpinning a pinned entry whose file is still in the cache
	 * folder deletes that file and tells the map listener.
	 */
	public void setDownloaded(String uri, boolean downloaded) {
		if (downloaded) {
			obtainItem(uri).pinned = true;
			return;
		}
		// Unpinning never creates an entry; an unknown or null uri is left alone.
		CacheItem item = uri != null ? items.get(uri) : null;
		if (item != null && item.pinned) {
			item.pinned = false;
			// The file checked is getPath(uri), the cache folder joined with the entry's fileName.
			// The pin is cleared even when no such file exists, and then the listener hears
			// nothing.
			File file = new File(getPath(uri));
			if (file.isFile()) {
				// A failed delete still clears the pin, and ok carries false to the listener.
				boolean ok = file.delete();
				MapListener listener = mapListener;
				if (listener != null) {
					listener.onDeleted(uri, file.getPath(), ok);
				}
			}
		}
	}

	public boolean isDownloaded(String uri) {
		return getItem(uri).pinned;
	}

	public void setProgress(String uri, int progress) {
		obtainItem(uri).progress = progress;
	}

	/**
	 * The cache folder followed by the entry's file name.
	 */
	public String getPath(String uri) {
		return new File(getDirectory(), getItem(uri).fileName).getPath();
	}

	/**
	 * The cache folder: the app's folder on the shared storage.
	 */
	public String getDirectory() {
		// Built from the shared storage root on each call, so no Context is needed.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/app.priletor.murottalJuz29MP3/files/audio_cache").getPath();
	}

	/**
	 * A file name no entry and no file in the cache folder has yet: a hash of the uri, numbered
	 * when taken, with the extension of the uri's last segment.
	 */
	public String generateFileName(String uri) {
		// Example: a uri whose last segment is track.mp3 gets the extension .mp3. A segment such
		// as .hidden, with its dot at index 0, or one with no dot, gets no extension.
		String extension = "";
		String segment = Uri.parse(uri).getLastPathSegment();
		if (segment != null && segment.lastIndexOf('.') > 0) {
			extension = segment.substring(segment.lastIndexOf('.'));
		}
		// Integer.toHexString turns a negative hash into eight digits, so -1 gives ffffffff. With
		// hash 0x1a2b the tries are 1a2b.mp3, then 1a2b_1.mp3, then 1a2b_2.mp3, and so on while
		// each is taken.
		String base = Integer.toHexString(uri.hashCode());
		String fileName = base + extension;
		for (int n = 1; isFileNameTaken(fileName); n++) {
			fileName = base + "_" + n + extension;
		}
		return fileName;
	}

	private boolean isFileNameTaken(String fileName) {
		// Both the disk and the index count, so a file left in the folder blocks its name even
		// when no entry holds it.
		if (new File(getDirectory(), fileName).exists()) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	public void setFileName(String uri, String fileName) {
		obtainItem(uri).fileName = fileName;
	}

	/**
	 * Never null: a uri the index does not hold gets CacheItem.empty().
	 */
	public CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	/**
	 * Adds the entries of the index file written by write(), from the app's files; a missing file
	 * throws FileNotFoundException.
	 */
	void read(Context context, String filename) throws IOException {
		// try-with-resources closes the stream even when parsing fails. openFileInput throws
		// FileNotFoundException for a missing file, and AudioCacheLoader reports that case
		// separately.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			read(in);
		}
	}

	private void read(DataInputStream in) throws IOException {
		// Every field is read in exactly the order write(DataOutputStream) emits it; any mismatch
		// misaligns the rest of the file.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache index format");
		}
		// A count of zero or less reads no entries.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			item.pinned = in.readBoolean();
			// States are stored by enum name, so renaming a CacheState constant makes older index
			// files fail here with an IOException.
			String state = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(state);
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state " + state);
			}
			item.progress = in.readInt();
			// Entries read replace existing ones of the same uri. A failure part way leaves the
			// entries already read in the map.
			items.put(uri, item);
		}
	}

	/**
	 * Writes the index to the named file in the app's files.
	 */
	void write(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			write(out);
		}
	}

	private void write(DataOutputStream out) throws IOException {
		// Copying first fixes the count and the entries written, so a change on another thread
		// mid-write cannot make the count disagree with the entries that follow.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		out.writeInt(FILE_VERSION);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.pinned);
			// The name written here is what CacheState.valueOf reads back in read.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}
}
