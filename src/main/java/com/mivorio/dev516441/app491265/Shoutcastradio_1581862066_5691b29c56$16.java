/*
 * Runs when track metadata has loaded for one audio item: it closes dialog 3, clears the
 * activity's info task, and copies the title and description from the item and the artist, album
 * and year from the metadata into the activity's track-info fields. It then marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862066_5691b29c56$16 implements InfoCallback {

	final Shoutcastradio_1581862066_5691b29c56 activity;
	final AudioItem audioItem;

	Shoutcastradio_1581862066_5691b29c56$16(Shoutcastradio_1581862066_5691b29c56 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackMetadata) {
		activity.removeDialog(3);
		Shoutcastradio_1581862066_5691b29c56.clearInfoTask(activity);

		activity.trackInfoTitle = audioItem.title;
		// Null metadata leaves empty strings, not null, in artist, album and year.
		if(trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Shoutcastradio_1581862066_5691b29c56.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Shoutcastradio_1581862066_5691b29c56.clearTrackInfoItem(activity);
		activity.showDialog(2);
		return;
	}

}
