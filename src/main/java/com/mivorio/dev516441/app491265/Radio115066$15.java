/*
 * Callback for a Shoutcast info download for one AudioItem: a finished download is passed with the
 * item to the Radio115066 instance, and some error codes record the failing URL on it.
 */
package com.mivorio.dev516441.app491265;

final class Radio115066$15 implements ShoutcastInfoTask.DownloadListener
{
	final Radio115066 radio;
	final AudioItem item;

	Radio115066$15(Radio115066 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onDownloadComplete(ResolvedTrack trackInfo)
	{
		Radio115066.access$3100(this.radio, this.item, trackInfo);
	};

	@Override
	public void onDownloadError(String url, int errorCode)
	{
		// Only codes -3 and -1 store the URL in lastFailedUrl; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			this.radio.lastFailedUrl = url;
		}
	}
}
