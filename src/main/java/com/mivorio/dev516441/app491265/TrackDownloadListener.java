/*
 * Listener for one activity and track: a resolved track is passed, with its original item, to the
 * activity for display, while error codes -3 and -1 keep the raw response text in lastBadHtml.
 */
package com.mivorio.dev516441.app491265;

final class TrackDownloadListener implements DownloadListener
{

	final Radio115025 	radio;						// containing Activity
	final AudioItem		track;						// load target track

	// --------------------------------------------------------------------------------------------

	TrackDownloadListener(Radio115025 radio, AudioItem track)
	{

		this.radio	= radio;
		this.track	= track;
	
	}

	// interface DownloadListener ---------------------------------------------

	@Override public final void onTrackResolved(ResolvedTrack resolvedTrack)
	{

		radio.showTrackInfo(track, resolvedTrack);
	
	}

	// ------------------------------------------------------------------------

	@Override public final void onTrackError(String rawData, int error)
	{

		// Any other error code is ignored, leaving lastBadHtml unchanged.
		switch (error)
		{
			case -3:
			case -1:
			{

				radio.lastBadHtml = rawData;
				break;
			
			}
		
		}
	
	}

}
