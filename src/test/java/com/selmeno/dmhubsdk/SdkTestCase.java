/*
 * Base for the SDK's Robolectric tests, acting as the host app. Before each test it starts a real
 * child process named after the app's package and makes Robolectric report that pid, so the SDK
 * finds itself in the main process. It also opens a collector on a free local port. After each
 * test it clears the SDK's static singletons and caches, restores the default uncaught-exception
 * handler saved before the test, and stops the process and the collector. Subclasses build
 * configurations with config(), drive the main and worker loopers through idle() and advance(),
 * and read the posted events through eventNames() and event().
 */
package com.selmeno.dmhubsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selmeno.dmhubsdk.collector.DMHubCollector;
import com.selmeno.dmhubsdk.internal.DMHubCore;
import com.selmeno.dmhubsdk.internal.DeviceInfoCollector;
import com.selmeno.dmhubsdk.internal.PreferenceStore;
import com.selmeno.dmhubsdk.internal.SdkConfig;
import com.selmeno.dmhubsdk.internal.SdkUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Plays the host app: the SDK runs in a process named after the package, posting to the collector stand-in. */
public abstract class SdkTestCase {
    protected static final String APP_ID = "app1";
    protected Application app;
    protected DMHubCollector collector;
    protected Process mainProcess;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // SdkUtils.getProcessName() reads /proc/<pid>/cmdline: point it at a process named like the package
        mainProcess = new ProcessBuilder("bash", "-c", "exec -a " + app.getPackageName() + " cat").start();
        // exec -a makes the package name the argv[0] of cat, so /proc/<pid>/cmdline starts with
        // it. cat then blocks on its open stdin, which keeps the process alive until stopHost
        // destroys it.
        ShadowProcess.setPid((int) mainProcess.pid());
        // Polls at most 400 times at 5 ms, about 2 seconds. If the name never matches, the loop
        // simply ends and setup goes on.
        for (int i = 0; i < 400 && !app.getPackageName().equals(SdkUtils.getProcessName()); i++) {
            Thread.sleep(5); // until bash has exec'd
        }
        // Port 0 lets the OS choose a free port, and endpoint() reports the port actually bound.
        collector = new DMHubCollector(0);
    }

    @After
    public void stopHost() {
        forgetSdk();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        mainProcess.destroy();
        collector.stop();
    }

    /** Drops the SDK's singletons as a process end does; preferences and database stay. */
    protected void forgetSdk() {
        if (DMHubSDK.sCore != null) {
            // The worker's looper is reachable only through sCore, so it has to be quit before
            // sCore is nulled; otherwise its thread outlives the test.
            DMHubSDK.sCore.messages.worker.handler.getLooper().quit();
        }
        DMHubSDK.sCore = null;
        DMHubCore.instance = null;
        DMHubCore.sharedConfig = null;
        SdkConfig.instance = null;
        PreferenceStore.instance = null;
        // The first-launch flag and the view and notification time maps are static too, so without
        // this reset a later test in the same JVM would inherit them.
        PreferenceStore.firstLaunch = null;
        AnalyticsMessages.instance = null;
        AnalyticsMessages.viewStartTimes.clear();
        AnalyticsMessages.notificationTimes.clear();
        DMHubDbAdapter.instance = null;
        DeviceInfoCollector.instance = null;
        DMHubActivityLifecycleCallbacks.sessionStartTime = null;
        DMHubActivityLifecycleCallbacks.lastActiveTime = null;
        ExceptionHandler.instance = null;
    }

    protected Configuration.Builder config() {
        // Each configuration posts to this test's collector under app id app1, and callers add
        // further settings before build().
        return new Configuration.Builder().setAppId(APP_ID).setEndpoint(collector.endpoint());
    }

    /** Runs what the main thread and the SDK's worker have due now. */
    protected void idle() {
        // Runs the main looper first and then the worker. The worker step is skipped when the SDK
        // did not start.
        shadowOf(Looper.getMainLooper()).idle();
        if (DMHubSDK.sCore != null) {
            shadowOf(DMHubSDK.sCore.messages.worker.handler.getLooper()).idle();
        }
    }

    /** Moves the clock on, then runs what has become due. */
    protected void advance(long millis) {
        // Only the main looper's idleFor moves the simulated clock; the idle() that follows then
        // also runs worker tasks that have become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    protected List<String> eventNames(String appId) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : collector.received(DMHubCollector.EVENTS, appId)) {
            names.add(event.optString("event"));
        }
        return names;
    }

    /**
     * Returns the first event with that name in arrival order, or null; callers that chain
     * optString then fail with a NullPointerException.
     */
    protected JSONObject event(String appId, String name) {
        for (JSONObject event : collector.received(DMHubCollector.EVENTS, appId)) {
            if (name.equals(event.optString("event"))) {
                return event;
            }
        }
        return null;
    }
}
