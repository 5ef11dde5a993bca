package com.mivorio.dev516441.app491265;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import stubs.StreamHost;

/**
 * What a station screen runs against in the tests: the stream host stand-in on port 8000, the
 * player and cache services bound as Android would bind them, and the home screen to open it from.
 */
class StationHarness {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    StreamHost host;
    AudioService player;
    AudioCacheService cache;

    void start() throws IOException {
        host = new StreamHost(8000);
        host.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        application.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, context, AudioService.class),
                new ComponentName(context, AudioService.class), player.onBind(null));
        application.setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs what the screen started, as Android would: the playlist manager's work and the player's actions. */
    void runStartedServices(Class<? extends IntentService> manager) {
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(manager.getName())) {
                Robolectric.buildIntentService(manager, intent).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the station that the home screen lists under the title and lets its playlist arrive. */
    <A extends Activity> ActivityController<A> open(Class<A> station, Class<? extends IntentService> manager, String title) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView stations = (ListView) home.findViewById(R.id.stations);
        ListAdapter titles = stations.getAdapter();
        int position = 0;
        while (!title.equals(titles.getItem(position))) {
            position++;
        }
        shadowOf(stations).performItemClick(position);
        ActivityController<A> screen = Robolectric.buildActivity(station, shadowOf(home).getNextStartedActivity()).setup();
        runStartedServices(manager);
        return screen;
    }
}
