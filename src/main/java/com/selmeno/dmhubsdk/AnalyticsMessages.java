/*
 * Runs the SDK's analytics work on one background HandlerThread. Public queue methods wrap
 * description objects into Messages with distinct what codes, and the handler turns them into
 * stored events, push-channel and device-info uploads, identity and session-id updates, and
 * batched event flushes. Tracked events are built as JSON, inserted into a local database, and
 * posted in batches. A batch goes out once the stored count reaches the bulk limit or after the
 * flush interval, with growing retry delays on failure. The Worker holds the database adapter,
 * device info and backoff counters, and only the worker thread uses them. The handler reference is
 * guarded by the Worker's lock, so a stopped thread is replaced on the next enqueue.
 */
package com.selmeno.dmhubsdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.selmeno.dmhubsdk.internal.DeviceInfoCollector;
import com.selmeno.dmhubsdk.internal.DMHubCore;
import com.selmeno.dmhubsdk.internal.HttpHelper;
import com.selmeno.dmhubsdk.internal.PreferenceStore;
import com.selmeno.dmhubsdk.internal.SdkConfig;
import com.selmeno.dmhubsdk.internal.SdkLogger;
import com.selmeno.dmhubsdk.internal.SdkUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide entry point: callers obtain it through getInstance and only post messages, while
 * all JSON building, storage and network work happens on the Worker's thread.
 */
public class AnalyticsMessages {
    public final Worker worker;
    /**
     * Maps a view's targetName to the timestamp of its open_mobile_view event, and the matching
     * exit_mobile_view removes the entry. In this class only the handler code on the worker thread
     * reads or writes it.
     */
    public static final Map<String, Long> viewStartTimes = new HashMap<>();
    /**
     * Holds the arrival time of a notification that came without payload, keyed by client id plus
     * message id. A later click carrying the payload can then also emit a received event at that
     * earlier time. The map is cleared wholesale once it holds 20 entries, which bounds its size.
     */
    public static final Map<String, Long> notificationTimes = new HashMap<>();
    /**
     * Guards creation of the singleton in getInstance. Worker declares its own field with the same
     * name, so code inside Worker and its handler synchronizes on that inner object, not on this
     * one.
     */
    public static final Object lock = new Object();
    @SuppressLint("StaticFieldLeak")
    public static AnalyticsMessages instance;
    public final Context context;
    public final SdkConfig config;
    public final PreferenceStore store;

    /**
     * Use this to get an instance of AnalyticsMessages instead of creating one directly
     * for yourself.
     * @param core         SDK core instance
     */
    public static AnalyticsMessages getInstance(DMHubCore core) {
        // The first caller builds the instance; later calls return it whatever core they pass.
        synchronized(lock) {
            if  (instance == null) instance = new AnalyticsMessages(core);
            return instance;
        }
    }

    /**
     * Reads config, preference store and context from the core before building the Worker, whose
     * constructor starts the background thread at once.
     */
    public AnalyticsMessages(DMHubCore core) {
        config = core.getConfig();
        store = core.getStore();
        context = core.getContext();
        worker = new Worker();
    }

    /**
     * Sent with no delay; the handler inserts the event into the database and may post or schedule
     * a flush depending on the resulting count.
     */
    public void queueEventMessage(EventDescription obj){
        Message m = Message.obtain();
        m.what = TRACK_EVENTS;
        m.obj = obj;
        worker.enqueue(m, 0);
    }

    /**
     * The delay lets an upload be held back; the SET_IDENTITY branch uses 3000 ms so the new
     * identity is stored before the upload runs.
     */
    public void queuePushInfo(PushInfoDescription obj, long delay){
        Message m = Message.obtain();
        m.what = PUSH_INFO;
        m.obj = obj;
        worker.enqueue(m, delay);
    }

    /**
     * Same pattern as queuePushInfo; the handler uploads only when the store reports the collected
     * device map as changed.
     */
    public void queueDeviceInfo(DeviceInfoDescription obj, long delay){
        Message m = Message.obtain();
        m.what = DEVICE_INFO;
        m.obj = obj;
        worker.enqueue(m, delay);
    }

    /**
     * Processed in posting order with other zero-delay messages, so events queued after this call
     * see the new identity.
     */
    public void queueSetIdentity(SetIdentityDescription obj){
        Message m = Message.obtain();
        m.what = SET_IDENTITY;
        m.obj = obj;
        worker.enqueue(m, 0);
    }

    public void queueSetUtm(SetUtmDescription obj){
        Message m = Message.obtain();
        m.what = SET_UTM;
        m.obj = obj;
        worker.enqueue(m, 0);
    }

    /**
     * Only sent with no delay; handleGetuiNoti either records an arrival time or queues tracked
     * notification events.
     */
    public void queueGetuiNotiMessage(GetuiNotiDescription obj){
        Message m = Message.obtain();
        m.what = GETUI_NOTIFICATION;
        m.obj = obj;
        worker.enqueue(m, 0);
    }

    /**
     * Only the app name goes into obj, because the FLUSH_QUEUE branch casts obj to String. The
     * flushes the handler schedules for itself carry the same plain String.
     */
    public void queueFlush(FlushDescription obj){
        Message m = Message.obtain();
        m.what = FLUSH_QUEUE;
        m.obj = obj.appName;
        worker.enqueue(m, 0);
    }

    /**
     * Owns the background thread and the state its handler keeps between messages; the handler is
     * its inner class, so it reads and writes these fields directly.
     */
    public class Worker {
        public Worker() {
            handler = createHandler();
        }

        /**
         * Holds the Worker lock so the null check and send cannot interleave with the handler
         * clearing the field after a kill or an unhandled exception. A cleared handler is replaced
         * by a fresh thread, so messages sent after a stop still run.
         */
        public void enqueue(Message m, long delay) {
            synchronized (lock) {
                if  (handler == null) {
                    // The worker thread was stopped; start a new one
                    handler = createHandler();
                }
                handler.sendMessageDelayed(m, delay);
            }
        }

