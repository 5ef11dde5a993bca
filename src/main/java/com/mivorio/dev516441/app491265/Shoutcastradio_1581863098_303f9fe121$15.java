/*
 * Handles the result of a track-info download for one item on behalf of the activity it was
 * created with. A failure with status -3 or -1 keeps the returned HTML in the activity's
 * lastBadHtml, other failures are ignored, and a resolved track goes with the item to
 * showTrackInfo.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863098_303f9fe121$15 implements ShoutcastInfoTask.DownloadListener {
    final /* synthetic */ Shoutcastradio_1581863098_303f9fe121 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581863098_303f9fe121$15(final Shoutcastradio_1581863098_303f9fe121 activity, final AudioItem val$item) {
        this.this$0 = activity;
        this.val$item = val$item;
    }

    @Override
    public final void onDownloadFailed(final String lastBadHtml, final int status) {
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        Shoutcastradio_1581863098_303f9fe121.showTrackInfo(this.this$0, this.val$item, resolvedTrack);
    }
}
