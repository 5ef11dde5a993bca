/*
 * Fills the activity's track info dialog from an AudioItem alone: it closes dialog 3, clears and
 * prepares the info fields, copies the title and description, blanks artist, album, year and
 * Shoutcast, then shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class ShowTrackInfoRunnable implements Runnable
{

	final Radio115025 	radio;						// containing Activity
	final AudioItem		track;						// load target track

	// --------------------------------------------------------------------------------------------

	ShowTrackInfoRunnable(Radio115025 radio, AudioItem track)
	{

		this.radio	= radio;
		this.track	= track;
	
	}

	// interface Runnable -----------------------------------------------------

	@Override public final void run()
	{

		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();

		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		
		// The fields are refreshed before the dialog is flagged and shown, so it opens with the
		// new values.
		radio.refreshTrackInfoFields();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	
	}

}
