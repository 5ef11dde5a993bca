/*
 * Shows dialog 2 with track info taken from the captured AudioItem alone, after removing dialog 3:
 * title and description come from the item and every other field is an empty string.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862251_25370cc99f$17 implements Runnable {
    final Shoutcastradio_1581862251_25370cc99f activity;
    final AudioItem val$a;

    Shoutcastradio_1581862251_25370cc99f$17(final Shoutcastradio_1581862251_25370cc99f activity, final AudioItem item) {
        this.activity = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the metadata callback, refreshDialogState runs here before the fields are set and
        // before showingTrackInfo becomes true.
        this.activity.refreshDialogState();
        this.activity.trackInfoTitle = this.val$a.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$a.description;
        this.activity.updateTrackDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
