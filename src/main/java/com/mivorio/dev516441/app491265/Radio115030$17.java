/*
 * Runnable that shows dialog 2 for the captured audio item using only its title and description,
 * with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev516441.app491265;

final class Radio115030$17 implements Runnable {
    final AudioItem audioItem;
    final Radio115030 this$0;

    Radio115030$17(Radio115030 radio, final AudioItem item) 
    {
        super();
        this$0 = radio;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Unlike the metadata callback, the dialog is prepared here before the fields are set.
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
