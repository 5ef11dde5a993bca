/*
 * Handles track metadata for one AudioItem: it closes dialog 3, fills the radio's trackInfo fields
 * from the item and the metadata, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio115066$16 implements InfoCallback
{
	final Radio115066 radio;
	final AudioItem item;

	Radio115066$16(Radio115066 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onInfoReceived(TrackMetadata metadata)
	{
		this.radio.removeDialog(3);
		Radio115066.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year are set to empty strings rather than left
		// from a previous track.
		if (metadata != null)
		{
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, whatever metadata arrived.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio115066.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio115066.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
