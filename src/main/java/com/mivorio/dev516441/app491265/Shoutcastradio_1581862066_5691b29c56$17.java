package com.mivorio.dev516441.app491265;

/**
 * Shows the track info dialog using only the item's own title and description, with every other
 * field blank.
 */
final class Shoutcastradio_1581862066_5691b29c56$17 implements Runnable {

	final Shoutcastradio_1581862066_5691b29c56 this$0;
	final AudioItem val$item;
	
	Shoutcastradio_1581862066_5691b29c56$17(Shoutcastradio_1581862066_5691b29c56 this$0, AudioItem param1) {
		this.this$0 = this$0;
		this.val$item = param1;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		this$0.removeDialog(3);

		Shoutcastradio_1581862066_5691b29c56.access$5200(this$0);
		Shoutcastradio_1581862066_5691b29c56.access$5400(this$0);

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Shoutcastradio_1581862066_5691b29c56.access$5000(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		return;
	}

}
