/*
 * Passes download results for one AudioItem back to the activity. A resolved track goes, together
 * with the item, to one of the activity's static helpers. An error with code -3 or -1 stores the
 * returned HTML in lastBadHtml.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoDownloadListener implements com.mivorio.dev516441.app491265.ShoutcastInfoTask.DownloadListener
{
  final Shoutcastradio_1581862673_d6d1acec0d outer;
  final com.mivorio.dev516441.app491265.AudioItem item;

  TrackInfoDownloadListener(final Shoutcastradio_1581862673_d6d1acec0d activity, final com.mivorio.dev516441.app491265.AudioItem audioItem)
  {
    outer = activity;
    item=audioItem;
  }

  @Override
  public final void onTrackResolved(final com.mivorio.dev516441.app491265.ResolvedTrack resolvedTrack)
  {
    Shoutcastradio_1581862673_d6d1acec0d.access$3100(outer, item, resolvedTrack);
  }

  @Override
  public final void onError(final java.lang.String htmlCode, final int httpResponse)
  {
    // Cases -3 and -1 share the assignment by fall-through; any other code is ignored, so
    // lastBadHtml keeps its earlier value.
    switch (httpResponse)
    {
      case -3:
      case -1:
        outer.lastBadHtml = htmlCode;
    }
  }
}
