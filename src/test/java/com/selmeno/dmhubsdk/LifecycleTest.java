/*
 * Checks how Activity lifecycle and crashes turn into SDK events. Pausing the only Activity moves
 * the app to the background and posts mobile_app_resign_active with activeDuration. Resuming after
 * more than the maximum background time on the wall clock posts a new open_mobile_app and changes
 * the visit id. An uncaught exception is tracked as mobile_app_crashed, with its reason cut to 255
 * characters, and is then passed to the handler installed earlier.
 */
package com.selmeno.dmhubsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends SdkTestCase {

    @Test
    public void pauseGoesToBackgroundAndLongBackgroundStartsNewSession() throws Exception {
        // A minimum active duration of 0 lets the short foreground spell still produce a resign
        // event. 200 ms is the background time after which a new session starts.
        DMHubSDK.init(app, config().setMinimumActiveDuration(0).setMaximumBackgroundDuration(200).build());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertTrue(DMHubSDK.isAppInForeground());
        // The visit id is saved so the new session can be detected after resume.
        String visitId = DMHubSDK.sCore.store.ids.visitId;

        activity.pause();
        // Advancing the clock lets the resign event be stored and posted.
        advance(500);
        assertFalse(DMHubSDK.isAppInForeground());
        assertEquals(Arrays.asList("first_open_mobile_app", "open_mobile_app", "mobile_app_resign_active"), eventNames(APP_ID));
        JSONObject resign = event(APP_ID, "mobile_app_resign_active");
        assertTrue(resign.has("activeDuration"));
        assertEquals("DMHub SDK", resign.optString("targetName"));

        Thread.sleep(250); // past maximumBackgroundDuration on the wall clock the SDK reads
        // After more than 200 ms in the background, resume starts a new session. The fourth event
        // is open_mobile_app and the visit id changes.
        activity.resume();
        DMHubSDK.sCore.flush();
        idle();
        assertTrue(DMHubSDK.isAppInForeground());
        assertEquals("open_mobile_app", eventNames(APP_ID).get(3));
        assertNotEquals(visitId, DMHubSDK.sCore.store.ids.visitId);
    }

    @Test
    public void uncaughtExceptionTracksCrashFlushesAndHandsOn() {
        final Throwable[] handedOn = new Throwable[1];
        // The earlier handler is installed before init, so the SDK's handler can pass the
        // throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        DMHubSDK.init(app, config().build());
        idle();
        // The message is 300 characters long, so the crash reason is longer than 255 and must be
        // cut to the first 255 characters of toString().
        RuntimeException crash = new RuntimeException(new String(new char[300]).replace('\0', 'x'));

        // The default handler is called directly instead of letting the thread actually die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        idle();

        assertSame(crash, handedOn[0]);
        assertEquals(crash.toString().substring(0, 255), event(APP_ID, "mobile_app_crashed").optString("crashedReason"));
    }
}
