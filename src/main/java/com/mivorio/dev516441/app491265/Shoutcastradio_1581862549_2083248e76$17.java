/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem with only its title and description,
 * leaving artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862549_2083248e76$17 implements Runnable
{
    final Shoutcastradio_1581862549_2083248e76 outer;
    final AudioItem item;

    Shoutcastradio_1581862549_2083248e76$17(final Shoutcastradio_1581862549_2083248e76 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the metadata callback, this prepares the dialog before the fields are set and the
        // views updated.
        outer.prepareTrackDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
