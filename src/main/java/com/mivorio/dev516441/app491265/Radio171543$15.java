/*
 * Passes the Shoutcast lookup result for one AudioItem back to radio and keeps the error text for
 * two error codes.
 */
package com.mivorio.dev516441.app491265;

final class Radio171543$15 implements ShoutcastInfoTask.DownloadListener
{

    final Radio171543 radio;
    final AudioItem item;

    Radio171543$15(Radio171543 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack)
    {
        radio.gotTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String s, int errCode)
    {
        // Only codes -1 and -3 store the text in lastHtml; other errors are ignored.
        if(errCode == -3 || errCode == -1)
            radio.lastHtml = s;
    }
}