        /**
         * Each call starts a new background-priority HandlerThread and binds a handler to its
         * looper; getLooper waits until the thread has prepared that looper.
         */
        public Handler createHandler() {
            final HandlerThread thread = new HandlerThread("com.selmeno.dmhubsdk.AnalyticsWorker", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            return new AnalyticsMessageHandler(thread.getLooper());
        }

        // Worker will manage the (at most single) IO thread associated with
        // this AnalyticsMessages instance.
        public Handler handler;

        /**
         * Created on the first message the handler sees, and that first creation is also when
         * expired events are purged.
         */
        public DMHubDbAdapter dbAdapter;
        public DeviceInfoCollector deviceInfo;
        /**
         * Count of consecutive failed batch posts. A positive value blocks immediate bulk sends
         * and sets the exponent of the retry delay.
         */
        public int failureCount;
        /**
         * Last retry delay in milliseconds; it never shrinks while failures continue and is reset
         * to 0 together with failureCount after a post that gets a decodable response.
         */
        public long retryDelay;

        @NBSInstrumented
        public class AnalyticsMessageHandler extends Handler {
            public AnalyticsMessageHandler(Looper looper) {
                super(looper);
            }

            /**
             * Each message first makes sure device info and the database adapter exist, then
             * dispatches on msg.what. Every branch sets queueCount: the event branch uses the
             * value from insertEvent, and all other branches use DB_UPDATE_ERROR. The tail reads
             * queueCount to decide between sending now, scheduling a flush or doing nothing.
             */
            @Override
            public void handleMessage(Message msg) {
                SdkLogger.logThreadInfo("DMHubSDK.Messages handleMessage ---> msg: " + msg);
                // DeviceInfoCollector.instance is shared process-wide, created under its own lock
                // and refreshed once on creation; keeping the reference lets later messages skip
                // the lock.
                if (deviceInfo == null) {
                    synchronized (DeviceInfoCollector.instanceLock) {
                        if (DeviceInfoCollector.instance == null) {
                            DeviceInfoCollector.instance = new DeviceInfoCollector(context);
                            DeviceInfoCollector.instance.refresh();
                        }
                    }
                    deviceInfo = DeviceInfoCollector.instance;
                }

                if (dbAdapter == null) {
                    dbAdapter = DMHubDbAdapter.getInstance(context);
                    // Drop stored events older than the configured expiration
                    long expiredBefore = System.currentTimeMillis() - config.dataExpiration;
                    try {
                        SQLiteDatabase db = dbAdapter.dbHelper.getWritableDatabase();
                        String where = DMHubDbAdapter.KEY_CREATED_AT + " <= " + expiredBefore;
                        if (!(db instanceof SQLiteDatabase)) {
                            db.delete(DMHubDbAdapter.EVENTS_TABLE, where, null);
                        } else {
                            NBSSQLiteInstrumentation.delete(db, DMHubDbAdapter.EVENTS_TABLE, where, null);
                        }
                    } catch (SQLiteException e) {
                        // If the purge fails, the whole database is deleted so later inserts start
                        // from a new file; the helper is closed in either case.
                        SdkLogger.logError("DMHubSDK.Database", "Could not clean timeout DMHub records from table event. Re-initializing database.", e);
                        dbAdapter.dbHelper.deleteDatabase();
                    } finally {
                        dbAdapter.dbHelper.close();
                    }
                }

                int queueCount;
                // Stays null for message kinds whose description lacks it; a null appName blocks
                // the immediate bulk send at the end.
                String appName = null;

                try {
                    if (msg.what == AnalyticsMessages.TRACK_EVENTS){
                        // Refreshed on every event so the version and device fields written by
                        // buildEventJson match the current state.
                        deviceInfo.refresh();
                        EventDescription ed = (EventDescription) msg.obj;
                        appName = ed.appName;
                        JSONObject message = null;

                        try {
                            // The update event is only built when swapStoredVersion returns a
                            // previous name and code pair. Otherwise message stays null and the
                            // event is dropped with DB_UPDATE_ERROR.
                            if (ed.eventName.equals("mobile_app_updated")) {
                                String[] oldVersion = store.swapStoredVersion(deviceInfo.appVersion, deviceInfo.appVersionCode);
                                if (oldVersion != null) {
                                    message = buildEventJson(ed);
                                    message.put("oldVersion", oldVersion[0]);
                                    message.put("oldVersionCode", Integer.valueOf(oldVersion[1]));
                                }
                            } else {
                                message = buildEventJson(ed);
                                // Open and exit events are paired by targetName, read after
                                // buildEventJson has filled and truncated it in the same
                                // properties object. Example: an open at 1000 and an exit at 4500
                                // give viewDuration 3500 and drop the entry. An exit with no
                                // recorded open reports 10.
                                if (ed.eventName.equals("open_mobile_view")) {
                                    String viewId = ed.properties.optString("targetName");
                                    viewStartTimes.put(viewId, ed.timestamp);
                                } else if (ed.eventName.equals("exit_mobile_view")) {
                                    String viewId = ed.properties.optString("targetName");
                                    Long startTime = viewStartTimes.get(viewId);
                                    if (startTime == null) startTime = ed.timestamp - 10L;
                                    else viewStartTimes.remove(viewId);
                                    message.put("viewDuration", ed.timestamp - startTime);
                                }
                            }
                            if (null != message) {
                                SdkLogger.logThreadInfo("DMHubSDK.Messages handleMessage ---> Receive event: " + ed.eventName + ", eventJson: " + (!(message instanceof JSONObject) ? message.toString() : NBSJSONObjectInstrumentation.toString(message)));
                                // The returned count drives the flush decision below; a message
                                // that could not be built reaches the else branch and stores
                                // nothing.
                                queueCount = dbAdapter.insertEvent(message, ed.appName, ed.isAutomatic);
                            } else {
                                queueCount = DB_UPDATE_ERROR;
                            }
                        } catch (JSONException e) {
                            // A JSON failure drops this one event but keeps the thread running,
                            // unlike exceptions that reach the outer catch.
                            SdkLogger.logError("DMHubSDK.Messages", "Exception tracking event " + ed.eventName, e);
                            queueCount = DB_UPDATE_ERROR;
                        }
                    } else if (msg.what == AnalyticsMessages.SET_UTM){
                        SetUtmDescription sud = (SetUtmDescription) msg.obj;
                        appName = sud.appName;

                        // A new session writes ids at the message time and queues a device-info
                        // upload. Otherwise the stored app id is swapped: with no earlier app id
                        // the ids are rotated, else written. No event is stored in any case.
                        if (sud.newSession) {
                            store.writeIds(sud.timestamp);
                            queueDeviceInfo(new DeviceInfoDescription(System.currentTimeMillis(), appName), 0);
                            queueCount = DB_UPDATE_ERROR;
                        } else {
                            String oldAppId = store.swapStoredAppId();
                            if (oldAppId == null || oldAppId.isEmpty()) {
                                store.rotateIds(sud.timestamp);
                                queueCount = DB_UPDATE_ERROR;
                            } else {
                                store.writeIds(sud.timestamp);
                                queueCount = DB_UPDATE_ERROR;
                            }
                        }
                    }else if (msg.what == AnalyticsMessages.PUSH_INFO){
                        PushInfoDescription pd = (PushInfoDescription) msg.obj;
                        appName = pd.appName;
                        // An explicit id from the description wins; otherwise it is read from the
                        // provider library through getPushId, which returns null when that library
                        // is not present.
                        String pushId = pd.pushId != null ? pd.pushId : getPushId(pd.provider);
                        // The id is cached before buildPushInfo runs, because buildPushInfo reads
                        // the push id back from these same preference keys. An unknown provider
                        // leaves prefKey null and skips the cache.
                        if (pushId != null && !pushId.trim().isEmpty()) {
                            // Cache the latest push id per provider
                            String prefKey = null;
                            switch (pd.provider) {
                                case "jpush":
                                    prefKey = "e1";
                                    break;
                                case "getui":
                                    prefKey = "f1";
                                    break;
                            }
                            if (prefKey != null) {
                                try {
                                    // Writes only when the id differs from the cached one; a write
                                    // failure is logged and the upload check below still runs.
                                    if (!pushId.equals(store.prefs.getString(prefKey, ""))) {
                                        SharedPreferences.Editor editor = store.prefs.edit();
                                        editor.putString(prefKey, pushId);
                                        editor.apply();
                                    }
                                } catch (Exception e) {
                                    SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!", e);
                                }
                            }
                        }
                        // The upload happens only when store.isChannelChanged reports a change for
                        // this provider, so repeated messages with unchanged data post nothing.
                        if (store.isChannelChanged(pd.provider)) {
                            JSONObject message = buildPushInfo(pd.provider);
                            SdkLogger.logThreadInfo("DMHubSDK.Messages handleMessage ---> Update push Info: " + message);
                            if (null != message) {
                                sendPushInfo(message, appName);
                            }
                        }
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.JPUSH_NOTIFICATION){
                        // Delegates to handleJpushNoti, which may queue further PUSH_INFO or
                        // TRACK_EVENTS messages; this message itself stores nothing.
                        JpushNotiDescription jnd = (JpushNotiDescription) msg.obj;
                        appName = jnd.appName;
                        handleJpushNoti(jnd);
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.GETUI_NOTIFICATION){
                        GetuiNotiDescription gnd = (GetuiNotiDescription) msg.obj;
                        appName = gnd.appName;
                        handleGetuiNoti(gnd);
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.DEVICE_INFO){
                        DeviceInfoDescription did = (DeviceInfoDescription) msg.obj;
                        appName = did.appName;
                        // A fresh map is collected on every message and compared with what the
                        // store holds; sendDeviceInfo saves it only after a successful response.
                        Map<String, String> deviceInfoMap = DeviceInfoCollector.collect(context);
                        if (store.isDeviceInfoChanged(deviceInfoMap)) {
                            JSONObject message = buildDeviceInfo(deviceInfoMap);
                            SdkLogger.logThreadInfo("DMHubSDK.Messages handleMessage ---> Update device Info: " + message);
                            if (null != message) {
                                sendDeviceInfo(message, appName);
                            }
                        }
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.SET_IDENTITY){
                        SetIdentityDescription sid = (SetIdentityDescription) msg.obj;
                        appName = sid.appName;

                        // storeIdentity returns the previous identity. A follow-up upload runs
                        // when the identity is being cleared or a previous identity existed. When
                        // clearing with no complete previous identity, the ids are rewritten.
                        // Device info and both push channels are then queued with a 3000 ms delay,
                        // so their builders read the stored identity.
                        DMHubSDK.DMHubIdentity prevIdentity = store.storeIdentity(sid.identityType, sid.identityValue);
                        if (sid.clearIdentity || null != prevIdentity) {
                            if (sid.clearIdentity && (prevIdentity == null || prevIdentity.getType().isEmpty() || prevIdentity.getValue().isEmpty())) {
                                store.writeIds(System.currentTimeMillis());
                            }
                            queueDeviceInfo(new DeviceInfoDescription(System.currentTimeMillis(), appName), 3000);
                            queuePushInfo(new PushInfoDescription(System.currentTimeMillis(), appName, "jpush", null), 3000);
                            queuePushInfo(new PushInfoDescription(System.currentTimeMillis(), appName, "getui", null), 3000);
                        }
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.FLUSH_QUEUE){
                        // FLUSH_QUEUE messages always carry the app name String, from queueFlush
                        // and from the handler's own scheduled flushes alike.
                        appName = (String) msg.obj;
                        sendEvents(dbAdapter, appName);
                        queueCount = DB_UPDATE_ERROR;
                    } else if (msg.what == AnalyticsMessages.KILL_WORKER) {
                        // Deletes every stored event and clears handler under the Worker lock, so
                        // the next enqueue starts a new thread. It then quits this looper at once,
                        // so messages still waiting on it are discarded.
                        SdkLogger.logWarning("DMHubSDK.Messages","Worker received a hard kill. Dumping all events and force-killing. Thread id: " + Thread.currentThread().getId());
                        synchronized(lock) {
                            dbAdapter.dbHelper.deleteDatabase();
                            handler = null;
                            Looper threadLooper = Looper.myLooper();
                            if (threadLooper != null) {
                                threadLooper.quit();
                            }
                            queueCount = DB_UPDATE_ERROR;
                        }
                    } else {
                        SdkLogger.logError("DMHubSDK.Messages","Unexpected message received by DMHubSDK worker: " + msg);
                        queueCount = DB_UPDATE_ERROR;
                    }

                    // Example: with bulkUploadLimit 40, an insert returning 40 sends at once,
                    // while one returning 12 schedules a FLUSH_QUEUE after flushInterval unless
                    // one is already pending. DB_OUT_OF_SPACE_ERROR also forces a send. A positive
                    // failureCount skips the immediate send and leaves flushing to the pending
                    // retry. DB_UPDATE_ERROR matches neither branch, so non-event messages never
                    // trigger a flush.
                    if ((queueCount >= config.bulkUploadLimit || queueCount == DB_OUT_OF_SPACE_ERROR) &&
                            failureCount <= 0 && appName != null) {
                        sendEvents(dbAdapter, appName);
                    } else {
                        if (queueCount > 0  && !hasMessages(AnalyticsMessages.FLUSH_QUEUE, appName)) {
                            final long flushInterval = config.flushInterval;
                            // A negative flush interval turns off timed flushing, so events then
                            // leave only through bulk sends or explicit flushes.
                            if (flushInterval >= 0) {
                                final Message m = Message.obtain();
                                m.what = AnalyticsMessages.FLUSH_QUEUE;
                                m.obj = appName;
                                sendMessageDelayed(m, flushInterval);
                            }
                        } // else no events to send, or no future messages necessary
                    }
                } catch (final Exception e) {
                    // Any uncaught exception stops this thread. The handler field is cleared under
                    // the lock and the looper quits; on API 18 and later it uses quitSafely, which
                    // still runs messages already due. The next enqueue starts a new thread.
                    SdkLogger.logError("DMHubSDK.Messages", "Worker threw an unhandled exception!", e);
                    synchronized (lock) {
                        handler = null;
                        try {
                            final Looper looper = Looper.myLooper();
                            if (looper != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    looper.quitSafely();
                                } else {
                                    looper.quit();
                                }
                            }
                            SdkLogger.logError("DMHubSDK.Messages", "DMHubSDK will not process any more analytics messages!", e);
                        } catch (final Exception tooLate) {
                            SdkLogger.logError("DMHubSDK.Messages", "Could not halt looper!", tooLate);
                        }
                    }
                }
            }

            /**
             * Reads the provider's registration id by reflection, so neither push library is
             * needed at compile time. An unknown provider, a missing class or method, or any
             * failed invoke returns null.
             */
            public final String getPushId(String provider) {
                String pushId = null;
                try {
                    switch (provider) {
                        case "jpush": {
                            Class<?> jpushClazz = Class.forName("cn.jpush.android.api.JPushInterface");
                            Method getRegId = jpushClazz.getMethod("getRegistrationID", Context.class);
                            pushId = (String) getRegId.invoke(null, context);
                            break;
                        }
                        case "getui": {
                            Class<?> getuiClazz = Class.forName("com.igexin.sdk.PushManager");
                            Method getPushManager = getuiClazz.getMethod("getInstance");
                            Method getClientId = getuiClazz.getMethod("getClientid", Context.class);
                            // getInstance is static and gets invoked with a null receiver, and
                            // getClientid is then invoked on the instance it returns.
                            pushId = (String) getClientId.invoke(getPushManager.invoke(null), context);
                            break;
                        }
                    }
                } catch (Exception ignored) { }

                return pushId;
            }

            /**
             * Builds the push-channel payload from the configured app key, the cached push id for
             * the provider and, when complete, the identity. The push id is empty when missing or
             * unreadable. An unknown provider gets a null appKey, and org.json removes a key put
             * with null. Returns null if JSON rejects a value.
             */
            public final JSONObject buildPushInfo(String provider) {
                try {
                    JSONObject message = new JSONObject();
                    message.put("os","android");
                    String appKey = null;
                    String prefKey = null;
                    switch (provider) {
                        case "jpush":
                            appKey = config.jpushAppKey;
                            prefKey = "e1";
                            break;
                        case "getui":
                            appKey = config.pushAppKey;
                            prefKey = "f1";
                            break;
                    }
                    message.put("appKey", appKey);
                    String id = "";
                    if (prefKey != null) {
                        try {
                            id = store.prefs.getString(prefKey, "");
                        } catch (Exception e) {
                            id = "";
                        }
                    }
                    message.put("pushId", id);
                    message.put("provider", provider);

                    DMHubSDK.DMHubIdentity identity = store.getIdentity();
                    if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        message.put("identityType", identity.getType());
                        message.put("identityValue", identity.getValue());
                    }
                    return message;
                } catch (JSONException e) {
                    return null;
                }
            }

