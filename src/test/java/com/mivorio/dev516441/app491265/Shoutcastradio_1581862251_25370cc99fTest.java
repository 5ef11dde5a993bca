package com.mivorio.dev516441.app491265;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Shoutcast station 1581862251 as a person uses it ({@link StationHarness#useStation}).
 */
@RunWith(RobolectricTestRunner.class)
public class Shoutcastradio_1581862251_25370cc99fTest {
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
    public void shoutcast1581862251() {
        harness.useStation(Shoutcastradio_1581862251_25370cc99f.class, Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class, "Shoutcast 1581862251", 4);
    }
}
