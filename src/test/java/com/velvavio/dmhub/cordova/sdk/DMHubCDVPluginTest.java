/*
 * Drives the Cordova plugin the way the JavaScript bridge does. Each action gets its arguments as
 * a raw JSON array string, and the answer sent to the callback is captured and checked by status
 * and errcode. The tests cover the NO_INIT answer before initSdk, a full initSdk with a JSON
 * config, setting and clearing an identity, tracked and view events reaching the collector,
 * messages for arguments of the wrong type, and the static helpers for package name and app label.
 * Host setup and teardown come from SdkTestCase, and a fresh Robolectric activity backs each
 * plugin's Cordova interface.
 */
package com.velvavio.dmhub.cordova.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selmeno.dmhubsdk.DMHubSDK;
import com.selmeno.dmhubsdk.SdkTestCase;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DMHubCDVPluginTest extends SdkTestCase {
    private Activity activity;
    /**
     * Written by the callback in exec() and reset there, so an action that never answers leaves it
     * null.
     */
    private PluginResult result;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private DMHubCDVPlugin loadPlugin() {
        DMHubCDVPlugin plugin = new DMHubCDVPlugin();
        // The plugin gets only its service name, a Cordova interface around the test activity and
        // empty preferences; the web view is null.
        plugin.privateInitialize("DMHubCDVPlugin", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    /** Calls the plugin as the JS bridge does and returns the answer sent to its callback. */
    private PluginResult exec(DMHubCDVPlugin plugin, String action, String rawArgs) throws Exception {
        result = null;
        // Overriding sendPluginResult keeps the answer here instead of passing it to the null web
        // view.
        CallbackContext callback = new CallbackContext("DMHubCDVPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        };
        // execute has to report the action as known, but the answer may still be null if the
        // plugin never called back.
        assertTrue(plugin.execute(action, rawArgs, callback));
        return result;
    }

    private void assertAnswer(PluginResult.Status status, String errcode, PluginResult answer) throws Exception {
        // getStatus() returns an int, so it is compared with the ordinal. The message is parsed as
        // a JSON object, so an answer whose message is not JSON fails here.
        assertEquals(status.ordinal(), answer.getStatus());
        assertEquals(errcode, new JSONObject(answer.getMessage()).getString("errcode"));
    }

    @Test
    public void actionsAnswerNoInitBeforeInitSdkAndWorkAfterIt() throws Exception {
        DMHubCDVPlugin plugin = loadPlugin();
        assertAnswer(PluginResult.Status.ERROR, "NO_INIT", exec(plugin, "track", "[\"buy\"]"));
        // An unknown action makes execute return false; a plain callback is enough because no
        // answer is expected.
        assertFalse(plugin.execute("unknown", "[]", new CallbackContext("x", null)));

        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "initSdk", "[{\"appId\":\"" + APP_ID + "\",\"endpoint\":\""
                + collector.endpoint() + "\",\"flushInterval\":1000,\"uploadOnlyWifi\":false,\"jpushAppKey\":\"jkey\"}]"));
        assertNotNull(DMHubSDK.sCore);
        // Once the SDK is up, a second initSdk answers SUCCESS even without a config.
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "initSdk", "[]"));

        // setIdentity needs both a type and a value, and with one argument it answers PARAM_ERROR.
        assertAnswer(PluginResult.Status.ERROR, "PARAM_ERROR", exec(plugin, "setIdentity", "[\"mobile\"]"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "setIdentity", "[\"mobile\",\"138\"]"));
        // Runs the queued work before currentIdentity is asked.
        idle();
        JSONObject identity = new JSONObject(exec(plugin, "currentIdentity", "[]").getMessage());
        assertEquals("mobile", identity.getString("type"));
        assertEquals("138", identity.getString("value"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "track", "[\"buy\"]"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "trackMap", "[\"pick\",{\"color\":\"red\"}]"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "trackOpenView", "[\"Home\"]"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "trackExitView", "[\"Home\"]"));
        assertAnswer(PluginResult.Status.OK, "SUCCESS", exec(plugin, "clearIdentity", "[]"));
        idle();
        // After clearIdentity, currentIdentity still answers OK, but with errcode
        // RECORD_NOT_EXIST.
        assertAnswer(PluginResult.Status.OK, "RECORD_NOT_EXIST", exec(plugin, "currentIdentity", "[]"));
        // Moves the clock by the 1000 ms flushInterval given to initSdk; the test expects the
        // events at the collector without calling flush.
        advance(1000);

        // buy was tracked while the identity was set, so it carries identityValue 138 even though
        // the identity was cleared before the upload.
        assertEquals("138", event(APP_ID, "buy").optString("identityValue"));
        // The properties given to trackMap show up as top-level fields of the event.
        assertEquals("red", event(APP_ID, "pick").optString("color"));
        assertTrue(eventNames(APP_ID).containsAll(Arrays.asList("open_mobile_view", "exit_mobile_view")));
    }

    @Test
    public void wrongTypedArgumentsAnswerFailedToReadParameter() throws Exception {
        DMHubCDVPlugin plugin = loadPlugin();
        // A string given for flushInterval makes initSdk answer with a message naming the
        // parameter, and no core is created.
        PluginResult answer = exec(plugin, "initSdk", "[{\"appId\":\"" + APP_ID + "\",\"flushInterval\":\"soon\"}]");
        assertTrue(answer.getStrMessage().startsWith("Failed to read parameter flushInterval,"));
        assertNull(DMHubSDK.sCore);

        plugin = loadPlugin();
        exec(plugin, "initSdk", "[{\"appId\":\"" + APP_ID + "\",\"endpoint\":\"" + collector.endpoint() + "\"}]");
        // trackMap with properties given as a string instead of an object answers with the same
        // kind of message.
        answer = exec(plugin, "trackMap", "[\"pick\",\"red\"]");
        assertTrue(answer.getStrMessage().startsWith("Failed to read parameter properties,"));
    }

    @Test
    public void helpersReadPackageNameAndAppLabel() {
        // Both helpers read from the test app: its package name and its label.
        assertEquals("com.selmeno.dmhubsdk", DMHubCDVPlugin.getPackageName(activity));
        assertEquals("DMHub SDK", DMHubCDVPlugin.getAppName(activity));
    }
}