            /**
             * Copies the collected map into JSON and adds the session id as utm, rotating ids
             * first when none are loaded. The identity is added only when both type and value are
             * non-empty. Returns null on a JSON error.
             */
            public final JSONObject buildDeviceInfo(Map<String, String> deviceInfo) {
                try {
                    JSONObject message = new JSONObject(deviceInfo);
                    if (store.ids == null) store.rotateIds(System.currentTimeMillis());
                    message.put("utm", store.ids.sessionId);

                    DMHubSDK.DMHubIdentity identity = store.getIdentity();
                    if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                        message.put("identityType", identity.getType());
                        message.put("identityValue", identity.getValue());
                    }
                    return message;
                } catch (JSONException e) {
                    return null;
                }
            }

            /**
             * Writes into ed.properties itself, or into a new object when it is null. It adds
             * event name, targets, date, the collected device map, visit ids, identity and live
             * device state. Later puts overwrite earlier keys, so the fixed fields after the
             * device map win over any map entry of the same name.
             */
            public final JSONObject buildEventJson(EventDescription ed) throws JSONException {
                JSONObject properties;
                if (null == ed.properties) {
                    properties = new JSONObject();
                } else {
                    properties = ed.properties;
                }
                properties.put("event", ed.eventName);

                String targetId = properties.optString("targetId");
                String targetName = properties.optString("targetName");
                // With neither target given, the device id serves as both; when that id is unset,
                // the absolute hash code of the device fingerprint is used. With only one given,
                // the other becomes the decimal 64-bit murmur hash of it.
                if (targetId.isEmpty() && targetName.isEmpty()) {
                    if (store.ids == null) store.rotateIds(System.currentTimeMillis());
                    String deviceId = store.ids.deviceId == null? String.valueOf(Math.abs(SdkUtils.getDeviceFingerprint().hashCode())) : store.ids.deviceId;
                    properties.put("targetId", deviceId);
                    properties.put("targetName", deviceId);
                } else if (targetId.isEmpty()) {
                    properties.put("targetId", String.valueOf(SdkUtils.murmurHash64(targetName)));
                } else if (targetName.isEmpty()) {
                    properties.put("targetName", String.valueOf(SdkUtils.murmurHash64(targetId)));
                }
                String tn = properties.optString("targetName");
                // Example: a 300-character targetName is cut to its first 255 characters; names of
                // 255 or fewer stay as they are.
                if (tn.length() > 255) {
                    properties.put("targetName", tn.substring(0, 255));
                }
                properties.put("appName", ed.appName);
                // Formats in GMT with a literal Z suffix; for example timestamp 0 becomes
                // 1970-01-01T00:00:00.000Z.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                properties.put("date", dateFormat.format(new Date(ed.timestamp)));
                for (Map.Entry<String, String> item: DeviceInfoCollector.collect(context).entrySet()) {
                    properties.put(item.getKey(), item.getValue());
                }
                // Ids may still be unloaded here when the target branch above did not run, hence a
                // second rotate check before reading visit and event ids.
                if (store.ids == null) store.rotateIds(System.currentTimeMillis());
                if (store.ids.visitId != null) properties.put("utma", store.ids.visitId);
                if (store.ids.eventId != null) properties.put("utmb", store.ids.eventId);

                DMHubSDK.DMHubIdentity identity = store.getIdentity();
                // c_transform is set to 1 only alongside a complete identity; events without one
                // omit all three keys.
                if (null != identity && !identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                    properties.put("identityType", identity.getType());
                    properties.put("identityValue", identity.getValue());
                    properties.put("c_transform", 1);
                }

                properties.put("platform", "android");
                properties.put("libVersion", "2.0.3");
                properties.put("osVersion", deviceInfo.osVersion);
                properties.put("screenDpi", deviceInfo.displayMetrics.densityDpi);
                properties.put("screenWidth", deviceInfo.displayMetrics.widthPixels);
                properties.put("screenHeight", deviceInfo.displayMetrics.heightPixels);
                if (null != deviceInfo.appVersion) properties.put("appVersion" , deviceInfo.appVersion);
                if (null != deviceInfo.appVersionCode) properties.put("appVersionCode", deviceInfo.appVersionCode);

                final TelephonyManager manager = (TelephonyManager) deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);
                // A missing telephony service leaves carrier null and the key out of the event.
                String carrier = manager == null ? null : manager.getNetworkOperatorName();
                if (null != carrier) properties.put("carrier", carrier);

