/*
 * Keeps the SDK's persistent state in one private SharedPreferences file under short keys: the
 * identity type and value, session, visit and device ids, snapshots of device info and
 * push-channel data, the app version and code, and the app id. getInstance hands out one
 * process-wide instance, whose identity and ids fields cache what is stored and are replaced by
 * storeIdentity, writeIds and rotateIds. The is...Changed methods compare current values with a
 * JSON snapshot saved earlier by saveDeviceInfo or saveChannelPayload. The swap methods store a
 * new value and return the replaced one. Writes use apply, so they show in this process's
 * preferences at once and reach disk later.
 */
package com.selmeno.dmhubsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmeno.dmhubsdk.DMHubSDK;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class PreferenceStore {

    /**
     * Supplies the app id used in generated ids and the push app keys checked by isChannelChanged.
     */
    public final SdkConfig config;
    public final SharedPreferences prefs;

    /**
     * Created once under lock. The context and config of the first getInstance call win, and
     * arguments passed on later calls are ignored.
     */
    public static PreferenceStore instance;
    public static final Object lock = new Object();

    // holds the SDK IDs
    public static class Ids {
        public Ids(String sId, String vId, String eId, String dId) {
            this.sessionId = sId;
            this.visitId = vId;
            this.eventId = eId;
            this.deviceId = dId;
        }

        public String sessionId;
        public String visitId;
        public String eventId;
        public String deviceId;
    }

    /**
     * Static, so the first-launch answer is computed once per process and shared by every
     * instance.
     */
    public static Boolean firstLaunch = null;
    /**
     * Null until writeIds or rotateIds completes.
     */
    public Ids ids;
    /**
     * Filled lazily by getIdentity and replaced by storeIdentity and clearIdentityType.
     */
    public DMHubSDK.DMHubIdentity identity;

    public PreferenceStore(Context context, SdkConfig config) {
        this.config = config;
        this.prefs = context.getSharedPreferences("com.selmeno.dmhubsdk.info", Context.MODE_PRIVATE);
    }

    public static PreferenceStore getInstance(Context context, SdkConfig config) {
        synchronized (lock) {
            if (instance == null) {
                instance = new PreferenceStore(context, config);
            }
        }
        return instance;
    }

    /**
     * Loads the identity from "e2" and "f2" once, defaulting each to "". Later calls return the
     * cached object without rereading the preferences.
     */
    public DMHubSDK.DMHubIdentity getIdentity() {
        if (identity == null) {
            String storeType = prefs.getString("e2", "");
            String storeValue = prefs.getString("f2", "");
            identity = new DMHubSDK.DMHubIdentity(storeType, storeValue);
        }

        return identity;
    }

    public DMHubSDK.DMHubIdentity storeIdentity(String type, String value) {
        try {
            // If either part is null or empty, both become "". For example, ("email", "") and ("",
            // "x") both store ("", "").
            type = (type == null || type.isEmpty()) || (value == null || value.isEmpty()) ? "" : type;
            value = type.isEmpty() ? "" : value;

            // The old identity must be read before the cache is overwritten on the next line.
            DMHubSDK.DMHubIdentity oldIdentity = getIdentity();

            identity = new DMHubSDK.DMHubIdentity(type, value);

            // Writes only when the type or value differs and then returns the previous identity.
            // It returns null when nothing changed or when an exception was logged.
            if (!type.equals(oldIdentity.getType()) || !value.equals(oldIdentity.getValue())) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("e2", type);
                editor.putString("f2", value);
                editor.apply();

                // Fresh ids are generated only when switching away from a complete identity. Going
                // from an empty identity to a set one keeps the current ids.
                if (!oldIdentity.getType().isEmpty() && !oldIdentity.getValue().isEmpty()) {
                    writeIds(System.currentTimeMillis());
                }

                return oldIdentity;
            }
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }

        return null;
    }

    public void clearIdentityType() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("e2", "");
            editor.apply();
            // getIdentity still returns the cached identity at this point, so the previous value
            // is kept and only the type becomes empty.
            identity = new DMHubSDK.DMHubIdentity("", getIdentity().getValue());
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }

    /**
     * Returns false unless the map holds at least one of imei, serial or androidId. Returns true
     * when no "g2" snapshot exists or it fails to parse. Otherwise it compares the stored "a2" id,
     * the stored identity and four map entries (a null entry counts as "") with the snapshot.
     * Because optString yields "" for a missing field, a null entry matches a missing field.
     */
    public boolean isDeviceInfoChanged(Map<String, String> map) {
        if (map != null
            && (map.get("imei") != null || map.get("serial") != null || map.get("androidId") != null)) {
            String storedDeviceInfo = prefs.getString("g2", null);
            if (storedDeviceInfo == null) {
                return true;
            }

            try {
                JSONObject deviceInfo = new JSONObject(storedDeviceInfo);

                return !prefs.getString(
                    "a2", "").equals(deviceInfo.optString("utm")) || !prefs.getString(
                    "e2", "").equals(deviceInfo.optString("identityType")) || !prefs.getString(
                    "f2", "").equals(deviceInfo.optString("identityValue")) || !((map.get(
                    "imei") == null ? "" : map.get("imei"))).equals(
                    deviceInfo.optString("imei")) || !((map.get(
                    "serial") == null ? "" : map.get("serial"))).equals(
                    deviceInfo.optString("serial")) || !((map.get(
                    "androidId") == null ? "" : map.get("androidId"))).equals(
                    deviceInfo.optString("androidId")) || !((map.get("mac") == null ? "" : map.get(
                    "mac"))).equals(deviceInfo.optString("mac"));
            } catch (JSONException ex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the snapshot under "g2", which isDeviceInfoChanged later compares against.
     */
    public void saveDeviceInfo(JSONObject deviceInfo) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("g2", !(deviceInfo instanceof JSONObject) ? deviceInfo.toString()
                    : NBSJSONObjectInstrumentation.toString(deviceInfo));
            editor.apply();
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }

    /**
     * Only "getui" and "jpush" are handled; any other name returns false. The result is true only
     * when the channel's app key is set, a push id is stored, and the "i2" or "h2" snapshot is
     * missing, fails to parse, or differs in appKey, pushId, identity type or identity value.
     */
    public boolean isChannelChanged(String channel) {
        boolean changed;
        String appKey, pushIdKey;
        String payloadKey;

        switch (channel) {
            case "getui":
                appKey = config.pushAppKey;
                pushIdKey = "f1";
                payloadKey = "i2";

                break;
            case "jpush":
                appKey = config.jpushAppKey;
                pushIdKey = "e1";
                payloadKey = "h2";

                break;
            default:
                return false;
        }

        changed = false;
        // An empty app key or an absent push id means there is nothing to report, so the result
        // stays false.
        if (!appKey.isEmpty()) {
            String pushId = prefs.getString(pushIdKey, "");

            if (!pushId.isEmpty()) {
                String identityPayload = prefs.getString(payloadKey, null);

                if (identityPayload == null) {
                    changed = true;
                } else {
                    try {
                        JSONObject identity = new JSONObject(identityPayload);
                        if (!appKey.equals(identity.optString("appKey"))) {
                            changed = true;
                        } else if (!pushId.equals(identity.optString("pushId"))) {
                            changed = true;
                        } else if (!prefs.getString("e2", "")
                            .equals(identity.optString("identityType"))) {
                            changed = true;
                        } else {
                            // Reached only when appKey, pushId and type all match, so the value
                            // alone decides the result.
                            changed = !prefs.getString("f2", "")
                                .equals(identity.optString("identityValue"));
                        }
                    } catch (JSONException e) {
                        // An unparseable snapshot is treated as a change, so a fresh payload can
                        // replace it.
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Uses the same channel-to-key mapping as isChannelChanged. An unknown channel is silently
     * ignored.
     */
    public void saveChannelPayload(String channel, JSONObject payload) {
        String payloadKey;

        switch (channel) {
            case "getui":
                payloadKey = "i2";

                break;
            case "jpush":
                payloadKey = "h2";

                break;
            default:
                return;
        }

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(payloadKey, !(payload instanceof JSONObject) ? payload.toString()
                    : NBSJSONObjectInstrumentation.toString(payload));
            editor.apply();
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }

    /**
     * True only when the "a1" flag was never set and no database exists. The static cache means a
     * call after markFirstLaunchDone in the same process still returns the first answer. A read
     * failure counts as not first.
     */
    public boolean isFirstLaunch(boolean dbExists) {
        if (firstLaunch == null) {
            try {
                firstLaunch = !prefs.getBoolean("a1", false) && !dbExists;
            } catch (Exception ex) {
                firstLaunch = false;
            }
        }

        return firstLaunch;
    }

    /**
     * Treats null as "" and 0, stores the new pair, and returns the old pair only when a
     * previously stored non-empty version or nonzero code was replaced. For example, stored
     * "1.0"/5 called with "1.1"/6 returns {"1.0","5"}, while stored ""/0 (nothing saved yet)
     * returns null.
     */
    public String[] swapStoredVersion(String version, Integer code) {
        try {
            version = version == null ? "" : version;
            code = code == null ? 0 : code;
            String storedV = prefs.getString("b1", "");
            Integer storedC = prefs.getInt("c1", 0);
            SharedPreferences.Editor editor = prefs.edit();
            boolean migrated = false;

            if (!version.equals(storedV)) {
                editor.putString("b1", version);
                if (!storedV.isEmpty()) {
                    migrated = true;
                }
            }

            if (!code.equals(storedC)) {
                editor.putInt("c1", code);
                // Integer.equals compares by value. A stored code of 0 means none was saved, so
                // replacing it is not a migration.
                migrated = migrated || storedC != 0;
            }

            editor.apply();

            if (migrated) {
                return new String[] { storedV, storedC.toString() };
            }
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }

        return null;
    }

    /**
     * Returns 0 when "d1" is absent or cannot be read as a long.
     */
    public long getStoredTime() {
        long time;

        try {
            time = prefs.getLong("d1", 0);
        } catch (Exception ex) {
            time = 0;
        }

        return time;
    }

    /**
     * Sets the flag that makes isFirstLaunch false from the next process start onward.
     */
    public void markFirstLaunchDone() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("a1", true);
            editor.apply();
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }

    /**
     * Returns the previously stored app id ("" when none was stored) when config.appId differs
     * from it. Returns null when it is unchanged or on error.
     */
    public String swapStoredAppId() {
        try {
            String storedAppId = prefs.getString("d2", "");
            String appId = config.appId == null ? "" : config.appId;

            if (!appId.equals(storedAppId)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("d2", appId);
                editor.apply();

                return storedAppId;
            }
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }

        return null;
    }

    /**
     * Builds fresh ids from the time and the absolute hash codes of the app id and device
     * fingerprint. For example, time 1000, device hash 42 and app hash 7 give session "42.1000.7",
     * visit "42.1000.7.1000.1000.1" and event "42.1000.1000.1000.1". An existing Ids object is
     * updated in place, so holders of that reference see the new values. The event id is kept only
     * in memory.
     */
    public void writeIds(long time) {
        try {
            String sTime = String.valueOf(time);

            String hashedAppId = String.valueOf(Math.abs(config.appId.hashCode()));
            String deviceId = String.valueOf(Math.abs(SdkUtils.getDeviceFingerprint().hashCode()));

            String sessionId = deviceId + "." + sTime + "." + hashedAppId;
            String visitId = sessionId + "." + sTime + "." + sTime + ".1";
            String eventId = deviceId + "." + sTime + "." + sTime + "." + sTime + ".1";

            if (ids == null) {
                ids = new Ids(sessionId, visitId, eventId, deviceId);
            } else {
                ids.sessionId = sessionId;
                ids.visitId = visitId;
                ids.eventId = eventId;
                ids.deviceId = deviceId;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("a2", ids.sessionId);
            editor.putString("b2", ids.visitId);
            editor.putString("c2", ids.deviceId);
            editor.apply();
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }

    /**
     * Reuses the stored ids and regenerates the device id only when it is missing. With no stored
     * visit id, it starts a new session in the same format as writeIds; otherwise it continues the
     * stored visit. If the visit id has fewer than six dot-separated fields or a non-numeric last
     * field, the exception is logged and ids stays unchanged.
     */
    public void rotateIds(long time) {
        try {
            String sTime = String.valueOf(time);

            String hashedAppId = String.valueOf(Math.abs(config.appId.hashCode()));
            String sessionId = prefs.getString("a2", null);
            String visitId = prefs.getString("b2", null);
            String deviceId = prefs.getString("c2", null);

            SharedPreferences.Editor editor = prefs.edit();

            if (deviceId == null) {
                deviceId = String.valueOf(Math.abs(SdkUtils.getDeviceFingerprint().hashCode()));
                editor.putString("c2", deviceId);
            }

            String eventId;
            if (visitId == null) {
                sessionId = deviceId + "." + sTime + "." + hashedAppId;
                editor.putString("a2", sessionId);
                visitId = sessionId + "." + sTime + "." + sTime + ".1";
                eventId = deviceId + "." + sTime + "." + sTime + "." + sTime + ".1";
            } else {
                // Keep the stored prefix, shift the times and bump the counter in the last field.
                String[] parts = visitId.split("\\.");
                // For example, visit "42.1000.7.1000.1000.1" at time 2000 splits into six fields
                // and becomes "42.1000.7.1000.2000.2", with event "42.1000.1000.2000.2". The older
                // time field is dropped.
                String count = String.valueOf(Integer.parseInt(parts[5]) + 1);
                visitId = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[4] + "." + sTime + "." + count;
                eventId = parts[0] + "." + parts[1] + "." + parts[4] + "." + sTime + "." + count;
            }
            editor.putString("b2", visitId);
            editor.apply();

            // A new Ids object replaces the old one. When a visit is continued, "a2" is left as
            // stored.
            ids = new Ids(sessionId, visitId, eventId, deviceId);
        } catch (Exception ex) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!",
                               ex);
        }
    }
}
