/*
 * Runnable for one AudioItem that shows dialog 2 with only the item's title and description,
 * setting the artist, album, year and shoutcast fields to empty strings. It follows the
 * null-metadata path of the metadata callback, except that removeTrackInfoDialog runs before the
 * fields are set.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862460_a3700520d0$17 implements Runnable {
    final /* synthetic */ Shoutcastradio_1581862460_a3700520d0 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581862460_a3700520d0$17(Shoutcastradio_1581862460_a3700520d0 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoReturned();
        this.this$0.removeTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoString();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
