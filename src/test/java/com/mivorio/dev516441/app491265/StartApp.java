/*
 * Boots the app under Robolectric, opens the activity the package manager gives as the launch
 * intent, prints its title and each entry of its stations list, then checks that HomeActivity is
 * the launcher.
 */
package com.mivorio.dev516441.app491265;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does and prints what its first screen lists:
 * {@code mvn -B -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest declares no launcher activity, and the next line would
        // then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume and attaches the window, so the list is filled
        // before it is read.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView stations = (ListView) screen.findViewById(R.id.stations);
        System.out.println(screen.getTitle() + " lists:");
        for (int i = 0; i < stations.getCount(); i++) {
            System.out.println("  " + stations.getItemAtPosition(i));
        }
        assertEquals(HomeActivity.class, launcher);
    }
}
