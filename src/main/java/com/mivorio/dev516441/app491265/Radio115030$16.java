/*
 * Callback that fills the activity's track fields from loaded metadata and the captured audio
 * item, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio115030$16 implements InfoCallback
{
    final AudioItem audioItem;
    final Radio115030 this$0;

    @Override
    public final void onInfoLoaded(final TrackMetadata info)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = audioItem.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = audioItem.description;
        // Views are refreshed before the dialog is prepared and shown, so it opens with the new
        // values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Radio115030$16(Radio115030 radio, final AudioItem item)
    {
        super();
        this$0 = radio;
        audioItem = item;
    }
}
