/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; it holds only
 * the activity it acts on.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862066_5691b29c56$18 implements Runnable {

	final Shoutcastradio_1581862066_5691b29c56 activity;
	
	Shoutcastradio_1581862066_5691b29c56$18(Shoutcastradio_1581862066_5691b29c56 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();;
		return;
	}

}
