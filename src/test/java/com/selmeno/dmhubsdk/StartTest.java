/*
 * Checks when and how the SDK starts. It covers the events and device info of a first start, the
 * update event after the package version changes across a simulated restart, and starting from
 * manifest meta-data and from the app id and endpoint overload. It also checks that the SDK
 * refuses to start without an app id, outside the main process, or without the internet
 * permission. Restarts use forgetSdk(), which keeps preferences and the database, so the second
 * init sees the stored version, and the upload holds the first start's events followed by the new
 * ones. Expectations on collected events follow idle, flush, idle, so queued events have been
 * posted before they are read.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.selmeno.dmhubsdk.collector.DMHubCollector;
import com.selmeno.dmhubsdk.internal.DMHubCore;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SdkTestCase {

    /**
     * This is Robolectric's mutable PackageInfo for the app itself, and changes to it are what the
     * SDK reads later through the package manager.
     */
    private PackageInfo packageInfo() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void firstStartTracksFirstOpenAndOpenAndSendsDeviceInfo() {
        // Set before init so that the android id appears in both the open event and the device
        // info.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DMHubSDK.init(app, config().build());
        assertNotNull(DMHubSDK.sCore);
        idle();
        DMHubSDK.sCore.flush();
        idle();

        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app"), eventNames(APP_ID));
        JSONObject open = event(APP_ID, "open_mobile_app");
        // targetName and appVersion match the test app's label and version name.
        assertEquals("DMHub SDK", open.optString("targetName"));
        assertEquals("2.0.3", open.optString("appVersion"));
        assertEquals("a1b2c3", open.optString("androidId"));
        assertFalse(open.optString("utma").isEmpty());
        JSONObject device = collector.received(DMHubCollector.DEVICE_INFO, APP_ID).get(0);
        assertEquals("a1b2c3", device.optString("androidId"));
        // The device info's utm equals the session id held in the SDK's store.
        assertEquals(DMHubSDK.sCore.store.ids.sessionId, device.optString("utm"));
    }

    @Test
    public void laterStartAfterVersionChangeTracksUpdateWithOldVersion() {
        DMHubSDK.init(app, config().build());
        idle();
        forgetSdk();
        // The first start left 2.0.3/203 in preferences. Changing it to 2.1.0/210 before the
        // second init makes that init track mobile_app_updated, carrying the old pair, ahead of
        // its open event.
        packageInfo().versionName = "2.1.0";
        packageInfo().versionCode = 210;

        DMHubSDK.init(app, config().build());
        idle();
        DMHubSDK.sCore.flush();
        idle();

        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app", "mobile_app_updated", "open_mobile_app"), eventNames(APP_ID));
        JSONObject updated = event(APP_ID, "mobile_app_updated");
        assertEquals("2.0.3", updated.optString("oldVersion"));
        assertEquals(203, updated.optInt("oldVersionCode"));
        assertEquals("2.1.0", updated.optString("appVersion"));
    }

    @Test
    public void startsFromManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString("com.selmeno.dmhubsdk.config.DMHubSDKAppId", "meta-app");
        metaData.putString("com.selmeno.dmhubsdk.config.Endpoint", collector.endpoint());
        // The SDK keys carry the config prefix, while JPUSH_APPKEY does not and ends up as the
        // shared config's jpushAppKey. With a bulk upload limit of 1, the test expects the open
        // event at the collector without calling flush.
        metaData.putInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 1);
        metaData.putString("JPUSH_APPKEY", "jkey");
        packageInfo().applicationInfo.metaData = metaData;

        DMHubSDK.init(app, true);
        idle();

        assertEquals("jkey", DMHubCore.sharedConfig.jpushAppKey);
        assertTrue(eventNames("meta-app").contains("open_mobile_app"));
    }

    @Test
    public void privateInitUsesGivenAppIdAndEndpoint() {
        assertNull(DMHubSDK.sCore);
        // An ftp endpoint leaves sCore null. The same call with the collector's http endpoint then
        // starts the SDK.
        DMHubSDK.init(app, "private-app", "ftp://nowhere");
        assertNull(DMHubSDK.sCore);

        DMHubSDK.init(app, "private-app", collector.endpoint());
        idle();
        DMHubSDK.sCore.flush();
        idle();

        assertTrue(eventNames("private-app").contains("open_mobile_app"));
    }

    @Test
    public void noStartWithoutAppIdInternetPermissionOrMainProcess() {
        // No app id is set, so no core is created. forgetSdk between cases keeps each case free of
        // leftover state.
        DMHubSDK.init(app, new Configuration.Builder().setEndpoint(collector.endpoint()).build());
        assertNull(DMHubSDK.sCore);
        forgetSdk();

        // Pointing the pid at the JVM itself gives a process name that differs from the package,
        // so the SDK is not in its main process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        DMHubSDK.init(app, config().build());
        assertNull(DMHubSDK.sCore);
        forgetSdk();
        // The pid is restored so that in the last case only the missing permission can keep the
        // SDK from starting.
        ShadowProcess.setPid((int) mainProcess.pid());

        // The requested permissions leave out android.permission.INTERNET.
        packageInfo().requestedPermissions = new String[] {"android.permission.ACCESS_NETWORK_STATE"};
        DMHubSDK.init(app, config().build());
        assertNull(DMHubSDK.sCore);
    }
}
