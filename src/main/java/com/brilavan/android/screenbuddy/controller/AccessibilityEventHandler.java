package com.brilavan.android.screenbuddy.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;

import app.util.FileLogger;
import app.util.device.ScreenHelper;

import com.brilavan.android.screenbuddy.ValueParser;
import com.brilavan.android.screenbuddy.data.FilterStore;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;

/**
 * Processing and filtering of AccessibilityEvents generated from the system, returning high-level application focus
 * events and input activity events.
 */
public class AccessibilityEventHandler extends BroadcastReceiver {
  protected interface AppFocusListener {
    public void onCameraAppFocused();
    public void onGenericAppFocused();
    public void onScreenOnAppFocused();
  }
  protected interface UserActivityListener {
    public void onUserActivity();
  }
  private Context context = null;
  private UserActivityListener listener = null;
  private AccessibilityEventHandler.AppFocusListener focusListener = null;
  private Handler handler = new Handler();
  private long lastUserActivityTime = -1;
  private FilterStore appFilter = null;
  private FilteredAppSyncHelper poller = null;
  private MusicActivityPoller musicPoller = new MusicActivityPoller();
  private String appInFocus = null;
  private String pendingApp = null;
  private FileLogger log = new FileLogger("ScreenBuddy-AccessibilityEventHandler");

