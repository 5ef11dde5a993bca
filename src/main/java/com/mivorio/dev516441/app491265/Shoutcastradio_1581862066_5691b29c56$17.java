/*
 * Used when no track metadata is available: like the loaded-metadata path it closes dialog 3,
 * clears the info task and the stored track-info item, and opens dialog 2, but it fills only the
 * title and description from the item and blanks every other field.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862066_5691b29c56$17 implements Runnable {

	final Shoutcastradio_1581862066_5691b29c56 activity;
	final AudioItem audioItem;
	
	Shoutcastradio_1581862066_5691b29c56$17(Shoutcastradio_1581862066_5691b29c56 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Shoutcastradio_1581862066_5691b29c56.clearInfoTask(activity);
		Shoutcastradio_1581862066_5691b29c56.clearTrackInfoItem(activity);

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		Shoutcastradio_1581862066_5691b29c56.resetTrackInfoScroll(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
		return;
	}

}
