package com.selmeno.dmhubsdk;

import android.provider.Settings;

import com.selmeno.dmhubsdk.collector.DMHubCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: an app starts the SDK against the DMHub collector stand-in, sets an identity, tracks an
 * event with properties and a view, flushes, and prints what the collector received.
 * Run: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample extends SdkTestCase {

    @Test
    public void run() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DMHubSDK.init(app, config().build());
        DMHubSDK.setIdentity("mobile", "13800000000");
        DMHubSDK.track("add_to_cart", new JSONObject().put("sku", "A-100").put("price", 25));
        DMHubSDK.trackOpenView("Cart");
        DMHubSDK.trackExitView("Cart");
        idle();
        // Posts the stored events now instead of waiting for the flush interval.
        DMHubSDK.sCore.flush();
        advance(3000); // device info is sent again 3 s after the identity changed

        System.out.println("The DMHub collector stand-in at " + collector.endpoint() + " received for app id " + APP_ID + ":");
        for (JSONObject event : collector.received(DMHubCollector.EVENTS, APP_ID)) {
            // Only add_to_cart carries sku and price, and only the exit of a view carries
            // viewDuration, so those parts are printed only when present.
            System.out.println("  event " + event.optString("event") + ": targetName=" + event.optString("targetName")
                    + ", identity=" + event.optString("identityType") + "/" + event.optString("identityValue")
                    + (event.has("sku") ? ", sku=" + event.optString("sku") + ", price=" + event.optInt("price") : "")
                    + (event.has("viewDuration") ? ", viewDuration=" + event.optLong("viewDuration") : ""));
        }
        for (JSONObject info : collector.received(DMHubCollector.DEVICE_INFO, APP_ID)) {
            System.out.println("  device info: " + info);
        }
    }
}
