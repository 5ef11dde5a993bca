package com.mivorio.dev516441.app491265;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shoutcast station 1581862193 as a person uses it ({@link StationHarness#useStation}).
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1581862193_bec14c72c6Test {
    private final StationHarness harness = new StationHarness();

    @Before
    public void startServices() throws Exception {
        harness.start();
    }

    @After
    public void stopHost() {
        harness.stop();
    }

    @Test
    public void shoutcast1581862193() {
        harness.useStation(Shoutcastradio_1581862193_bec14c72c6.class, Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class, "Shoutcast 1581862193", 4);
    }
}
