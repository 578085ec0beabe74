package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestCase {

    @Test
    public void firstStartQueuesFirstOpenAndOpen() {
        DMHubSDK.init(app, config().build());
        assertNotNull(DMHubSDK.sCore);
        idle();
        DMHubSDK.sCore.flush();
        idle();
        System.out.println(eventNames(APP_ID));
        System.out.println(event(APP_ID, "open_mobile_app"));
    }
}
