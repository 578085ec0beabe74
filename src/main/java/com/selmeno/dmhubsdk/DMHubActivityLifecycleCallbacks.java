/*
 * Tracks when the app goes to the foreground or background from activity callbacks and turns these
 * moves into session events through the core. A resume after background starts a new session and,
 * if the gap since the stored end time reaches the maximum background duration, sends the open
 * event, push info and device info again. A pause schedules a task on the main looper 500 ms
 * later; unless a resume cancels it, the task marks the app as background, stores the end time
 * under "d1", tracks an active-duration event when the session length is in range, and flushes.
 * The session start and last active time are static, so all instances share them.
 */
package com.selmeno.dmhubsdk;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.selmeno.dmhubsdk.internal.DeviceInfoCollector;
import com.selmeno.dmhubsdk.internal.DMHubCore;
import com.selmeno.dmhubsdk.internal.SdkConfig;
import com.selmeno.dmhubsdk.internal.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DMHubActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks  {


  /**
   * The static times are set only while still null, so a later instance neither restarts the
   * session nor tracks a second open; the first instance reads the stored time and tracks an open.
   */
  public DMHubActivityLifecycleCallbacks(final DMHubCore core) {
    this.core = core;
    this.settings = core.getConfig();
    if (sessionStartTime == null) {
      sessionStartTime = System.currentTimeMillis();
    }
    if (lastActiveTime == null) {
      lastActiveTime = core.getStore().getStoredTime();
      core.trackOpen();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Clearing paused here makes a background task that was already posted do nothing if it still
    // runs.
    this.paused = false;
    final boolean wasBackground = !this.inForeground;
    this.inForeground = true;

    // Cancels the pending pause task, so moving between activities within 500 ms does not count as
    // leaving the app.
    if (this.pendingBackgroundTask != null) {
      this.handler.removeCallbacks(this.pendingBackgroundTask);
    }

    if (wasBackground) {
      sessionStartTime = System.currentTimeMillis();
      final SharedPreferences preferences = this.core.store.prefs;
      long storedTime = 0L;
      try {
        storedTime = preferences.getLong("d1", 0L);
      } catch (Exception e) {
        // Unreadable preferences fall back to 0
      }
      lastActiveTime = storedTime;
      // Times are milliseconds: with a stored end of 10,000, a resume at 70,000 and
      // maxBackgroundDuration 60,000, the gap of 60,000 counts as a new open; a missing stored
      // time of 0 always gives a large gap.
      if (sessionStartTime - lastActiveTime >= this.settings.maxBackgroundDuration) {
        this.core.setUtm();
        this.core.trackWithTarget("open_mobile_app", DeviceInfoCollector.getAppLabel(this.core.appContext));
        this.core.sendPushInfo("both", null);
        this.core.sendDeviceInfo();
      }
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    this.paused = true;

    if (this.pendingBackgroundTask != null) {
      this.handler.removeCallbacks(this.pendingBackgroundTask);
    }

    // The task checks both flags: a resume in between sets paused to false, and inForeground stops
    // a second background transition from running.
    this.handler.postDelayed(this.pendingBackgroundTask = new Runnable() {
      @Override
      public void run() {
        if (inForeground && paused) {
          inForeground = false;

          final long endSessionTime = System.currentTimeMillis();
          final SharedPreferences preferences = core.store.prefs;
          try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("d1", endSessionTime);
            editor.apply();
          } catch (Exception e) {
            SdkLogger.logError("DMHubSDK.Spf", "Couldn't write internal DMHubSDK shared preferences!", e);
          }

          final long sessionLength = endSessionTime - sessionStartTime;
          // A session shorter than minActiveDuration, or at least activeTimeout long, is not
          // reported, but the flush below still runs.
          if (sessionLength >= settings.minActiveDuration && sessionLength < settings.activeTimeout) {
            try {
              JSONObject properties = new JSONObject();
              properties.put("activeDuration", sessionLength);
              properties.put("targetName", DeviceInfoCollector.getAppLabel(core.appContext));
              core.track("mobile_app_resign_active", properties, true);
            } catch (JSONException e) {
              // The event is skipped if its properties can't be built
            }
          }
          core.flush();
        }
      }
    }, 500L);
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }


  public final DMHubCore core;
  public final SdkConfig settings;
  /**
   * Posts to the main looper, the thread on which Android delivers these lifecycle callbacks.
   */
  public Handler handler = new Handler(Looper.getMainLooper());
  public static Long sessionStartTime;
  public static Long lastActiveTime;
  /**
   * Starts true, so the first resume after creation is not treated as a return from the
   * background.
   */
  public boolean inForeground = true;
  public Runnable pendingBackgroundTask;
  public boolean paused;

}
