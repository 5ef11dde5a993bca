/*
 * Callback for one AudioItem's track metadata: it removes dialog 3, fills the owner's info fields
 * from the item and the metadata, sets showTrackInfo and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio115035$16
	implements InfoCallback {

	final Radio115035 this$0;
	final AudioItem val$item;

	Radio115035$16(Radio115035 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onInfo(TrackMetadata trackmetadata)
	{
		this$0.removeDialog(3);
		Radio115035.access$5200(this$0);
		this$0.infoTitle = val$item.title;
		// Null metadata sets title, artist and album to empty strings, overwriting values left
		// from an earlier lookup.
		if (trackmetadata != null)
		{
			this$0.infoTrackTitle = trackmetadata.title;
			this$0.infoArtist = trackmetadata.artist;
			this$0.infoAlbum = trackmetadata.album;
		} else
		{
			this$0.infoTrackTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoSubtitle = val$item.subtitle;
		Radio115035.access$5000(this$0);
		this$0.showTrackInfo = true;
		Radio115035.access$5400(this$0);
		this$0.showDialog(2);
	}
}
