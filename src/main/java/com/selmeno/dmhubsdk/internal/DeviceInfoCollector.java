/*
 * Gathers device and app facts for the DMHub SDK. An instance caches the app version, OS version,
 * screen metrics, NFC and telephony features, and the last known location in public fields that
 * each refresh() call overwrites. canUpload checks the active network to decide whether an upload
 * may start now. The static collect builds the identifier map from build fields, the Android ID,
 * and the IMEI and MAC when their permissions are granted.
 */
package com.selmeno.dmhubsdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoCollector {

    public static final Object instanceLock = new Object();
    public static DeviceInfoCollector instance;

    public final Context context;
    /**
     * The object is final and refresh copies into it with setTo, so any reference held elsewhere
     * sees the new values.
     */
    public final DisplayMetrics displayMetrics = new DisplayMetrics();
    public String appVersion;
    /**
     * Boxed types let null stand for "could not be read".
     */
    public Integer appVersionCode;
    public String osVersion;
    public Boolean hasNfc;
    public Boolean hasTelephony;
    public Double latitude;
    public Double longitude;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    //重新读取应用版本、系统版本、屏幕、硬件特性与位置
    public void refresh() {
        osVersion = Build.VERSION.RELEASE;
        displayMetrics.setTo(context.getResources().getDisplayMetrics());

        PackageManager packageManager = context.getPackageManager();
        // Without a PackageManager the feature flags become null. appVersion and appVersionCode
        // are not touched, so they keep whatever an earlier refresh stored.
        if (null == packageManager) {
            hasNfc = null;
            hasTelephony = null;
        } else {
            hasNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
            hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            try {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
                appVersionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                SdkLogger.logWarning("DMHubSDK.Device", "Can't read the version of package " + context.getPackageName());
            }
        }

        Location location = null;
        // Either location permission is enough to try the providers.
        if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are asked, and the newest fix by getTime wins. For
                // example, a gps fix at time 100 and a network fix at time 200 give the network
                // fix.
                for (String provider : locationManager.getProviders(true)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (null != last && (null == location || last.getTime() > location.getTime())) {
                        location = last;
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a SecurityException or a null LocationManager, drops the
                // whole location instead of keeping a partial choice.
                location = null;
            }
        }
        // Both coordinates become null when there is no permission, no fix or an error. An earlier
        // location is never carried over.
        latitude = null == location ? null : location.getLatitude();
        longitude = null == location ? null : location.getLongitude();
    }

    public boolean canUpload(boolean uploadOnlyWifi) {
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            // Without network-state permission the network cannot be inspected, so only the
            // setting decides: uploads are allowed unless they are limited to Wi-Fi.
            return !uploadOnlyWifi;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null == connectivityManager ? null : connectivityManager.getActiveNetworkInfo();
        if (null == activeNetwork || !activeNetwork.isConnected()) {
            return false;
        }
        // With a connected network this returns true, except that a Wi-Fi-only setting also needs
        // TYPE_WIFI. A connected mobile network with uploadOnlyWifi set therefore gives false.
        return !uploadOnlyWifi || activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean hasPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        // A missing PackageManager counts as the permission not being granted.
        return null != packageManager
                && PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission, context.getPackageName());
    }

    //设备标识与型号，随每个事件和设备信息上报
    public static Map<String, String> collect(Context context) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is left out when the platform returns null.
        if (null != androidId) {
            info.put("androidId", androidId);
        }
        // Build.SERIAL reads Build.UNKNOWN when no serial is available, and that placeholder is
        // not sent.
        if (!Build.UNKNOWN.equals(Build.SERIAL)) {
            info.put("serial", Build.SERIAL);
        }
        // One try covers both lookups. If the IMEI read throws, the MAC is skipped, and the map is
        // returned with whatever was already added.
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = null == manager ? null : manager.getDeviceId();
                if (null != imei) {
                    info.put("imei", imei);
                }
            }
            if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                // The Wi-Fi service is taken from the application context rather than from the
                // context passed in.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String mac = null == wifiManager ? null : wifiManager.getConnectionInfo().getMacAddress();
                if (null != mac) {
                    info.put("mac", mac);
                }
            }
        } catch (Exception e) {
            SdkLogger.logInfo("DMHubSDK.Device", "Can't read the device identifiers", e);
        }
        return info;
    }
}
