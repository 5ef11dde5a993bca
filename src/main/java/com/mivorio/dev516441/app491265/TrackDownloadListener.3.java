/*
 * Passes a resolved track, paired with the audio item it was requested for, to the owner. Errors
 * only record their message.
 */
package com.mivorio.dev516441.app491265;

/**
 * Receives the result of resolving an audio item's track
 */
final class TrackDownloadListener implements TrackResolver.Listener {
    final Shoutcastradio_1581862129_65878d1bbe owner;
    final AudioItem item;

    TrackDownloadListener(Shoutcastradio_1581862129_65878d1bbe owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack resolvedTrack) {
        this.owner.handleResolvedTrack(item, resolvedTrack);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastErrorMessage. Any other code is ignored
        // and leaves the earlier message in place.
        if ((code == -3) || (code == -1)) {
            this.owner.lastErrorMessage = message;
        }
    }
}
