/*
 * Connects a Cordova web layer to the DMHub SDK. execute routes each named action from JavaScript
 * to a handler, which reads positional arguments from the JSONArray, calls the matching static
 * DMHubSDK method and answers through the CallbackContext. The mHasInit flag is the only shared
 * state: initSdk sets it, and every other action except clearIdentity replies NO_INIT until it is
 * set, so initSdk must come first. Most replies are JSON objects carrying an errcode, plus errmsg
 * on failure. Argument-read failures and uncaught exceptions reach the error callback as plain
 * strings instead.
 */
package com.velvavio.dmhub.cordova.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selmeno.dmhubsdk.Configuration;
import com.selmeno.dmhubsdk.DMHubSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMHubCDVPlugin extends CordovaPlugin {
    /**
     * Log tag for the per-key debug output in handleTrackMap.
     */
    public static final String TAG = "DMHubCDVSDK";

    /**
     * Becomes true on the first initSdk call that reaches DMHubSDK.init and is never reset. It
     * lives on this plugin instance, while the SDK calls it gates are static.
     */
    private boolean mHasInit = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Matches action names exactly and case-sensitively. Unknown names return false, which Cordova
     * reports as an invalid action. Known names always return true, even when the handler failed.
     * Any exception thrown inside a handler is caught and sent to the error callback as the text
     * "<action> call fail,<message>". So each handler must answer the callback itself on every
     * path that does not throw.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            if ("initSdk".equals(action)) {
                handleInitSdk(args, callbackContext);
            } else if ("setIdentity".equals(action)) {
                handleSetIdentity(args, callbackContext);
            } else if ("currentIdentity".equals(action)) {
                handleCurrentIdentity(callbackContext);
            } else if ("clearIdentity".equals(action)) {
                // clearIdentity is handled inline and, unlike the other identity and tracking
                // actions, does not check mHasInit before calling the SDK.
                JSONObject errorObj = new JSONObject();
                DMHubSDK.clearIdentity();
                errorObj.put("errcode", Code.SUCCESS);
                callbackContext.success(errorObj);
            } else if ("trackMap".equals(action)) {
                handleTrackMap(args, callbackContext);
            } else if ("track".equals(action)) {
                handleTrack(args, callbackContext);
            } else if ("trackOpenView".equals(action)) {
                handleTrackOpenView(args, callbackContext);
            } else if ("trackExitView".equals(action)) {
                handleTrackExitView(args, callbackContext);
            } else {
                return false;
            }
        } catch (Exception e) {
            onError(callbackContext, action + " call fail," + e.getMessage());
        }

        return true;
    }

    /**
     * Looks up the package name through PackageManager for the given context; any failure prints
     * the stack trace and yields null. Both static helpers are synchronized on the class, so they
     * never run at the same time.
     */
    public static synchronized String getPackageName(Context context) {
        String retval = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            retval = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Resolves the application label through its string resource id. When the manifest label is a
     * literal string rather than a resource, labelRes is 0 and getString throws; the method then
     * prints the stack trace and returns null.
     */
    public static synchronized String getAppName(Context context) {
        String retval = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            retval = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Sends a plain string, not a JSON object, so JavaScript error handlers may receive either
     * shape.
     */
    private void onError(CallbackContext callbackContext, String error) {
        callbackContext.error(error);
    }

    // args[0] is an optional JSON object holding the SDK configuration options
    private void handleInitSdk(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the first call configures and initialises the SDK. Later calls skip straight to the
        // SUCCESS reply and ignore their arguments.
        if (!mHasInit) {
            // Stays null when args is empty or its first element is not a JSON object;
            // DMHubSDK.init then receives a null configuration.
            Configuration conf = null;
            if (args != null && args.length() > 0) {
                Object obj = args.opt(0);
                if (obj instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) obj;
                    Configuration.Builder builder = new Configuration.Builder();
                    // Each option is read in its own try block, so the error names the failing
                    // key. isNull is true both for a missing key and for an explicit JSON null,
                    // and either way the builder keeps its default. The first unreadable option
                    // returns before mHasInit is set, so initSdk can be retried. For example,
                    // {"debug": "yes"} fails getBoolean and replies "Failed to read parameter
                    // debug,...".
                    try {
                        if (!jsonObj.isNull("debug")) {
                            builder.setDebug(jsonObj.getBoolean("debug"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter debug," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("appId")) {
                            builder.setAppId(jsonObj.getString("appId"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter appId," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("endpoint")) {
                            builder.setEndpoint(jsonObj.getString("endpoint"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter endpoint," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("flushInterval")) {
                            // getLong throws for a value that cannot be read as a number, such as
                            // "soon". That ends the call with the flushInterval error, and no
                            // later options are read.
                            builder.setFlushInterval(jsonObj.getLong("flushInterval"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter flushInterval," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("bulkUploadLimit")) {
                            builder.setBulkUploadLimit(jsonObj.getLong("bulkUploadLimit"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter bulkUploadLimit," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("uploadOnlyWifi")) {
                            builder.setUploadOnlyWifi(jsonObj.getBoolean("uploadOnlyWifi"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter uploadOnlyWifi," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("minimumActiveDuration")) {
                            builder.setMinimumActiveDuration(jsonObj.getLong("minimumActiveDuration"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter minimumActiveDuration," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("maximumBackgroundDuration")) {
                            builder.setMaximumBackgroundDuration(jsonObj.getLong("maximumBackgroundDuration"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter maximumBackgroundDuration," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("activeTimeoutDuration")) {
                            builder.setActiveTimeoutDuration(jsonObj.getLong("activeTimeoutDuration"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter activeTimeoutDuration," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("dataExpiration")) {
                            builder.setDataExpiration(jsonObj.getLong("dataExpiration"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter dataExpiration," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("jpushAppKey")) {
                            builder.setJpushAppKey(jsonObj.getString("jpushAppKey"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter jpushAppKey," + e.getMessage());
                        return;
                    }
                    try {
                        if (!jsonObj.isNull("getuiAppKey")) {
                            builder.setGetuiAppKey(jsonObj.getString("getuiAppKey"));
                        }
                    } catch (Exception e) {
                        onError(callbackContext, "Failed to read parameter getuiAppKey," + e.getMessage());
                        return;
                    }

                    conf = builder.build();
                }
            }
            mHasInit = true;
            DMHubSDK.init(cordova.getActivity(), conf);
        }
        JSONObject errorObj = new JSONObject();
        errorObj.put("errcode", Code.SUCCESS);
        callbackContext.success(errorObj);
    }

    private void handleSetIdentity(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();

        // Checks run in a fixed order: NO_INIT first, then PARAM_ERROR as a JSON error object when
        // fewer than two arguments arrive. Arguments after the second are ignored.
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else if (args.length() > 1) {
            String identityType;
            try {
                // getString turns non-string JSON values into text, so a numeric identity value 42
                // reaches the SDK as "42".
                identityType = args.getString(0);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter identityType," + e.getMessage());
                return;
            }
            String identityValue;
            try {
                identityValue = args.getString(1);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter identityValue," + e.getMessage());
                return;
            }
            DMHubSDK.setIdentity(identityType, identityValue);
            errorObj.put("errcode", Code.SUCCESS);
            callbackContext.success(errorObj);
        } else {
            errorObj.put("errcode", Code.PARAM_ERROR);
            errorObj.put("errmsg", "Invalid arguments");
            callbackContext.error(errorObj);
        }
    }

    private void handleCurrentIdentity(CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();
        // A missing identity is still sent through the success callback, with errcode
        // RECORD_NOT_EXIST and no type or value keys. JavaScript must therefore check errcode
        // rather than rely on which callback fired.
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else {
            DMHubSDK.DMHubIdentity identity = DMHubSDK.currentIdentity();
            if (identity != null) {
                errorObj.put("errcode", Code.SUCCESS);
                errorObj.put("type", identity.getType());
                errorObj.put("value", identity.getValue());
                callbackContext.success(errorObj);
            } else {
                errorObj.put("errcode", Code.RECORD_NOT_EXIST);
                errorObj.put("errmsg", "currentIdentity is null");
                callbackContext.success(errorObj);
            }
        }
    }

    private void handleTrack(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();
        // Uses the same guard order as the other tracking handlers: NO_INIT first, then
        // PARAM_ERROR when no event id is passed. Only the first argument is read.
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else if (args.length() > 0) {
            String eventId;
            try {
                eventId = args.getString(0);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter eventId," + e.getMessage());
                return;
            }
            DMHubSDK.track(eventId);
            errorObj.put("errcode", Code.SUCCESS);
            callbackContext.success(errorObj);
        } else {
            errorObj.put("errcode", Code.PARAM_ERROR);
            errorObj.put("errmsg", "Invalid arguments");
            callbackContext.error(errorObj);
        }
    }

    /**
     * Requires an event id at index 0 and a properties object at index 1. If the value at index 1
     * is not a JSON object, getJSONObject fails and the call ends with the properties error
     * string.
     */
    private void handleTrackMap(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else if (args.length() > 1) {
            String eventId;
            try {
                eventId = args.getString(0);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter eventId," + e.getMessage());
                return;
            }
            JSONObject jsonObject;
            try {
                jsonObject = args.getJSONObject(1);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter properties," + e.getMessage());
                return;
            }

            // Copies only the top-level keys into a HashMap. Nested objects and arrays stay as
            // org.json JSONObject and JSONArray values, and a JSON null is stored as the
            // JSONObject.NULL sentinel. An empty properties object yields an empty map, which is
            // still passed to trackMap.
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Log.d(TAG, "key: " + key);
                map.put(key, jsonObject.get(key));
            }

            DMHubSDK.trackMap(eventId, map);
            errorObj.put("errcode", Code.SUCCESS);
            callbackContext.success(errorObj);
        } else {
            errorObj.put("errcode", Code.PARAM_ERROR);
            errorObj.put("errmsg", "Invalid arguments");
            callbackContext.error(errorObj);
        }
    }

    /**
     * Passes the view name at index 0 to the SDK. This handler keeps no record of open views, so
     * nothing here checks that it is paired with a trackExitView call.
     */
    private void handleTrackOpenView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else if (args.length() > 0) {
            String viewName;
            try {
                viewName = args.getString(0);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter viewName," + e.getMessage());
                return;
            }
            DMHubSDK.trackOpenView(viewName);
            errorObj.put("errcode", Code.SUCCESS);
            callbackContext.success(errorObj);
        } else {
            errorObj.put("errcode", Code.PARAM_ERROR);
            errorObj.put("errmsg", "Invalid arguments");
            callbackContext.error(errorObj);
        }
    }

    /**
     * Mirrors handleTrackOpenView, with the same checks and reply shapes, and differs only in the
     * SDK method it calls.
     */
    private void handleTrackExitView(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject errorObj = new JSONObject();
        if (!mHasInit) {
            errorObj.put("errcode", Code.NO_INIT);
            errorObj.put("errmsg", "Sdk no init");
            callbackContext.error(errorObj);
        } else if (args.length() > 0) {
            String viewName;
            try {
                viewName = args.getString(0);
            } catch (Exception e) {
                onError(callbackContext, "Failed to read parameter viewName," + e.getMessage());
                return;
            }
            DMHubSDK.trackExitView(viewName);
            errorObj.put("errcode", Code.SUCCESS);
            callbackContext.success(errorObj);
        } else {
            errorObj.put("errcode", Code.PARAM_ERROR);
            errorObj.put("errmsg", "Invalid arguments");
            callbackContext.error(errorObj);
        }
    }

}
