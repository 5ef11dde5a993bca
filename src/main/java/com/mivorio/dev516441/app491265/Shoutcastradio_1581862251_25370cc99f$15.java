/*
 * Receives the result of resolving one AudioItem: a resolved track goes with the captured item to
 * the activity's showTrackInfo, and an error stores the given HTML on the activity only for codes
 * -3 and -1, ignoring every other code.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862251_25370cc99f$15 implements TrackResolver.DownloadListener {
    final Shoutcastradio_1581862251_25370cc99f activity;
    final AudioItem val$a;

    Shoutcastradio_1581862251_25370cc99f$15(final Shoutcastradio_1581862251_25370cc99f activity, final AudioItem item) {
        this.activity = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackResolved(final ResolvedTrack track) {
        this.activity.showTrackInfo(this.val$a, track);
    }

    @Override
    public final void onError(final String lastHtml, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastHtml = lastHtml;
        }
    }
}
