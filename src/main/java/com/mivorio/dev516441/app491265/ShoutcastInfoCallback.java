package com.mivorio.dev516441.app491265;

/**
 * Radio115030's listener of a live stream's Shoutcast status: the status goes to the track info
 * dialog, and a stream whose status page can't be read or holds no status is remembered, so that
 * the next request shows the dialog without querying it again.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoTask.DownloadListener {
    private final Radio115030 radio;
    private final AudioItem item;

    ShoutcastInfoCallback(Radio115030 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackResolved(ResolvedTrack track) {
        radio.showTrackInfo(item, track);
    }

    @Override
    public void onError(String html, int status) {
        // Only an unreadable page or one without a status line is remembered. An HTTP error status
        // is not, so the next request queries that stream again.
        if (status == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST || status == ShoutcastInfoTask.STATUS_UNREADABLE) {
            radio.lastBadHtml = html;
        }
    }
}
