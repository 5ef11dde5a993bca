package com.mivorio.dev516441.app491265;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: their content, the toolbar's title and colours, up navigation to
 * the parent screen, and the delayed ad hook.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Two seconds from onCreate to onDelayedAdLoad.
     */
    private static final long AD_DELAY_MILLIS = 2000;

    /**
     * Made while the screen is constructed on the main thread, so the delayed call runs on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether a screen's parent, as getParentClassNamesArray names it, can be opened. */
    public static class ParentChecker {
        /**
         * Null until the first check; after that the answer is kept, so a later change is not
         * seen.
         */
        private Boolean reachable;

        /** The style names the screens' navigation style; any parent named is looked up once. */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParent() != null;
            }
            return reachable;
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that up navigation may return to, the first found wins. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes back where it came from instead of opening its parent. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because the action bar is looked up right after it.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Removed in onDestroy, so a screen closed within two seconds never gets onDelayedAdLoad.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // -1 stands for no colour found; a theme colour of exactly 0xFFFFFFFF (opaque white) is
        // also -1 as an int, so it reads as none too.
        int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        // setStatusBarColor exists only from Lollipop (API 21).
        if (toolbarColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // Called even when no colour was found; this base class never gives a text colour.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** The toolbar's colours are known; -1 means not given. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once, a while after the screen is created, when its ads may load. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Ends a screen's onCreateOptionsMenu: its menu shows when it has handled it, or by default. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        // super runs only when the screen has not handled the menu.
        return handled || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen opens no parent; both kinds of screen finish below.
            Class<?> parent = isDetailActivity() ? null : findParent();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP goes back to a parent already in the task instead of
                // stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent is found, so up always leaves the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent named that is a screen of this app, or null. */
    private Class<?> findParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Throws NameNotFoundException for a class that is not declared as an activity of
                // this app, which skips it.
                getPackageManager().getActivityInfo(new ComponentName(this, parent), 0);
                // Declared in the app and an Activity subclass: the first such name wins.
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // not a screen of this app; try the next
            }
        }
        return null;
    }
}
