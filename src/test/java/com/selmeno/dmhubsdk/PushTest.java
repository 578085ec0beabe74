/*
 * Checks the SDK's JPush and GeTui paths against the collector. A JPush registration broadcast and
 * a GeTui client id each lead to a push-info post that names the provider and the push id. An
 * opened or clicked notification leads to a click event whose target fields come from the JSON
 * payload's key and value. Each test starts the SDK with a provider app key, runs both loopers,
 * feeds in the provider callbacks, then runs the worker again before flush so the notification's
 * event is in the upload.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selmeno.dmhubsdk.collector.DMHubCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends SdkTestCase {

    @Test
    public void jpushRegistrationPostsPushInfoAndOpenedNotificationIsTracked() {
        DMHubSDK.init(app, config().setJpushAppKey("jkey").build());
        idle();
        // The registration intent carries the same app key that init was given, and the push-info
        // post echoes it as appKey.
        DMHubSDK.onJPushReceiveBroadcast(new Intent("cn.jpush.android.intent.REGISTRATION")
                .putExtra("cn.jpush.android.APPKEY", "jkey")
                .putExtra("cn.jpush.android.REGISTRATION_ID", "reg-1"));
        DMHubSDK.onJPushReceiveBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"c_42_1_batch_7\":\"Sale\"}"));
        idle(); // the worker queues the notification's event behind what is queued now
        DMHubSDK.sCore.flush();
        idle();

        // get(0) throws IndexOutOfBoundsException when no push info reached the collector, so a
        // missing post fails the test here rather than in an assertion.
        JSONObject pushInfo = collector.received(DMHubCollector.PUSH_INFO, APP_ID).get(0);
        assertEquals("jpush", pushInfo.optString("provider"));
        assertEquals("reg-1", pushInfo.optString("pushId"));
        assertEquals("jkey", pushInfo.optString("appKey"));
        // From the extra {"c_42_1_batch_7":"Sale"} the click takes targetId 42 and batchId batch_7
        // from the key, and targetName Sale from the value; channelAccount is the JPush app key.
        JSONObject click = event(APP_ID, "click_mobile_app_notification");
        assertEquals("Sale", click.optString("targetName"));
        assertEquals("42", click.optString("targetId"));
        assertEquals("batch_7", click.optString("batchId"));
        assertEquals("jkey", click.optString("channelAccount"));
    }

    @Test
    public void geTuiClientIdIsPostedAndClickedMessageTracksReceivedToo() {
        DMHubSDK.init(app, config().setGetuiAppKey("gkey").build());
        idle();
        DMHubSDK.onGeTuiReceiveClientId("cid-1");
        DMHubSDK.onGeTuiNotificationMessageArrived("Title", "Body");
        // The payload goes in as the string's bytes, and only its value Promo is checked, as the
        // click's targetName.
        DMHubSDK.onGeTuiReceiveMessageData("Title", "Body", "{\"c_7_0_b1\":\"Promo\"}".getBytes());
        idle(); // the worker queues the notification's event behind what is queued now
        DMHubSDK.sCore.flush();
        idle();

        JSONObject pushInfo = collector.received(DMHubCollector.PUSH_INFO, APP_ID).get(0);
        assertEquals("getui", pushInfo.optString("provider"));
        assertEquals("cid-1", pushInfo.optString("pushId"));
        assertEquals("Promo", event(APP_ID, "click_mobile_app_notification").optString("targetName"));
        assertTrue(eventNames(APP_ID).contains("mobile_app_notification_received"));
    }
}
