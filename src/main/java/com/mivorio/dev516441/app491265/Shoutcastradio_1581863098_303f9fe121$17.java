/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863098_303f9fe121$17 implements Runnable {
    final /* synthetic */ Shoutcastradio_1581863098_303f9fe121 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581863098_303f9fe121$17(final Shoutcastradio_1581863098_303f9fe121 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1581863098_303f9fe121.resetTrackInfo(this.this$0);
        // prepareTrackInfoDialog runs right after the reset, before the fields below are filled,
        // whereas the metadata callback prepares the dialog after filling them.
        Shoutcastradio_1581863098_303f9fe121.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Shoutcastradio_1581863098_303f9fe121.refreshTrackInfoDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
