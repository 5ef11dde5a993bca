/*
 * Listener that passes a resolved track, together with the audio item captured at construction, to
 * Radio115030.showTrackInfo.
 */
package com.mivorio.dev516441.app491265;

final class Radio115030$15 implements ShoutcastInfoTask.DownloadListener {
    final AudioItem audioItem;
    final Radio115030 this$0;

    Radio115030$15(Radio115030 radio, final AudioItem item) 
    {
        super();
        this$0 = radio;
        audioItem = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack)
    {
        Radio115030.showTrackInfo(this$0, audioItem, resolvedTrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the error text in lastBadHtml; any other code is
        // ignored.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
