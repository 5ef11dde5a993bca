package com.mivorio.dev516441.app491265;

// Listener for downloaded track meta-data
final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Radio258856 radio;
    final AudioItem item;

    TrackDownloadListener(Radio258856 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Meta-data was downloaded for the track
    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Radio258856.showTrackInfoFor(this.radio, this.item, track);
    }

    // No meta-data was downloaded; the HTML is kept for reason codes -3 and -1
    @Override
    public final void onDownloadFailed(String html, int reasonCode) {
        // Only failures with reason codes -3 and -1 keep their HTML on the radio.
        if (reasonCode == -3 || reasonCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
