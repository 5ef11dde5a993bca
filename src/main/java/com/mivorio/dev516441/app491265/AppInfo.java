package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * The app's theme and name, as the stations show them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme of the app, which its screens share. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the given theme shows it. */
    public static String getAppName(Context context, int themeId) {
        // Wrapping the context in themeId makes app_name resolve through that theme rather than
        // the context's own.
        return new ContextThemeWrapper(context, themeId).getString(R.string.app_name);
    }
}
