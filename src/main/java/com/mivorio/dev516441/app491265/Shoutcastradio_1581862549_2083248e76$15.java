/*
 * Receives the result of a TrackResolver lookup for one AudioItem and passes a resolved track to
 * the outer screen's showTrackInfo.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862549_2083248e76$15 implements TrackResolver.Callback
{
    final Shoutcastradio_1581862549_2083248e76 outer;
    final AudioItem item;

    Shoutcastradio_1581862549_2083248e76$15(final Shoutcastradio_1581862549_2083248e76 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        outer.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; no other error updates the
        // screen.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
