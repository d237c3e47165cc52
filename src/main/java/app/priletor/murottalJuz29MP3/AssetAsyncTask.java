/*
 * Extracts track tags from an asset by giving MediaMetadataRetriever the descriptor's file, start
 * offset and length, then reading them through the base class's readTags.
 */
package app.priletor.murottalJuz29MP3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset track, opened by the caller; closes the descriptor.
 */
public class AssetAsyncTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetAsyncTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata read(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			// Both run in finally, so the retriever and the caller's descriptor are released even
			// when setDataSource or readTags throws.
			release(retriever);
			afd.close();
		}
	}
}
