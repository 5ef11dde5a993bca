/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, clearing the
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev516441.app491265;

final class Radio115066$17 implements Runnable
{
	final Radio115066 radio;
	final AudioItem item;

	Radio115066$17(Radio115066 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.radio.removeDialog(3);
		Radio115066.access$5200(this.radio);
		// Unlike the metadata callback, access$5400 runs here before the trackInfo fields are
		// filled.
		Radio115066.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio115066.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
