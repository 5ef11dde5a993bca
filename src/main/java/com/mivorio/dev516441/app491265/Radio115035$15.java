/*
 * Listener for one AudioItem's ShoutcastInfoTask: a resolved track goes, with that item, to
 * Radio115035.access$3100, and a message becomes statusMessage only for codes -3 and -1.
 */
package com.mivorio.dev516441.app491265;

final class Radio115035$15
	implements ShoutcastInfoTask.DownloadListener {

	final Radio115035 this$0;
	final AudioItem val$item;

	Radio115035$15(Radio115035 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedtrack)
	{
		Radio115035.access$3100(this$0, val$item, resolvedtrack);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		if (i == -3 || i == -1)
			this$0.statusMessage = s;
	}
}
