/*
 * Shows the info dialog for one AudioItem with no metadata: track fields are cleared, the item's
 * title and subtitle are used, and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio115035$17
	implements Runnable {

	final Radio115035 this$0;
	final AudioItem val$item;

	Radio115035$17(Radio115035 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio115035.access$5200(this$0);
		Radio115035.access$5400(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoTrackTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoSubtitle = val$item.subtitle;
		Radio115035.access$5000(this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