                String network;
                try {
                    // Classifies the connection as wifi, 2G, 3G, 4G, mobile or none. Without the
                    // ACCESS_NETWORK_STATE permission or a connectivity service, or on any
                    // exception, network stays null and the key is omitted. Wi-Fi is checked
                    // first, so a device connected to both reports wifi.
                    if (!DeviceInfoCollector.hasPermission(deviceInfo.context, "android.permission.ACCESS_NETWORK_STATE")) {
                        SdkLogger.logInfo("android.permission.ACCESS_NETWORK_STATE", "DMHubSDK will not be able to get network status!");
                        network = null;
                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager) deviceInfo.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager == null) {
                            network = null;
                        } else {
                            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                                network = "none";
                            } else {
                                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                NetworkInfo.State wifiState = wifiInfo == null ? null : wifiInfo.getState();
                                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                                    network = "wifi";
                                } else {
                                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    if (mobileInfo == null) {
                                        network = "none";
                                    } else {
                                        NetworkInfo.State mobileState = mobileInfo.getState();
                                        String subtypeName = mobileInfo.getSubtypeName();
                                        if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                                            // Map the telephony network subtype to a generation
                                            switch (activeNetwork.getSubtype()) {
                                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                                    network = "2G";
                                                    break;
                                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                                    network = "3G";
                                                    break;
                                                case TelephonyManager.NETWORK_TYPE_LTE:
                                                    network = "4G";
                                                    break;
                                                // Subtypes not listed fall back to the subtype name:
                                                // WCDMA, TD-SCDMA and CDMA2000, compared
                                                // case-insensitively, count as 3G and anything else
                                                // as mobile.
                                                default:
                                                    if (subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("TD-SCDMA")
                                                            || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                                        network = "3G";
                                                    } else {
                                                        network = "mobile";
                                                    }
                                                    break;
                                            }
                                        } else {
                                            network = "none";
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    network = null;
                }
                if (null != network) properties.put("network", network);

                if (null != deviceInfo.hasNfc) properties.put("hasNfc", deviceInfo.hasNfc);
                if (null != deviceInfo.hasTelephony) properties.put("hasTelephony", deviceInfo.hasTelephony);

                Boolean bluetoothEnabled = null;
                // Reported only when the BLUETOOTH permission is held and a default adapter
                // exists; any exception leaves the key out.
                try {
                    if (DeviceInfoCollector.hasPermission(deviceInfo.context, "android.permission.BLUETOOTH")) {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothEnabled = bluetoothAdapter == null ? null : bluetoothAdapter.isEnabled();
                    }
                } catch (Exception e) { }
                if (null != bluetoothEnabled) properties.put("bluetoothEnabled", bluetoothEnabled);

                String bluetoothVersion;
                // BLE is checked first and only on API 18 or later, so hardware with both features
                // reports ble, and a device with neither reports none.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && deviceInfo.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bluetoothVersion = "ble";
                } else if (deviceInfo.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                    bluetoothVersion = "classic";
                } else {
                    bluetoothVersion = "none";
                }

