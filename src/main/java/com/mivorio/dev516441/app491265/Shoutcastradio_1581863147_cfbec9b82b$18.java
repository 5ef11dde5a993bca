/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581863147_cfbec9b82b$18 implements Runnable
{
	final /* synthetic */ Shoutcastradio_1581863147_cfbec9b82b outer;

	Shoutcastradio_1581863147_cfbec9b82b$18(Shoutcastradio_1581863147_cfbec9b82b p1) {
		this.outer = p1;
		return;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
