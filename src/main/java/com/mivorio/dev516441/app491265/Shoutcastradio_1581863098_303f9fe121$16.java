/*
 * Fills the activity's track-info fields once metadata for an item arrives, then shows dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863098_303f9fe121$16 implements InfoCallback {
    final /* synthetic */ Shoutcastradio_1581863098_303f9fe121 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581863098_303f9fe121$16(final Shoutcastradio_1581863098_303f9fe121 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void onInfoLoaded(final TrackMetadata m) {
        this.this$0.removeDialog(3);
        Shoutcastradio_1581863098_303f9fe121.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null metadata result still shows the dialog with artist, album and year blank, while
        // title and description always come from the item.
        if (m != null) {
            this.this$0.trackInfoArtist = m.artist;
            this.this$0.trackInfoAlbum = m.album;
            this.this$0.trackInfoYear = m.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Every field is set before the display is refreshed and the dialog is prepared and shown,
        // so it opens with the new values.
        Shoutcastradio_1581863098_303f9fe121.refreshTrackInfoDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Shoutcastradio_1581863098_303f9fe121.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
