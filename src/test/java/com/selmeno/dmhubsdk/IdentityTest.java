/*
 * Checks how an identity set on the SDK travels with events and device info, and how it ends. A
 * new identity triggers another device-info send 3 s later. Events tracked while the identity is
 * set carry it, and events tracked after clearIdentity, reset() or reset with another app id do
 * not. The type and value length limits are checked at their edges.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.selmeno.dmhubsdk.collector.DMHubCollector;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest extends SdkTestCase {

    private String repeat(int n) {
        // Builds a string of n 'x' characters for the length-limit checks.
        return new String(new char[n]).replace('\0', 'x');
    }

    @Test
    public void identityIsCarriedOnEventsAndDeviceInfoUntilCleared() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DMHubSDK.init(app, config().build());
        idle();
        // The explicit send gives the first device-info record, so the later count of 2 shows
        // exactly one resend.
        DMHubSDK.sCore.sendDeviceInfo();
        idle();
        assertEquals(1, collector.received(DMHubCollector.DEVICE_INFO, APP_ID).size());

        DMHubSDK.setIdentity("mobile", "13800000000");
        DMHubSDK.track("login");
        idle();
        assertEquals("13800000000", DMHubSDK.currentIdentity().getValue());
        // Advancing 3 s fires the resend that follows the identity change, and that record carries
        // identityType "mobile".
        advance(3000);
        List<JSONObject> deviceInfos = collector.received(DMHubCollector.DEVICE_INFO, APP_ID);
        assertEquals(2, deviceInfos.size());
        assertEquals("mobile", deviceInfos.get(1).optString("identityType"));

        // clearIdentity returns the identity it removed, which is checked below.
        DMHubSDK.DMHubIdentity cleared = DMHubSDK.clearIdentity();
        DMHubSDK.track("logout");
        DMHubSDK.sCore.flush();
        idle();
        assertEquals("mobile", cleared.getType());
        assertEquals("13800000000", cleared.getValue());
        assertNull(DMHubSDK.currentIdentity());
        JSONObject login = event(APP_ID, "login");
        assertEquals("13800000000", login.optString("identityValue"));
        assertEquals(1, login.optInt("c_transform"));
        assertFalse(event(APP_ID, "logout").has("identityType"));
    }

    @Test
    public void identityLongerThanItsLimitsIsIgnored() {
        DMHubSDK.init(app, config().build());
        // A type of 65 characters or a value of 129 is ignored with no identity set. Lengths of
        // exactly 64 and 128 are accepted.
        DMHubSDK.setIdentity(repeat(65), "v");
        DMHubSDK.setIdentity("t", repeat(129));
        idle();
        assertNull(DMHubSDK.currentIdentity());

        DMHubSDK.setIdentity(repeat(64), repeat(128));
        idle();
        assertEquals(repeat(128), DMHubSDK.currentIdentity().getValue());
    }

    @Test
    public void resetClearsIdentityAndResetWithAppIdSwitchesApp() {
        DMHubSDK.init(app, config().build());
        DMHubSDK.setIdentity("mobile", "1");
        DMHubSDK.reset();
        idle();
        assertNull(DMHubSDK.currentIdentity());

        DMHubSDK.setIdentity("mobile", "2");
        // Switching to app2 also drops the identity set just before. The next event is recorded
        // under app2 with appName "app2", and none is recorded under APP_ID.
        DMHubSDK.reset("app2", collector.endpoint());
        DMHubSDK.track("after_reset");
        DMHubSDK.sCore.flush();
        idle();

        assertNull(DMHubSDK.currentIdentity());
        JSONObject event = event("app2", "after_reset");
        assertEquals("app2", event.optString("appName"));
        assertFalse(event.has("identityType"));
        assertEquals(null, event(APP_ID, "after_reset"));
    }
}
