/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast; 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Radio115035$18
	implements Runnable {

	final Radio115035 this$0;

	Radio115035$18(Radio115035 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
