/*
 * Serves as the static entry point for the SDK. Each init variant builds the shared core and
 * stores it in sCore, and the other static methods go through that core, logging an error or doing
 * nothing while it is still null. The tracking methods reject a null or empty name with a warning,
 * build JSON properties where needed, and call the core's track with the automatic flag set to
 * false. The identity methods read or replace the core's identity. The push callbacks pass
 * notifications and client ids to the core or to its message worker.
 */
package com.selmeno.dmhubsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.selmeno.dmhubsdk.internal.DMHubCore;
import com.selmeno.dmhubsdk.internal.SdkLogger;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class DMHubSDK {
  public static final String LOGTAG = "DMHubSDK";

  /**
   * Null until one of the init calls runs; every other static method here checks it before use.
   */
  public static DMHubCore sCore;

  /**
   * Holds an identity's type and value; clearIdentity and currentIdentity return it.
   */
  public static class DMHubIdentity {
    public String type;
    public String value;

    public DMHubIdentity(String type, String value) {
      this.type = type;
      this.value = value;
    }

    public String getType() {
      return type;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * The enabled flag is ignored; this works the same as init(context).
   */
  @Deprecated
  public static void init(Context context, boolean enabled) {
    init(context);
  }

  public static void init(Context context) {
    sCore = DMHubCore.getInstance(context, null);
  }

  public static void init(Context context, Configuration configuration) {
    sCore = DMHubCore.getInstance(context, configuration);
  }

  /**
   * Uses a separate core factory, initPrivate, that takes an explicit app id and endpoint in place
   * of a Configuration.
   */
  public static void init(Context context, String appId, String endpoint) {
    sCore = DMHubCore.initPrivate(context, appId, endpoint);
  }

  public static void setIdentity(String type, String value) {
    if (sCore != null) {
      sCore.setIdentity(type, value);
    } else {
      SdkLogger.logError(LOGTAG, "Please don't set identity before initialized! Ignore set identity with type(" + type + ") and value(" + value + ")");
    }
  }

  /**
   * Returns the identity set before clearing, or null when the SDK has not been initialised;
   * clearing sets both type and value to null on the core.
   */
  public static DMHubIdentity clearIdentity() {
    DMHubIdentity identity = null;
    if (sCore != null) {
      identity = sCore.getIdentity();
      sCore.setIdentity(null, null);
    }
    return identity;
  }

  public static DMHubIdentity currentIdentity() {
    return sCore != null ? sCore.getIdentity() : null;
  }

  public static void reset(String appId, String endpoint) {
    if (sCore != null) {
      sCore.reset(appId, endpoint);
    }
  }

  /**
   * Unlike reset(appId, endpoint), this keeps the shared app id, requests a flush, then queues an
   * identity change with null type and value.
   */
  public static void reset() {
    if (sCore != null) {
      sCore.flush();
      sCore.messages.queueSetIdentity(new AnalyticsMessages.SetIdentityDescription(
              System.currentTimeMillis(),
              DMHubCore.sharedConfig.appId,
              null,
              null,
              false
      ));
    }
  }

  public static void track(String eventId) {
    if (eventId != null && !eventId.isEmpty()) {
      if (sCore != null) {
        sCore.track(eventId, null, false);
      } else {
        SdkLogger.logError(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ")");
      }
    } else {
      SdkLogger.logWarning(LOGTAG, "Please don't track event with empty eventId!");
    }
  }

  public static void track(String eventId, JSONObject properties) {
    if (eventId != null && !eventId.isEmpty()) {
      if (sCore != null) {
        sCore.track(eventId, properties, false);
      } else {
        SdkLogger.logError(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ") and properties json: " + properties);
      }
    } else {
      SdkLogger.logWarning(LOGTAG, "Please don't track event with empty eventId!");
    }
  }

  /**
   * A null map tracks with no properties; a map with a null key makes the JSONObject constructor
   * throw NullPointerException, so the event is dropped with a warning.
   */
  public static void trackMap(String eventId, Map<String, Object> properties) {
    if (eventId != null && !eventId.isEmpty()) {
      if (sCore != null) {
        if (properties == null) {
          sCore.track(eventId, null, false);
        } else {
          try {
            JSONObject json = new JSONObject(properties);
            sCore.track(eventId, json, false);
          } catch (final NullPointerException e) {
            SdkLogger.logWarning("DMHubSDK.Core", "Can't have null keys in the properties of trackMap!");
          }
        }
      } else {
        SdkLogger.logError(LOGTAG, "Please don't track event before initialized! Ignore track event with eventId(" + eventId + ") and properties map: " + properties);
      }
    } else {
      SdkLogger.logWarning(LOGTAG, "Please don't track event with empty eventId!");
    }
  }

  /**
   * Tracks "open_mobile_view" with the view name as targetName; a JSON error skips the event
   * silently.
   */
  public static void trackOpenView(String viewName) {
    if (viewName != null && !viewName.isEmpty()) {
      if (sCore != null) {
        try {
          if (!viewName.isEmpty()) {
            JSONObject properties = new JSONObject();
            properties.put("targetName", viewName);
            sCore.track("open_mobile_view", properties, false);
          }
        } catch (JSONException e) {
          // The event is skipped if its properties can't be built
        }
      } else {
        SdkLogger.logError(LOGTAG, "Please don't track open view before initialized! Ignore track open view with viewName(" + viewName + ")");
      }
    } else {
      SdkLogger.logWarning(LOGTAG, "Please don't track open view with empty viewName!");
    }
  }

  /**
   * Tracks "exit_mobile_view" with the view name as targetName, with the same checks as
   * trackOpenView.
   */
  public static void trackExitView(String viewName) {
    if (viewName != null && !viewName.isEmpty()) {
      if (sCore != null) {
        try {
          if (!viewName.isEmpty()) {
            JSONObject properties = new JSONObject();
            properties.put("targetName", viewName);
            sCore.track("exit_mobile_view", properties, false);
          }
        } catch (JSONException e) {
          // The event is skipped if its properties can't be built
        }
      } else {
        SdkLogger.logError(LOGTAG, "Please don't track exit view before initialized! Ignore track exit view with viewName(" + viewName + ")");
      }
    } else {
      SdkLogger.logWarning(LOGTAG, "Please don't track exit view with empty viewName!");
    }
  }

  /**
   * The factory goes onto the shared static config and not onto sCore, but it is accepted only
   * after init.
   */
  public static void setSSLSocketFactory(SSLSocketFactory socketFactory) {
    if (sCore != null) {
      DMHubCore.sharedConfig.socketFactory = socketFactory;
    } else {
      SdkLogger.logError(LOGTAG, "Please don't set SSLSocketFactory before initialized! Ignore set SSLSocketFactory with " + socketFactory);
    }
  }

  /**
   * To determine whether the app is running in the foreground, you can call this method.
   * This method will return true when the app is in the foreground, otherwise false will be returned.
   *
   * 判断app是否在前台
   */
  public static boolean isAppInForeground() {
    // Returns false before init, when the core has no lifecycle callbacks, or below Ice Cream
    // Sandwich; otherwise it reflects the callbacks' foreground flag.
    boolean inForeground = false;
    if (sCore != null) {
      DMHubActivityLifecycleCallbacks callbacks = sCore.lifecycleCallbacks;
      inForeground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && callbacks != null && callbacks.inForeground;
    }
    return inForeground;
  }

  /**
   * Wraps the intent, the current time and the shared app id in a JPUSH_NOTIFICATION message and
   * enqueues it on the core's worker with no delay, so the broadcast itself does no processing.
   */
  public static void onJPushReceiveBroadcast(Intent intent) {
    if (DMHubSDK.sCore != null) {
      AnalyticsMessages.JpushNotiDescription description = new AnalyticsMessages.JpushNotiDescription(
              System.currentTimeMillis(),
              DMHubCore.sharedConfig.appId,
              intent
      );
      // Hand the push notification over to the analytics worker
      Message message = Message.obtain();
      message.what = AnalyticsMessages.JPUSH_NOTIFICATION;
      message.obj = description;
      DMHubSDK.sCore.messages.worker.enqueue(message, 0L);
    }
  }

  public static void onGeTuiReceiveClientId(String clientId) {
      if (sCore != null) {
        sCore.sendPushInfo("getui", clientId);
      }
  }

  /**
   * An arrival is sent with a null payload, while onGeTuiReceiveMessageData passes the payload
   * text.
   */
  public static void onGeTuiNotificationMessageArrived(String clientId, String messageId) {
    if (sCore != null) {
      sCore.sendGetuiNoti(clientId, messageId, null);
    }
  }

  /**
   * A null payload is dropped; otherwise the bytes are decoded with the platform default charset
   * before sending.
   */
  public static void onGeTuiReceiveMessageData(String clientId, String messageId, byte[] payload) {
    if (sCore != null) {
      if (payload != null) {
        sCore.sendGetuiNoti(clientId, messageId, new String(payload));
      }
    }
  }
}
