/*
 * Routes the outcome of one track lookup back to an Audio478633 screen. Metadata goes to
 * showTrackInfo with the captured item, and an error can only ever write the screen's lastBadHtml
 * field.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Track-info download callback tied to one item.
 */
final class Audio478633_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
    
	final AudioItem item;
	
	final Audio478633 audio;
	
	
	Audio478633_TrackDownloadCallback(Audio478633 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	
	
	@Override
	public final void onMetadata(TrackMetadata result){
		// Hands over the item fixed at construction together with the result.
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -1 and -3 keep the returned html in lastBadHtml. Code -4 and all other codes
		// are ignored.
		if (errorCode != -4)
		{
			if (errorCode != -3)
			{
				if (errorCode != -1)
				{
					return;
				}
				else
				{
					audio.lastBadHtml = html;
					return;
				}
			}
			else
			{
				audio.lastBadHtml = html;
				return;
			}
		}
		else
		{
			return;
		}
	}
}
