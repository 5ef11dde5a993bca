/*
 * When a track's metadata arrives, closes dialog 3, clears the pending task and track, takes the
 * title and description from the track and artist, album and year from the metadata, then shows
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoCallback implements InfoCallback
{

	final Radio115030 	radio;						// containing Activity
	final AudioItem		track;						// load target track

	// --------------------------------------------------------------------------------------------

	TrackInfoCallback(Radio115030 radio, AudioItem track)
	{

		this.radio	= radio;
		this.track	= track;
	
	}

	// interface InfoCallback -------------------------------------------------

	@Override public final void onInfoLoaded(TrackMetadata metadata)
	{

		radio.removeDialog(3);
		radio.trackInfoTask = null;

		radio.trackTitle	= track.title;

		// Null metadata blanks artist, album and year instead of leaving the previous track's
		// values in place.
		if (metadata != null)
		{

			radio.trackArtist	= metadata.artist;
			radio.trackAlbum	= metadata.album;
			radio.trackYear		= metadata.year;
		
		}
		else
		{

			radio.trackArtist	= "";
			radio.trackAlbum	= "";
			radio.trackYear		= "";
		
		}
		
		radio.trackShoutcast	= "";
		radio.trackDescription	= track.description;
		
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	
	}

}
