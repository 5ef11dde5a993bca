/*
 * Fills the activity's track-info fields once metadata for one AudioItem arrives. Title and
 * description come from the item, and artist, album and year come from the metadata. It then swaps
 * dialog 3 for dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoLoadedCallback implements com.mivorio.dev516441.app491265.InfoCallback
{
  final Shoutcastradio_1581862673_d6d1acec0d outer;
  final com.mivorio.dev516441.app491265.AudioItem item;

  TrackInfoLoadedCallback(final Shoutcastradio_1581862673_d6d1acec0d activity, final com.mivorio.dev516441.app491265.AudioItem audioItem)
  {
    outer = activity;
    item=audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(final com.mivorio.dev516441.app491265.TrackMetadata trackMetadata)
  {
    outer.removeDialog(3);
    Shoutcastradio_1581862673_d6d1acec0d.access$5200(outer);
    outer.trackInfoTitle = item.title;
    // Null metadata still shows the dialog, with artist, album and year blanked instead of left
    // over from an earlier track.
    if (trackMetadata != null)
    {
      outer.trackInfoArtist = trackMetadata.artist;
      outer.trackInfoAlbum = trackMetadata.album;
      outer.trackInfoYear = trackMetadata.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Shoutcastradio_1581862673_d6d1acec0d.access$5000(outer);
    outer.showingTrackInfo = true;
    // This helper runs after the fields are filled, whereas ShowTrackInfoRunnable calls it before
    // them.
    Shoutcastradio_1581862673_d6d1acec0d.access$5400(outer);
    outer.showDialog(2);
  }
}
