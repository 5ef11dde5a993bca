/*
 * Listener given to ShoutcastInfoTask for one AudioItem. On success it passes the item and the
 * resolved track to showStreamLinksDialog on the outer object; on error it can only record the
 * returned HTML.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862460_a3700520d0$15 implements ShoutcastInfoTask.DownloadListener {
    final /* synthetic */ Shoutcastradio_1581862460_a3700520d0 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581862460_a3700520d0$15(Shoutcastradio_1581862460_a3700520d0 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloaded(ResolvedTrack track) {
        this.this$0.showStreamLinksDialog(this.val$item, track);
    }

    @Override
    public final void onError(String error_html, int error_code) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; other codes are dropped with no
        // visible effect.
        if (error_code == -3 || error_code == -1) {
            this.this$0.lastBadHtml = error_html;
        }
    }
}
