package com.mivorio.dev516441.app491265;

/**
 * Fills the activity's track info fields from loaded metadata, then shows the info dialog.
 */
final class TrackInfoCallback implements InfoCallback
{

	final Radio115025 	radio;						// containing Activity
	final AudioItem		track;						// load target track

	// --------------------------------------------------------------------------------------------

	TrackInfoCallback(Radio115025 radio, AudioItem track)
	{

		this.radio	= radio;
		this.track	= track;
	
	}

	// interface InfoCallback -------------------------------------------------

	@Override public final void onInfoLoaded(TrackMetadata metadata)
	{

		// Dialog 3 is closed before dialog 2 opens.
		radio.removeDialog(3);
		radio.clearTrackInfo();

		radio.trackInfoTitle	= track.title;

		if (metadata != null)
		{

			radio.trackInfoArtist	= metadata.artist;
			radio.trackInfoAlbum	= metadata.album;
			radio.trackInfoYear		= metadata.year;
		
		}
		else
		{

			// Without metadata the fields are cleared to empty strings rather than keeping values
			// from an earlier track.
			radio.trackInfoArtist	= "";
			radio.trackInfoAlbum	= "";
			radio.trackInfoYear		= "";
		
		}
		
		radio.trackInfoShoutcast	= "";
		radio.trackInfoDescription	= track.description;
		
		radio.refreshTrackInfoFields();
		
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	
	}

}
