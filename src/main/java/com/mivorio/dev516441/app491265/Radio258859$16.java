/*
 * Callback that fills the owner's track-info fields from the item and loaded metadata, blanking
 * artist, album and year when the metadata is null. It removes dialog 3 first, sets
 * showingTrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio258859$16 implements InfoCallback {
	final Radio258859 owner;
	final AudioItem item;
	Radio258859$16(Radio258859 radio258859, AudioItem item) {
		owner = radio258859;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata info) {
		owner.removeDialog(3);
		Radio258859.access$5200(owner);
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, with or without metadata.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio258859.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio258859.access$5400(owner);
		owner.showDialog(2);
	}
}
