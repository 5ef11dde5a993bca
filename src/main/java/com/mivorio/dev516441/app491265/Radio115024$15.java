/*
 * Listens to one Shoutcast download for one AudioItem. It hands a resolved track to
 * Radio115024.access$3100, and on status -3 or -1 keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev516441.app491265;

final class Radio115024$15 implements Shoutcast.DownloadListener {

    final Radio115024 radio;
    final AudioItem item;

    Radio115024$15(Radio115024 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        Radio115024.access$3100(radio, item, track);
    }

    @Override
    public final void onStatus(String html, int status) {
        if(status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
