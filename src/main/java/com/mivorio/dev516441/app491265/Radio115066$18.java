/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Radio115066$18 implements Runnable
{
	final Radio115066 radio;

	Radio115066$18(Radio115066 radio)
	{
		this.radio = radio;
	}

	@Override
	public void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
