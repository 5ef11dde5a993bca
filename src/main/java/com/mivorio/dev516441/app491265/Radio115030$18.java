/*
 * Runnable that removes dialog 3 and shows a toast reporting that track info could not be got.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Radio115030$18 implements Runnable {
    final Radio115030 this$0;

    Radio115030$18(Radio115030 radio) 
    {
        super();
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
