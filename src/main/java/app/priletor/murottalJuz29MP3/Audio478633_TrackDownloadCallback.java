package app.priletor.murottalJuz29MP3;

/**
 * Track-info download callback tied to one item.
 */
final class Audio478633_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
    
	final AudioItem item;
	
	final Audio478633 audio;
	
	
	Audio478633_TrackDownloadCallback(Audio478633 maudio, AudioItem i) {
		audio = maudio;
		item = i;
	}
	
	
	
	@Override
	public final void onMetadata(TrackMetadata result){
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String htmls, int errorCode)
	{
		// Only codes -1 and -3 keep the returned html in lastBad7Html. Code -4 and all other codes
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
					audio.lastBad7Html = htmls;
					return;
				}
			}
			else
			{
				audio.lastBad7Html = htmls;
				return;
			}
		}
		else
		{
			return;
		}
	}
}