                properties.put("bluetoothVersion", bluetoothVersion);

                // Coordinates are added only as a pair; a single known value is left out.
                if (null != deviceInfo.latitude && deviceInfo.longitude != null) {
                    properties.put("latitude", deviceInfo.latitude);
                    properties.put("longitude", deviceInfo.longitude);
                }
                return properties;
            }

            // Worker thread helper methods
            public final void sendEvents(DMHubDbAdapter dbAdapter, String appName) {
                // Posts this app's stored events batch by batch while uploads are allowed under
                // the Wi-Fi-only setting. Each batch is deleted from the database on success and
                // the next one pulled. The loop ends when pullRecords returns null or a zero
                // count, or when a failed post schedules a retry and breaks.
                if (deviceInfo.canUpload(config.uploadOnlyWifi)) {
                    final String endpointUrl = config.getEndpoint(appName) + "/v1/batchTrackEvents?appid=" + appName;
                    int currentQueueCount = 0;

                    HttpHelper poster = new HttpHelper();
                    // pullRecords returns the last row id of the batch, the batch payload and the
                    // remaining count as a string, at indexes 0, 1 and 2.
                    String[] eventsData = dbAdapter.pullRecords(appName, true);
                    if (null != eventsData) {
                        currentQueueCount = Integer.valueOf(eventsData[2]);
                    }

                    while (null != eventsData && currentQueueCount > 0) {
                        String lastId = eventsData[0];
                        String rawMessage = eventsData[1];

                        boolean deleteEvents = true;
                        byte[] response;
                        try {
                            response = poster.post(endpointUrl, rawMessage, config.getSocketFactory());
                            if (null != response) {
                                try {
                                    String responseStr = new String(response, "UTF-8");
                                    SdkLogger.logThreadInfo("DMHubSDK.Messages sendEvents ---> respStr: " + responseStr);
                                    // A body other than success is parsed as JSON only to log
                                    // appId error codes 40000 to 40005; the batch is still
                                    // deleted. A body that is neither success nor JSON keeps the
                                    // rows and schedules a retry.
                                    if (!responseStr.equals("success")) {
                                        JSONObject res = new JSONObject(responseStr);
                                        if (res.has("error_code")) {
                                            int errorCode = res.optInt("error_code");
                                            if (errorCode >= 40000 && errorCode < 40006) {
                                                SdkLogger.logError("DMHubSDK.Messages", "Illegal appId " + appName);
                                            }
                                        }
                                    }
                                    // Any decodable response ends a failure streak: the backoff
                                    // resets and the pending retry flush is removed, because the
                                    // loop goes on to send the remaining batches itself.
                                    if (failureCount > 0) {
                                        failureCount = 0;
                                        retryDelay = 0;
                                        this.removeMessages(FLUSH_QUEUE, appName);
                                    }
                                    deleteEvents = true;
                                } catch (UnsupportedEncodingException e) {
                                    SdkLogger.logError("DMHubSDK.Messages", "UTF-8 not supported on this platform?", e);
                                    deleteEvents = true;
                                } catch (JSONException e) {
                                    deleteEvents = false;
                                }
                            } else {
                                deleteEvents = false;
                            }
                        } catch (final OutOfMemoryError e) {
                            // Running out of memory drops the batch rather than retrying it, so
                            // the next pull moves past it.
                            SdkLogger.logError("DMHubSDK.Messages", "Out of memory when posting events data.", e);
                            deleteEvents = true;
                        } catch (Exception e) {
                            deleteEvents = false;
                        }

                        if (deleteEvents) {
                            try {
                                SQLiteDatabase db = dbAdapter.dbHelper.getWritableDatabase();
                                // Deletes this app's rows whose id is at most lastId, the range
                                // just posted; the app name is bound as a parameter while lastId
                                // is inlined.
                                String where = DMHubDbAdapter.KEY_AUTO_INCREMENTED_ID + " <=" + lastId + " AND " + DMHubDbAdapter.KEY_TRACK_NAME + " = ?";
                                String[] whereArgs = new String[] {appName};
                                if (!(db instanceof SQLiteDatabase)) {
                                    db.delete(DMHubDbAdapter.EVENTS_TABLE, where, whereArgs);
                                } else {
                                    NBSSQLiteInstrumentation.delete(db, DMHubDbAdapter.EVENTS_TABLE, where, whereArgs);
                                }
                            } catch (SQLiteException e) {
                                SdkLogger.logError("DMHubSDK.Database", "Could not clean sent DMHub records from table event. Re-initializing database.", e);
                                dbAdapter.dbHelper.deleteDatabase();
                            } finally {
                                dbAdapter.dbHelper.close();
                            }
                        } else {
                            // Any pending flush is replaced by one retry. Example: the first
                            // failure waits 2^0 times 60000 = 60000 ms, the fourth 2^3 times 60000
                            // = 480000 ms. From the fifth on, 2^4 times 60000 = 960000 ms is
                            // capped at 600000 ms.
                            removeMessages(FLUSH_QUEUE, appName);
                            retryDelay = Math.max((long) Math.pow(2, failureCount) * 60000L, retryDelay);
                            retryDelay = Math.min(retryDelay, 600000L);

                            Message retryMsg = Message.obtain();
                            retryMsg.what = FLUSH_QUEUE;
                            retryMsg.obj = appName;
                            sendMessageDelayed(retryMsg, retryDelay);
                            failureCount++;
                            // Leaves the remaining rows in place for the scheduled retry instead
                            // of trying further batches now.
                            break;
                        }

                        // Re-pulls after each successful delete, since the rows just posted are
                        // gone and the next batch starts after them.
                        eventsData = dbAdapter.pullRecords(appName, true);
                        if (null != eventsData) {
                            currentQueueCount = Integer.valueOf(eventsData[2]);
                        }
                    }
                }
            }

            public final void sendPushInfo(JSONObject message, String appName) {
                if (deviceInfo.canUpload(config.uploadOnlyWifi)) {
                    // Posts the push payload once, without retry. On a JSON response lacking both
                    // error_code and error, the payload is saved per provider. The identity fields
                    // are first removed from it when the response has no customerId or the text
                    // null. Errors are logged or silently dropped.
                    String endpointUrl = config.getEndpoint(appName) + "/v1/track/pushInfo?appid=" + appName;

                    HttpHelper poster = new HttpHelper();
                    byte[] response;
                    try {
                        response = poster.post(endpointUrl, !(message instanceof JSONObject) ? message.toString() : NBSJSONObjectInstrumentation.toString(message), config.getSocketFactory());
                        if (null != response) {
                            try {
                                String responseStr = new String(response, "UTF-8");
                                SdkLogger.logThreadInfo("DMHubSDK.Messages sendPushInfo ---> respStr: " + responseStr);
                                JSONObject res = new JSONObject(responseStr);
                                if (res.has("error_code")) {
                                    int errorCode = res.optInt("error_code");
                                    if (errorCode >= 40000 && errorCode < 40006) {
                                        SdkLogger.logError("DMHubSDK.Messages", "Illegal appId " + appName);
                                    }
                                } else if (!res.has("error")){
                                    String customerId = res.optString("customerId");
                                    if (customerId.isEmpty() || customerId.equals("null")) {
                                        message.remove("identityType");
                                        message.remove("identityValue");
                                    }
                                    // An empty provider string is used as the key when the payload
                                    // has no provider field.
                                    store.saveChannelPayload(message.optString("provider", ""), message);
                                }
                            } catch (UnsupportedEncodingException e) {
                                SdkLogger.logError("DMHubSDK.Messages", "UTF-8 not supported on this platform?", e);
                            } catch (JSONException e) {}
                        }
                    } catch (final OutOfMemoryError e) {
                        SdkLogger.logError("DMHubSDK.Messages", "Out of memory when posting push info data.", e);
                    } catch (Exception e) {}
                }
            }

            public final void sendDeviceInfo(JSONObject message, String appName) {
                if (deviceInfo.canUpload(config.uploadOnlyWifi)) {
                    // Same flow as sendPushInfo for device info: one post, and on a clean JSON
                    // response the payload is saved through saveDeviceInfo, without identity
                    // fields when no customerId came back.
                    String endpointUrl = config.getEndpoint(appName) + "/v1/track/deviceInfo?appid=" + appName;

                    HttpHelper poster = new HttpHelper();
                    byte[] response;
                    try {
                        response = poster.post(endpointUrl, !(message instanceof JSONObject) ? message.toString() : NBSJSONObjectInstrumentation.toString(message), config.getSocketFactory());
                        if (null != response) {
                            try {
                                String responseStr = new String(response, "UTF-8");
                                SdkLogger.logThreadInfo("DMHubSDK.Messages sendDeviceInfo ---> respStr: " + responseStr);
                                JSONObject res = new JSONObject(responseStr);
                                if (res.has("error_code")) {
                                    int errorCode = res.optInt("error_code");
                                    if (errorCode >= 40000 && errorCode < 40006) {
                                        SdkLogger.logError("DMHubSDK.Messages", "Illegal appId " + appName);
                                    }
                                } else if (!res.has("error")){
                                    String customerId = res.optString("customerId");
                                    if (customerId.isEmpty() || customerId.equals("null")) {
                                        message.remove("identityType");
                                        message.remove("identityValue");
                                    }
                                    store.saveDeviceInfo(message);
                                }
                            } catch (UnsupportedEncodingException e) {
                                SdkLogger.logError("DMHubSDK.Messages", "UTF-8 not supported on this platform?", e);
                            } catch (JSONException e) {}
                        }
                    } catch (final OutOfMemoryError e) {
                        SdkLogger.logError("DMHubSDK.Messages", "Out of memory when posting device info data.", e);
                    } catch (Exception e) {}
                }
            }

            /**
             * Handles broadcast intents from the jpush library. It needs a configured jpush app
             * key and an intent that has an action and extras. Registration intents queue a
             * push-info upload, and message or notification intents queue tracked notification
             * events.
             */
            public final void handleJpushNoti(JpushNotiDescription description) {
                String appKey = config.jpushAppKey;
                if (appKey.isEmpty()) return;

                Intent intent = description.intent;
                if (null == intent) return;

                String action = intent.getAction();
                if (null == action) return;

                Bundle bundle = intent.getExtras();
                if (null == bundle) return;

                if (action.equals("cn.jpush.android.intent.REGISTRATION")) {
                    String akey = bundle.getString("cn.jpush.android.APPKEY");
                    // Registration ids are accepted only when the intent's app key equals the
                    // configured one, so broadcasts for another app key are ignored.
                    if (akey == null || akey.isEmpty() || !akey.equals(appKey)) return;
                    String pushId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                    if (null != pushId && !pushId.isEmpty()) {
                        queuePushInfo(new PushInfoDescription(System.currentTimeMillis(), description.appName, "jpush", pushId), 0);
                    }
                } else if (action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED") ||
                        action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED") ||
                        action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {

                    // MESSAGE_RECEIVED carries its JSON under the MESSAGE extra, while the two
                    // notification actions use EXTRA.
                    String extra = bundle.getString(action.equals("cn.jpush.android.intent.MESSAGE_RECEIVED") ? "cn.jpush.android.MESSAGE" : "cn.jpush.android.EXTRA");
                    if (null != extra) {
                        try {
                            JSONObject extraJson = new JSONObject(extra);
                            String key = SdkUtils.findTrackingKey(extraJson);
                            if (null != key) {
                                String targetId = extraJson.optString(key);
                                List<String> arr = SdkUtils.parseKeyParts(key);
                                String eventName = action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED") ? "click_mobile_app_notification" : "mobile_app_notification_received";
                                // The value under the tracking key becomes targetName, while key
                                // parts 0 and 2 become targetId and batchId, so parseKeyParts must
                                // yield at least three parts. An opened notification maps to the
                                // click event and the other two actions to received.
                                queueEvent(eventName, targetId, arr.get(0), arr.get(2), appKey, description.timestamp, description.appName);
                            }
                        } catch (JSONException e) {}
                    }
                }
            }

            /**
             * Needs a configured push app key plus non-empty client id and message id. A null
             * payload records the arrival time, a non-empty payload queues a tracked event, and an
             * empty payload does nothing.
             */
            public final void handleGetuiNoti(GetuiNotiDescription description) {
                String appKey = config.pushAppKey;
                if (appKey.isEmpty()) return;

                boolean hasMsg = true;
                String clientId = description.clientId;
                String messageId = description.messageId;
                if (null == clientId || null == messageId || clientId.isEmpty() || messageId.isEmpty()) hasMsg = false;

                if (!hasMsg) return;
                String key = clientId + messageId;
                String payload = description.payload;
                if (payload == null) {
                    // When the map already holds 20 arrival times, all are discarded before this
                    // one is added, so older pending notifications lose their received back-fill.
                    if (notificationTimes.size() >= 20) notificationTimes.clear();
                    notificationTimes.put(key, description.timestamp);
                } else if (!payload.isEmpty()) {
                    try {
                        JSONObject pl = new JSONObject(payload);
                        String k = SdkUtils.findTrackingKey(pl);
                        if (null != k) {
                            String targetId = pl.optString(k);
                            List<String> p = SdkUtils.parseKeyParts(k);
                            // A second key part of "0" marks a click; any other value is treated
                            // as a received notification.
                            boolean clicked = p.get(1).equals("0");
                            queueEvent(clicked ? "click_mobile_app_notification" : "mobile_app_notification_received",
                                    targetId, p.get(0), p.get(2), appKey, description.timestamp, description.appName);

                            // A click also back-fills a received event at the arrival time
                            // recorded for the same client and message id, when one exists; the
                            // recorded entry stays in the map.
                            if (clicked) {
                                Long t = notificationTimes.get(key);
                                if (t != null) queueEvent("mobile_app_notification_received", targetId, p.get(0), p.get(2), appKey, t, description.appName);
                            }
                        }
                    } catch (JSONException e) {}
                }
            }

            /**
             * Builds the property set and re-enqueues it as a non-automatic TRACK_EVENTS message.
             * It is therefore built and stored after the current message finishes, on the same
             * thread. channelAccount carries the configured push app key.
             */
            public final void queueEvent(String eventName, String targetName, String targetId, String batchId, String channelAccount, long timestamp, String appName) {
                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("targetName", targetName);
                    eventProperties.put("targetId", targetId);
                    eventProperties.put("batchId", batchId);
                    eventProperties.put("channelAccount", channelAccount);

                    queueEventMessage(new EventDescription(timestamp, appName, eventName, eventProperties, false));
                } catch (JSONException e) {}
            }

        } // AnalyticsMessageHandler

        // Used across thread boundaries
        public final Object lock = new Object();
    } // Worker

    /**
     * Both are negative, so neither equals a real count. OUT_OF_SPACE forces an immediate send,
     * and UPDATE_ERROR marks a message that stored nothing and so schedules no flush.
     */
    private static final int DB_OUT_OF_SPACE_ERROR = -2;
    private static final int DB_UPDATE_ERROR = -3;

    // Messages for our thread
    private static final int TRACK_EVENTS = 1;
    /**
     * FLUSH_QUEUE is also the what code for hasMessages and removeMessages, which pair it with the
     * app name to find pending flushes per app.
     */
    private static final int FLUSH_QUEUE = 8;
    private static final int KILL_WORKER = 9;
    private static final int SET_UTM = 0;
    private static final int PUSH_INFO = 2;
    static final int JPUSH_NOTIFICATION = 3;
    private static final int GETUI_NOTIFICATION = 4;
    private static final int DEVICE_INFO = 5;
    private static final int SET_IDENTITY = 7;

    /**
     * Describes one tracked event. properties may be null and, when present, is modified in place
     * by buildEventJson; isAutomatic is passed through to insertEvent unchanged.
     */
    public static class EventDescription extends DMHubDescription {
        public EventDescription(long timestamp, String appName, String eventName, JSONObject eventProperties, boolean isAutomatic) {
            super(timestamp, appName);
            this.eventName = eventName;
            this.properties = eventProperties;
            this.isAutomatic = isAutomatic;
        }
        public final String eventName;
        public final JSONObject properties;
        public final boolean isAutomatic;
    }

    /**
     * newSession picks between writing fresh ids plus a device-info upload, and the app-id swap
     * path, in the SET_UTM branch.
     */
    public static class SetUtmDescription extends DMHubDescription {
        public SetUtmDescription(long timestamp, String appName, boolean newSession) {
            super(timestamp, appName);
            this.newSession = newSession;
        }

        public final boolean newSession;
    }

    /**
     * Carries the raw broadcast intent; handleJpushNoti returns early when it is null.
     */
    public static class JpushNotiDescription extends DMHubDescription {
        public JpushNotiDescription(long timestamp, String appName, Intent intent) {
            super(timestamp, appName);
            this.intent = intent;
        }
        public final Intent intent;
    }

    /**
     * payload doubles as a mode flag: null records an arrival, non-empty is parsed as tracking
     * JSON, and empty is ignored.
     */
    public static class GetuiNotiDescription extends DMHubDescription {
        public GetuiNotiDescription(long timestamp, String appName, String clientId, String messageId, String payload) {
            super(timestamp, appName);
            this.clientId = clientId;
            this.messageId = messageId;
            this.payload = payload;
        }
        public final String clientId;
        public final String messageId;
        public final String payload;
    }

    /**
     * A null pushId makes the handler fetch the id from the provider library by reflection;
     * provider selects both the preference key and the app key.
     */
    public static class PushInfoDescription extends DMHubDescription {
        public PushInfoDescription(long timestamp, String appName, String provider, String pushId) {
            super(timestamp, appName);
            this.provider = provider;
            this.pushId = pushId;
        }
        public final String provider;
        public final String pushId;
    }

    /**
     * Carries nothing beyond the base fields, because the device map is collected when the message
     * is handled.
     */
    public static class DeviceInfoDescription extends DMHubDescription {
        public DeviceInfoDescription(long timestamp, String appName) {
            super(timestamp, appName);
        }
    }

    /**
     * clearIdentity is the only non-final field; with it set, the handler re-sends device and push
     * info even when no previous identity was stored.
     */
    public static class SetIdentityDescription extends DMHubDescription {
        public SetIdentityDescription(long timestamp, String appName, String identityType, String identityValue, boolean clearIdentity) {
            super(timestamp, appName);
            this.identityType = identityType;
            this.identityValue = identityValue;
            this.clearIdentity = clearIdentity;
        }
        public final String identityType;
        public final String identityValue;
        public boolean clearIdentity;
    }

    /**
     * Only appName is used; queueFlush places that string alone into the message.
     */
    public static class FlushDescription extends DMHubDescription {
        public FlushDescription(long timestamp, String appName) {
            super(timestamp, appName);
        }
    }

    /**
     * Common fields for every message payload: timestamp is the event time used for dates and
     * durations, and appName selects endpoint, stored rows and flushes.
     */
    public static class DMHubDescription {
        public DMHubDescription(long timestamp, String appName) {
            this.timestamp = timestamp;
            this.appName = appName;
        }

        public final long timestamp;
        public final String appName;
    }
}
