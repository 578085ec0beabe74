/*
 * Holds the single SDK core for the app's main process. getInstance and initPrivate build it under
 * instanceLock after checking the context, the process name, the internet permission and the app
 * id, and they load the shared SdkConfig once. The constructor then queues the startup messages,
 * registers activity callbacks and installs the crash handler. Each tracking method stamps the
 * current time and sharedConfig.appId onto a description and hands it to AnalyticsMessages, so
 * sharedConfig must be set before any instance is built. withInstance lets other code act on the
 * core only while it exists.
 */
package com.selmeno.dmhubsdk.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.selmeno.dmhubsdk.AnalyticsMessages;
import com.selmeno.dmhubsdk.Configuration;
import com.selmeno.dmhubsdk.DMHubActivityLifecycleCallbacks;
import com.selmeno.dmhubsdk.DMHubDbAdapter;
import com.selmeno.dmhubsdk.DMHubSDK;
import com.selmeno.dmhubsdk.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class DMHubCore {

    /**
     * Set once by a factory method before the first core is constructed; every queued message
     * reads its appId from here at call time.
     */
    public static SdkConfig sharedConfig;
    /**
     * Guards creation of instance and every withInstance callback; since Java locks are reentrant,
     * a callback may call back into these methods on the same thread.
     */
    public final static Object instanceLock = new Object();
    //设备的shared preference
    public final PreferenceStore store;
    @SuppressLint("StaticFieldLeak")
    public static DMHubCore instance;
    public final AnalyticsMessages messages;

    public DMHubActivityLifecycleCallbacks lifecycleCallbacks;


    public final Context appContext;

    /**
     * Only called from the factory methods while instanceLock is held and after sharedConfig is
     * assigned, because PreferenceStore and every queue call below read it.
     */
    public DMHubCore(Context context) {
        appContext = context;
        store = PreferenceStore.getInstance(appContext, sharedConfig);
        //通过appContext获取到DMHubDbAdapter实例
        DMHubDbAdapter dbAdapter = DMHubDbAdapter.getInstance(appContext);
        // read before the worker's first message creates the database
        boolean dbExists = dbAdapter.getDatabaseFile().exists();
        messages = AnalyticsMessages.getInstance(this);
        setUtm();
        // The first-open event is queued before the store is marked, so it comes before the
        // update, push and device messages queued below.
        if (store.isFirstLaunch(dbExists)) {
            trackFirstOpen();
            store.markFirstLaunchDone();
        }
        // Queued on every construction; no version comparison happens in this class.
        trackAppUpdated();
        // "both" queues one push-info message per provider, each with a null registration id and a
        // delay argument of 3000.
        sendPushInfo("both", null);
        sendDeviceInfo();
        registerLifecycle();
        // Installed last, so the crash handler exists only once a core has been built.
        ExceptionHandler.install();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public final void registerLifecycle() {
        // Activity lifecycle callbacks need API 14; on older devices lifecycleCallbacks stays
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Both factories pass getApplicationContext(), normally an Application; any other
            // Context only logs and skips registration.
            if (appContext instanceof Application) {
                Application app = (Application) appContext;
                lifecycleCallbacks = new DMHubActivityLifecycleCallbacks(this);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            } else {
                SdkLogger.logInfo("DMHubSDK.Core", "Context is not an Application, Can't register ActivityLifecycleCallbacks");
            }
        }
    }

    public final void trackAppUpdated() {
        String appLabel = DeviceInfoCollector.getAppLabel(this.appContext);
        trackWithTarget("mobile_app_updated", appLabel);
    }

    public final void trackFirstOpen() {
        String appLabel = DeviceInfoCollector.getAppLabel(this.appContext);
        trackWithTarget("first_open_mobile_app", appLabel);
    }

    /**
     * A JSONException is swallowed, so the event is then not queued at all.
     */
    public final void trackWithTarget(String name, String targetName) {
        JSONObject innerProp = new JSONObject();
        try {
            innerProp.put("targetName", targetName);
            this.track(name, innerProp, true);
        } catch (JSONException e) {
            // ignore
        }
    }

    public void trackOpen() {
        String appLabel = DeviceInfoCollector.getAppLabel(this.appContext);
        trackWithTarget("open_mobile_app", appLabel);
    }

    /**
     * Keeps at most the first 255 characters: a 300-character reason keeps characters 0 to 254.
     * The app label is sent alongside as targetName.
     */
    public void trackCrashedReason(String crashedReason) {
        try {
            final int LIMIT = 255;
            JSONObject p = new JSONObject();
            String reason = crashedReason;
            if (reason.length() > LIMIT) {
                reason = reason.substring(0, LIMIT);
            }
            p.put("crashedReason", reason);
            String appLabel = DeviceInfoCollector.getAppLabel(this.appContext);
            p.put("targetName", appLabel);
            this.track("mobile_app_crashed", p, true);
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * The callback runs while instanceLock is held; with no instance it is silently skipped.
     */
    public static void withInstance(CoreCallback action) {
        synchronized (instanceLock) {
            if (null != instance) {
                action.run(instance);
            }
        }
    }

    /**
     * Returns null for a null context, for a process whose name differs from the package name, for
     * a missing internet permission, or for a missing app id. Otherwise it returns the one shared
     * core, creating it on the first successful call.
     */
    public static DMHubCore getInstance(Context appContext, Configuration config) {
        DMHubCore ret = null;
        Context context;
        //判空是否
        if (null != appContext) {
            //获取到 applicationContext
            context = appContext.getApplicationContext();
        } else {
            return null;
        }

        String process = SdkUtils.getProcessName();

        // Secondary processes never get a core, so tracking only happens in the process named
        // after the package.
        if (null == process || !process.equals(context.getPackageName())) {
            return null;
        }
        //获取实例创建锁
        synchronized (instanceLock) {
            if (null == instance) {
                //检查网络权限
                if (!SdkConfig.hasInternetPermission(context)) {
                    return null;
                }
                //读取Config
                if (null == sharedConfig) {
                    // An SdkConfig created earlier is reused, and the config argument is then
                    // ignored.
                    synchronized (SdkConfig.instanceLock) {
                        if (null == SdkConfig.instance) {
                            SdkConfig.instance = SdkConfig.create(context, config);
                        }
                    }
                    sharedConfig = SdkConfig.instance;
                }
                //如果没有配置 appId 直接返回
                if (null == sharedConfig.appId) {
                    return null;
                }
                instance = new DMHubCore(context);
            }
            ret = instance;
        }
        return ret;

    }

    /**
     * Checks up front that appId is non-empty and that endpoint starts with "http". The first call
     * builds the config from meta data only and then overrides its app id; later calls reset the
     * existing core instead.
     */
    public static DMHubCore initPrivate(Context appContext, String appId, String endpoint) {
        DMHubCore ret = null;
        Context context;
        if (null == appId || appId.isEmpty()) {
            return null;
        }

        if (null == endpoint || !endpoint.startsWith("http")) {
            return null;
        }

        if (null != appContext) {
            context = appContext.getApplicationContext();
        } else {
            return null;
        }

        String process = SdkUtils.getProcessName();

        if (null == process || !process.equals(context.getPackageName())) {
            return null;
        }

        synchronized (instanceLock) {
            if (null == instance) {
                if (!SdkConfig.hasInternetPermission(context)) {
                    return null;
                }
                if (null == sharedConfig) {
                    synchronized (SdkConfig.instanceLock) {
                        if (null == SdkConfig.instance) {
                            SdkConfig.instance = SdkConfig.create(context, null);
                        }
                    }
                    sharedConfig = SdkConfig.instance;
                }
                String msg;
                // null covers bad input and an unchanged id. For example, meta data "A" with appId
                // "A" keeps "A" and logs the rejection; with no meta-data id it returns null.
                String[] replaced = sharedConfig.replaceAppId(appId, endpoint);
                if (null == replaced) {
                    if (null == sharedConfig.appId) {
                        return null;
                    }
                    msg = "Reject invalid appId(" + appId + ") or invalid endpoint(" + endpoint + ") or same appId! Use the value read from meta data!";
                } else {
                    msg = "Private init with appId(" + appId + ") and endpoint(" + endpoint + ")! Ignore the appId(" + replaced[0] + ") and the endpoint(" + replaced[1] + ") read from meta data!";
                }
                SdkLogger.logInfo("DMHubSDK.Core", msg);
                instance = new DMHubCore(context);
            } else {
                // An existing core is switched in place through reset.
                instance.reset(appId, endpoint);
            }
            ret = instance;
        }
        return ret;
    }


    public PreferenceStore getStore() {
        return this.store;
    }

    /**
     * An identity missing either its type or its value is reported as null.
     */
    public DMHubSDK.DMHubIdentity getIdentity() {
        DMHubSDK.DMHubIdentity ident = this.store.getIdentity();
        if (ident.getType().isEmpty() || ident.getValue().isEmpty()) {
            return null;
        }

        return ident;
    }

    public void reset(String appID, String endpoint) {
        // The flush is queued with the old appId before the replacement, and it is queued even
        // when the reset is rejected.
        this.flush();
        String msg;
        String[] ret = sharedConfig.replaceAppId(appID, endpoint);
        if (null == ret) {
            msg = "Reject reset with invalid appId(" + appID + ") or invalid endpoint(" + endpoint + ") or same appId!";
            SdkLogger.logInfo("DMHubSDK.Core", msg);
        } else {
            msg = "Reset with appId(" + appID + ") and endpoint(" + endpoint + ")! old appId: " + ret[0] + ", old endpoint: " + ret[1];
            SdkLogger.logInfo("DMHubSDK.Core", msg);
            // On success the stored app id and identity type are updated, then a set-identity
            // message with null type and value and the flag true is queued under the new appId.
            this.store.swapStoredAppId();
            this.store.clearIdentityType();
            this.messages.queueSetIdentity(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), sharedConfig.appId, null, null, true));
        }
    }
    public void setIdentity(String type, String value) {
        // Overlong values reject the whole call with a warning: a 65-character type or a
        // 129-character value queues nothing. Null values pass the checks and are queued as given.
        if (null != type && type.length() > 64) {
            String msg = "The length of identityType can't exceed 64!";
            SdkLogger.logWarning("DMHubSDK.Core", msg);
            return;
        }

        if (null != value && value.length() > 128) {
            String msg = "The length of identityValue can't exceed 128!";
            SdkLogger.logWarning("DMHubSDK.Core", msg);
            return;
        }

        long time = System.currentTimeMillis();
        this.messages.queueSetIdentity(new AnalyticsMessages.SetIdentityDescription(time, sharedConfig.appId, type, value, false));
    }

    public void track(String event, JSONObject props, boolean isAutomatic) {
        // The appId is read when the event is queued, so events queued before a reset keep the old
        // id.
        long time = System.currentTimeMillis();
        messages.queueEventMessage(new AnalyticsMessages.EventDescription(time, sharedConfig.appId, event, props, isAutomatic));
    }

    public void setUtm() {
        long time = System.currentTimeMillis();
        messages.queueSetUtm(new AnalyticsMessages.SetUtmDescription(time, sharedConfig.appId, false));
    }

    public void flush() {
        messages.queueFlush(new AnalyticsMessages.FlushDescription(System.currentTimeMillis(), sharedConfig.appId));
    }

    public Context getContext() {
        return this.appContext;
    }

    public SdkConfig getConfig() {
        return sharedConfig;
    }

    //用户设备的注册 jpush 还是个推
    public void sendPushInfo(String pushType, String regId) {
        // Any value other than "both" queues one message for that type with delay 0.
        if (pushType.equals("both")) {
            messages.queuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), sharedConfig.appId, "jpush", regId), 3000);
            messages.queuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), sharedConfig.appId, "getui", regId), 3000);
        } else {
            messages.queuePushInfo(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), sharedConfig.appId, pushType, regId), 0);
        }
    }

    public void sendDeviceInfo() {
        long time = System.currentTimeMillis();
        messages.queueDeviceInfo(new AnalyticsMessages.DeviceInfoDescription(time, sharedConfig.appId), 0);
    }

    public final void sendGetuiNoti(String clientId, String messageId, String payload) {
        long time = System.currentTimeMillis();
        messages.queueGetuiNotiMessage(new AnalyticsMessages.GetuiNotiDescription(time, sharedConfig.appId, clientId, messageId, payload));
    }


    /**
     * Work to run against the live core through withInstance.
     */
    public interface CoreCallback {
        void run(DMHubCore core);
    }

}
