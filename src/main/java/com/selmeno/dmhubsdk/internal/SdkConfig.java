/*
 * Builds the SDK settings from an optional Configuration and the app's manifest meta data. Each
 * value comes from the Configuration when its field is non-null, otherwise from meta data,
 * otherwise from a built-in default. It tracks the current appId and a map from app ids to
 * endpoints; replaceAppId switches the id and adds its endpoint while the old entries stay. A
 * shared instance is created through create by DMHubCore under instanceLock. The class also
 * supplies SSL socket factories and the internet-permission check.
 */
package com.selmeno.dmhubsdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.selmeno.dmhubsdk.Configuration;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SdkConfig {

    public final String pushAppKey;
    public final String jpushAppKey;
    public final long flushInterval;
    public final long bulkUploadLimit;
    public final boolean uploadOnlyWifi;
    public final long activeTimeout;
    public final long maxBackgroundDuration;
    public final long dataExpiration;
    public final long minActiveDuration;
    /**
     * Entries are added here and in replaceAppId, and this class never removes them, so an id that
     * was replaced still resolves.
     */
    public final Map<String, String> endpoints = new HashMap<String, String>();
    /**
     * Default TLS factory built in the constructor; null if the system reported no SSL support.
     */
    public SSLSocketFactory socketFactory;
    public final static Object instanceLock = new Object();
    public static SdkConfig instance = null;
    /**
     * Mutable current id; null when neither source gave a non-empty value.
     */
    public String appId;
    /**
     * Static, so each construction overwrites it for the whole process.
     */
    public static boolean debugLogging;

    /**
     * When the current appId's endpoint contains "dmhub", a fresh SSL context with default
     * managers is built on each call. On failure, and for any other endpoint, the factory built in
     * the constructor is returned.
     */
    public SSLSocketFactory getSocketFactory() {
        String endPoint = getEndpoint(appId);
        if (endPoint.contains("dmhub")) {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return socketFactory;
    }


    public static SdkConfig create(Context context, Configuration config) {
        String packageName = context.getPackageName();
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Missing meta data becomes an empty Bundle, so every lookup falls back to its
            // default; an unknown package becomes an unchecked exception.
            Bundle configBundle = app.metaData;
            return new SdkConfig(null == configBundle ? new Bundle() : configBundle, config);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Can't configure DMHubSDK with package name: " + packageName, e);
        }
    }

    /**
     * Returns false both when the permission is denied and when the package manager or name is
     * null; the two cases log different messages.
     */
    public static boolean hasInternetPermission(Context context) {
        boolean hasPermission = false;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        if (null != packageManager && null != packageName) {
            int result = packageManager.checkPermission("android.permission.INTERNET", packageName);
            if (PackageManager.PERMISSION_GRANTED != result) {
                SdkLogger.logPermissionMissing("android.permission.INTERNET", "DMHubSDK will not work at all!");
            } else {
                hasPermission = true;
            }
        } else {
            SdkLogger.logWarning("DMHubSDK.Config", "Can't check configuration when using a Context with null packageManager or packageName!");
        }
        return hasPermission;
    }

    public SdkConfig(Bundle configBundle, Configuration config) {
        SSLSocketFactory factory;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            SdkLogger.logInfo("DMHubSDK.Config", "System has no SSL support. Built-in events endpoint will not be available.", e);
            factory = null;
        }
        this.socketFactory = factory;

        if (null != config && null != config.debug) {
            // Unboxes a non-null Boolean; only a null field defers to meta data.
            debugLogging = config.debug;
        } else {
            debugLogging = configBundle.getBoolean("com.selmeno.dmhubsdk.config.EnableDebugLogging", false);
        }

        // Only raises verbosity: false never lowers a level set earlier.
        if (debugLogging) {
            SdkLogger.setLevel(Log.VERBOSE);
        }

        String appId;
        if (null != config && null != config.appId) {
            appId = config.appId;
        } else {
            // Meta data is trimmed, so "   " becomes empty and leaves appId null; an empty
            // config.appId is not trimmed but also ends up null.
            appId = configBundle.getString("com.selmeno.dmhubsdk.config.DMHubSDKAppId", "").trim();
        }
        if (appId.isEmpty()) {
            SdkLogger.logError("DMHubSDK.Config", "Could not get valid DMHubSDKAppId from meta data, this must be configured! Please get it from DMHub!");
            this.appId = null;
        } else {
            this.appId = appId;
        }

        String endpoint;
        if (null != config && null != config.endpoint) {
            endpoint = config.endpoint;
        } else {
            endpoint = configBundle.getString("com.selmeno.dmhubsdk.config.Endpoint", "").trim();
        }

        // An endpoint is stored only when an appId exists, and an empty one is replaced by the
        // built-in default.
        if (null != this.appId) {
            this.endpoints.put(this.appId, endpoint.isEmpty() ? "https://api.selmeno.com" : endpoint);
        }

        if (null != config && null != config.flushInterval) {
            this.flushInterval = config.flushInterval;
        } else {
            // Meta-data values are read with getInt, so only integer entries apply; the default is
            // 30000.
            this.flushInterval = configBundle.getInt("com.selmeno.dmhubsdk.config.FlushInterval", 30000);
        }

        long tempBulkLimit;
        if (null != config && null != config.bulkUploadLimit) {
            tempBulkLimit = config.bulkUploadLimit;
        } else {
            tempBulkLimit = configBundle.getInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 40);
        }

        // Anything above 50 drops to 40, not to 50: 60 becomes 40, while 50 and lower values,
        // including 0 or negatives, are kept.
        if (tempBulkLimit > 50) {
            tempBulkLimit = 40;
        }

        this.bulkUploadLimit = tempBulkLimit;

        if (null != config && null != config.uploadOnlyWifi) {
            this.uploadOnlyWifi = config.uploadOnlyWifi;
        } else {
            this.uploadOnlyWifi = configBundle.getBoolean("com.selmeno.dmhubsdk.config.UploadOnlyWifi", false);
        }

        if (null != config && null != config.minimumActiveDuration) {
            this.minActiveDuration = config.minimumActiveDuration;
        } else {
            this.minActiveDuration = configBundle.getInt("com.selmeno.dmhubsdk.config.MinimumActiveDuration", 1000 * 10);
        }

        if (null != config && null != config.activeTimeoutDuration) {
            this.activeTimeout = config.activeTimeoutDuration;
        } else {
            // The default Integer.MAX_VALUE applies when neither source sets it.
            this.activeTimeout = configBundle.getInt("com.selmeno.dmhubsdk.config.ActiveTimeoutDuration", Integer.MAX_VALUE);
        }

        if (null != config && null != config.maximumBackgroundDuration) {
            this.maxBackgroundDuration = config.maximumBackgroundDuration;
        } else {
            this.maxBackgroundDuration = configBundle.getInt("com.selmeno.dmhubsdk.config.MaximumBackgroundDuration", 1000 * 30);
        }

        if (null != config && null != config.dataExpiration) {
            this.dataExpiration = config.dataExpiration;
        } else {
            // 1000*60*60*24*5 = 432000000, which fits in an int and is five days when read as
            // milliseconds.
            this.dataExpiration = configBundle.getInt("com.selmeno.dmhubsdk.config.DataExpiration", 1000 * 60 * 60 * 24 * 5);
        }

        String jpushKey;
        if (null != config && null != config.jpushAppKey) {
            jpushKey = config.jpushAppKey;
        } else {
            // Push keys default to an empty string, never null, when meta data lacks them.
            jpushKey = configBundle.getString("JPUSH_APPKEY", "").trim();
        }
        this.jpushAppKey = jpushKey;

        String getuiAppKey;
        if (null != config && null != config.getuiAppKey) {
            getuiAppKey = config.getuiAppKey;
        } else {
            getuiAppKey = configBundle.getString("PUSH_APPKEY", "").trim();
        }
        this.pushAppKey = getuiAppKey;

        SdkLogger.logVerbose("DMHubSDK.Config", toString());
    }

    /**
     * A null or empty argument means the current appId. An unknown id also falls back: with
     * endpoints {A: x} and current id A, getEndpoint("B") returns x.
     */
    public String getEndpoint(String appId) {
        String endpoint = null;
        if (null == appId || appId.isEmpty()) {
            endpoint = this.endpoints.get(this.appId);
        } else {
            endpoint = this.endpoints.get(appId);
        }
        if (null != endpoint) {
            return endpoint;
        } else {
            return this.endpoints.get(this.appId);
        }
    }

    /**
     * Returns null and changes nothing for a null or empty id, for an endpoint not starting with
     * "http", or for the current id. Otherwise it returns {old id, old endpoint}, and both may be
     * null when none was configured.
     */
    public String[] replaceAppId(String appId, String endpoint) {
        if (null == appId || appId.isEmpty() || null == endpoint || !endpoint.startsWith("http")) {
            return null;
        }

        if (appId.equals(this.appId)) {
            return null;
        }

        String oldAppId = this.appId;
        String oldEndpoint = this.endpoints.get(oldAppId);
        this.appId = appId;
        this.endpoints.put(appId, endpoint);

        return new String[]{oldAppId, oldEndpoint};
    }

    @Override
    public String toString() {
        final String BR = "\n";

        StringBuilder ret = new StringBuilder();
        // Lists only some fields; timeouts, expiration and push keys are left out.
        ret.append("DMHubSDK (").append("2.0.3").append(") configured with:").append(BR);
        ret.append("    DMHubSDKAppId: ").append(appId).append(BR);
        ret.append("    EnableDebugLogging: ").append(debugLogging).append(BR);
        ret.append("    Endpoint: ").append(endpoints.get(appId)).append(BR);
        ret.append("    FlushInterval: ").append(flushInterval).append(BR);
        ret.append("    BulkUploadLimit: ").append(bulkUploadLimit).append(BR);
        ret.append("    UploadOnlyWifi: ").append(uploadOnlyWifi).append(BR);
        ret.append("    MaximumBackgroundDuration: ").append(maxBackgroundDuration).append(BR);
        return ret.toString();
    }
}
