/*
 * Fills the activity's track-info fields from an AudioItem's title and description only, and
 * blanks artist, album, year and the shoutcast field. It then sets showingTrackInfo and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class ShowTrackInfoRunnable implements java.lang.Runnable
{
  final Shoutcastradio_1581862673_d6d1acec0d outer;
  final com.mivorio.dev516441.app491265.AudioItem item;

  ShowTrackInfoRunnable(final Shoutcastradio_1581862673_d6d1acec0d activity, final com.mivorio.dev516441.app491265.AudioItem audioItem)
  {
    outer = activity;
    item=audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Shoutcastradio_1581862673_d6d1acec0d.access$5200(outer);
    Shoutcastradio_1581862673_d6d1acec0d.access$5400(outer);
    // No metadata is available here, so the other fields are cleared rather than left holding an
    // earlier track's values.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Shoutcastradio_1581862673_d6d1acec0d.access$5000(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