  protected AccessibilityEventHandler(Context context, UserActivityListener listener, AccessibilityEventHandler
    .AppFocusListener focusListener) {
    this.context = context;
    this.listener = listener;
    this.focusListener = focusListener;
  }
  private void cancelPendingPoll() { handler.removeCallbacks(musicPoller); }
  private synchronized void handleWindowEvent(final int type, final String packageName, final int changeType) {
    if (focusListener != null) {
      // Create the app filter on first use
      if (appFilter == null) {
        appFilter = new FilterStore(context);
        poller = new FilteredAppSyncHelper(context, appFilter);
        // Register the default camera application so that it is recognised when it comes into focus
        try {
          Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
          ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
          if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
              String camPackage = activityInfo.packageName;
              if (camPackage != null && !camPackage.isEmpty()) {
                appFilter.setFilterType(camPackage, ValueParser.eCameraApp);
              }
            }
          }
        } catch (Exception ex) {
          log.errorWithThrowable("determineAndHandleIfSpecialAppInFocus", ex);
        }
      }
      // Event types: 32 window state changed, 8 view focused, 2048 window content changed,
      // 64 notification state changed, 16384 announcement
      if (type == 32 && (changeType & 0x20) == 0x20) {
        onGenericAppInFocus(true);
      } else if (!"com.android.systemui".equals(packageName) && (type == 32 || type == 8 || type == 2048
        || type == 64)) {
        // Refresh the app filters
        poller.refresh();
        // Figure out what category this application is in
        ValueParser appFilterType = appFilter.getFilterType(packageName);
        if ((type == 2048 || type == 64) && appFilterType == ValueParser.eConditionalScreenOnApp) {
          // Wait a short while and use audio playback to decide whether the app keeps the screen on
          if (pendingApp == null || !pendingApp.equals(packageName)) {
            log.debug(packageName + ", AppFilterType = " + appFilterType);
            pendingApp = packageName;
            schedulePoll();
          }
        } else if (type != 64) {
          if (appInFocus == null) {
            log.debug(packageName + ", AppFilterType = " + appFilterType);
          }
          if (appFilterType == ValueParser.eVideoPlayer || appFilterType == ValueParser.eAlwaysScreenOnApp || appFilterType ==
          ValueParser.eUserInclude) {
            onScreenOnAppInFocus(packageName);
          } else if (appFilterType == ValueParser.eCameraApp) {
            onCameraAppInFocus(packageName);
          } else if (appFilterType != ValueParser.eSystemIgnore) {
            onGenericAppInFocus(true);
          }
        }
      } else if (type == 16384 && packageName.equals("com.android.systemui")) {
        onGenericAppInFocus(true);
      }
    }
  }
  private synchronized boolean onCameraAppInFocus(String packageName) {
    boolean isChanged = false;
    if (!packageName.equals(appInFocus)) {
      log.debug("onAccessibilityEvent, CameraAppInFocus");
      appInFocus = packageName;
      pendingApp = null;
      isChanged = true;
      if (focusListener != null) {
        focusListener.onCameraAppFocused();
      }
    }
    return isChanged;
  }
  private synchronized void onGenericAppInFocus(boolean clearPendingApp) {
    if (appInFocus != null) {
      log.debug("onAccessibilityEvent, GenericAppInFocus = " + appInFocus + ", " + pendingApp);
      appInFocus = null;
      if (clearPendingApp) {
        pendingApp = null;
      }
      if (focusListener != null) {
        focusListener.onGenericAppFocused();
      }
    }
  }
  private synchronized boolean onScreenOnAppInFocus(String packageName) {
    boolean isChanged = false;
    if (!packageName.equals(appInFocus)) {
      log.debug("onAccessibilityEvent, ScreenOnAppInFocus, " + packageName);
      appInFocus = packageName;
      pendingApp = null;
      isChanged = true;
      if (focusListener != null) {
        focusListener.onScreenOnAppFocused();
      }
    }
    return isChanged;
  }
  private synchronized void notifyUserActivity() {
    long now = System.currentTimeMillis();
    // Notify at most once every 500ms (or when the clock has gone backwards)
    if ((now - lastUserActivityTime) >= 500 || lastUserActivityTime > now) {
      if (listener != null) {
        listener.onUserActivity();
      }
      lastUserActivityTime = now;
    }
  }
  private synchronized void schedulePoll() {
    cancelPendingPoll();
    if (pendingApp != null) {
      handler.postDelayed(musicPoller, 2000);
    }
  }
  @Override
  public void onReceive(Context context, Intent intent) {
    int type = intent.getIntExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_TYPE, 0);
    String packageName = intent.getStringExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_PACKAGE);
    int changeType = intent.getIntExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_CONTENT_CHANGE, 0);
    log.debug("onAccessibilityEvent, " + packageName + " [" + type + (type == 32 ? ("/" + changeType) : "") + "]");
    if (type == 0) {
      // No event type given, treat as user activity
      notifyUserActivity();
    } else {
      // First check for launch/focus events (that require immediate handling)
      if (packageName != null) {
        handleWindowEvent(type, packageName, changeType);
      }
      // Then forward input-related event types as user activity
      if (type == 4194304 || type == 32 || type == 4 || type == 4096 || type == 1 || type == 2 || type == 128
        || type == 256 || type == 262144 || type == 524288 || type == 512 || type == 1024 || type == 1048576
        || type == 2097152 || type == 16384) {
        notifyUserActivity();
      }
    }
  }

  private class MusicActivityPoller implements Runnable, ScreenHelper.ScreenListener {
    private AudioManager audioManager = null;
    private ScreenHelper musicDetector = null;

    @Override public void onScreenOn() { }
    @Override public void onUserPresent() { schedulePoll(); }
    @Override public void onScreenOff() { cancelPendingPoll(); }
    @Override public void onConfigurationChanged(boolean isPortrait) {}
    @Override public void onTimeoutChanged() { }
    @Override public void run() {
      if (audioManager == null) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      }
      if (musicDetector == null) {
        musicDetector = new ScreenHelper(context);
        musicDetector.setListener(this);
      }
      if (pendingApp != null) {
        if (audioManager.isMusicActive()) {
          // Treat the pending app as a screen-on app while music is playing
          if (appInFocus == null) {
            onScreenOnAppInFocus(pendingApp);
          }
        } else {
          onGenericAppInFocus(false); // Keep the pending app so that polling continues
        }
        schedulePoll();
      }
    }
  }
}
