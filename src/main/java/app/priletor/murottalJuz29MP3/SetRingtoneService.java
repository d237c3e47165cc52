/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the track, folder
 * and sound type from the intent, openTrack picks a source stream, and saveSound copies it into a
 * public sound folder and registers it in the media store. RingtoneManager then makes the new
 * entry the default for that type. Any IOException or runtime failure becomes the error broadcast
 * with a localized message, and both outcomes carry the sound type back.
 */
package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4).
 * The track (an asset of the playlist folder AUDIO_FOLDER, a file or a remote file) is copied to
 * the matching public folder of the external storage, entered in the media store and set through
 * RingtoneManager. The outcome goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	static final String PREFIX = "app.priletor.murottalJuz29MP3.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to the ringtone.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			// Thrown instead of returned, so a request without a track still gets the error
			// broadcast.
			if ((item == null) || (item.uri == null)) {
				throw new IOException("no track");
			}
			Uri uri;
			InputStream in = openTrack(item, folder);
			try {
				uri = saveSound(in, item, ringtoneType);
			} finally {
				// copy closes only the output, so the input is closed here whatever saveSound
				// does.
				in.close();
			}
			// Reached only after saveSound returned, so the default is set only once the copy has
			// finished.
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(getSoundName(ringtoneType))));
		}
		result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the assets root: folder "juz29" and uri "a.mp3" open
			// "juz29/a.mp3", while an empty or missing folder opens the uri itself.
			return getAssets().open(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
		} else if (item.isRemote()) {
			return new URL(item.uri).openStream();
		} else if (item.uri.startsWith("content:") || item.uri.startsWith("file:")) {
			return getContentResolver().openInputStream(Uri.parse(item.uri));
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * Writes the track under its own file name into Ringtones, Notifications or Alarms and enters
	 * it in the media store, replacing an earlier entry of that file. From Android 10 on the media
	 * store creates the file; before, it is written by path.
	 */
	private Uri saveSound(InputStream in, AudioItem item, int ringtoneType) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String directoryName = getDirectoryName(ringtoneType);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		// For the three known types exactly one flag is true, matching the folder the file goes
		// to.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String relativePath = directoryName + "/";
			// Earlier rows with the same name in the same folder are removed first, so setting the
			// same track again leaves a single entry.
			deleteEntries(contentUri, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
					new String[] { name, relativePath });
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
			Uri uri = resolver.insert(contentUri, values);
			// A null insert means no file was created to write into.
			if (uri == null) {
				throw new IOException("no media store entry for " + name);
			}
			// The media store creates the file, and writing goes through the stream it opens for
			// the new row.
			copy(in, resolver.openOutputStream(uri));
			return uri;
		}

		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		// Creates the public folder when it is missing; if that fails, nothing is written.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("cannot create " + directory);
		}
		File file = new File(directory, name);
		copy(in, new FileOutputStream(file));
		// Old rows with this path are dropped after the file is rewritten, so the insert below
		// adds the only row for it.
		deleteEntries(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		Uri uri = resolver.insert(contentUri, values);
		// Without a media store row, the file's own URI is used as the default sound.
		return (uri != null) ? uri : Uri.fromFile(file);
	}

	private void deleteEntries(Uri contentUri, String selection, String[] selectionArgs) {
		ContentResolver resolver = getContentResolver();
		// Only IDs are queried, and each row is then deleted by its own content URI.
		Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
			}
			cursor.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The output is closed even when reading fails; closing the input is left to the
			// caller.
			out.close();
		}
	}

	/**
	 * Any type other than notification or alarm, including unknown ones, goes to Ringtones.
	 */
	private static String getDirectoryName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Picks the sound name used inside the error message, with the same fallback as
	 * getDirectoryName.
	 */
	private static int getSoundName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;
			default:
				return R.string.ringtone;
		}
	}
}
