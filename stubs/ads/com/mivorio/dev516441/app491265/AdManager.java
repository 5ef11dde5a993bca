package com.mivorio.dev516441.app491265;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the stations' ad slots: there is no ad service here, so it
 * shows no ad and keeps each slot hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Fills a screen's ad slot; with no ad to show, the slot is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Asks for fresh ads after a screen comes back; there are none to fetch. */
    public static void refresh() {
    }
}
