/*
 * Runs a subclass's read on an AsyncTask worker thread and delivers the outcome through Callback
 * on the main thread. doInBackground catches any exception from read and keeps it in error.
 * onPostExecute then calls either onError or onTrackInfoReady. readTags and release are helpers
 * for subclasses that read from a MediaMetadataRetriever.
 */
package app.priletor.murottalJuz29MP3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread and hands them to its callback: the result on
 * success (TrackMetadata.empty() when nothing was found), onError when reading failed.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	public interface Callback {

		/**
		 * metadata is null when reading failed, TrackMetadata.empty() when nothing was found.
		 */
		void onTrackInfoReady(TrackMetadata metadata);

		/**
		 * By default a failure arrives as a null result, so a caller that implements only
		 * onTrackInfoReady still hears of it.
		 */
		default void onError(Exception e, String message) {
			onTrackInfoReady(null);
		}
	}

	private final Callback callback;
	/**
	 * Written on the worker thread and read in onPostExecute; non-null means read failed.
	 */
	private Exception error;

	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the details for one source; runs on the background thread.
	 */
	protected abstract TrackMetadata read(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(P... params) {
		try {
			// Only the first parameter is read; with none, the index exception is caught below and
			// ends in onError.
			return read(params[0]);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if (error != null) {
			String message = error.getMessage();
			// getMessage can be null, so the exception's toString is passed instead.
			callback.onError(error, (message != null) ? message : error.toString());
		} else {
			callback.onTrackInfoReady(result);
		}
	}

	/**
	 * The title, artist, album and year tags of the retriever's source; TrackMetadata.empty()
	 * when it has none of them.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
			return TrackMetadata.empty();
		}
		return metadata;
	}

	/**
	 * Any exception from release is swallowed, so a failed cleanup does not reach the caller.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// nothing left to free
		}
	}
}
