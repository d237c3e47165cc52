/*
 * Supplies TrackInfoTask's read step: points a MediaMetadataRetriever at the uri, hands it to
 * readTags and releases it even when reading throws.
 */
package app.priletor.murottalJuz29MP3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri: a remote http(s) file, a file:// uri or a path.
 */
public class FileAsyncTask extends TrackInfoTask<String> {

	public FileAsyncTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata read(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// Remote uris use the overload that takes request headers, here an empty map.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
			}
			return readTags(retriever);
		} finally {
			release(retriever);
		}
	}
}
