/*
 * Receives broadcasts that carry an accessibility event type, package name and content-change
 * flags, and turns them into two outputs: rate-limited user-activity notifications and app-focus
 * transitions (camera, screen-on or generic). onReceive reads the extras, passes events that have
 * a package to handleWindowEvent, then forwards input-like types to notifyUserActivity.
 * handleWindowEvent sorts the package by its FilterStore category and calls one of the focus
 * methods; these share appInFocus and pendingApp, so each focus callback fires only on a real
 * change. Packages of category eConditionalScreenOnApp are parked in pendingApp, and
 * MusicActivityPoller decides them by checking audio playback every 2 seconds.
 */
package com.brilavan.android.screenbuddy.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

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
  /**
   * Camera and screen-on callbacks fire only when the focused package changes; the generic
   * callback fires only when a camera or screen-on app was in focus.
   */
  protected interface AppFocusListener {
    public void onCameraAppFocused();
    public void onGenericAppFocused();
    public void onScreenOnAppFocused();
  }
  /**
   * Called at most once per 500 ms window by notifyUserActivity.
   */
  protected interface UserActivityListener {
    public void onUserActivity();
  }
  private Context context = null;
  private UserActivityListener listener = null;
  private AppFocusListener focusListener = null;
  private Handler handler = new Handler();
  /**
   * Starting at -1 lets the first event through, since any real clock value minus -1 is at least
   * 500.
   */
  private long lastUserActivityTime = -1;
  private FilterStore appFilter = null;
  private FilteredAppSyncHelper poller = null;
  private MusicActivityPoller musicPoller = new MusicActivityPoller();
  /**
   * Package of the camera or screen-on app currently treated as focused; null means a generic app
   * is in front.
   */
  private String appInFocus = null;
  /**
   * Conditional screen-on package waiting for the audio check; it stays set between polls while no
   * music plays.
   */
  private String pendingApp = null;
  private FileLogger log = new FileLogger("ScreenBuddy-AccessibilityEventHandler");

  protected AccessibilityEventHandler(Context context, UserActivityListener listener, AppFocusListener focusListener) {
    this.context = context;
    this.listener = listener;
    this.focusListener = focusListener;
  }
  /**
   * Together with schedulePoll this keeps at most one poller run queued on the handler.
   */
  private void cancelPendingPoll() { handler.removeCallbacks(musicPoller); }
  private synchronized void handleWindowEvent(final int type, final String packageName, final int changeType) {
    if (focusListener != null) {
      // Create the app filter on first use
      if (appFilter == null) {
        // Built on the first event instead of in the constructor, and only when a focus listener
        // exists.
        appFilter = new FilterStore(context);
        poller = new FilteredAppSyncHelper(context, appFilter);
        // Register the default camera application so that it is recognised when it comes into focus
        try {
          // The package that handles the still-image camera intent is tagged eCameraApp, so that
          // focusing the default camera fires onCameraAppFocused. A lookup failure is only logged.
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
      // A window-state change whose flags include pane-disappeared ends any special focus,
      // whatever the package.
      if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        && (changeType & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED)
        == AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) {
        onGenericAppInFocus(true);
      } else if (!"com.android.systemui".equals(packageName) && (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        || type == AccessibilityEvent.TYPE_VIEW_FOCUSED || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        || type == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)) {
        // Refresh the app filters
        poller.refresh();
        // Figure out what category this application is in
        ValueParser appFilterType = appFilter.getFilterType(packageName);
        // Content and notification events from a conditional app are not decided at once; audio
        // playback decides them later.
        if ((type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
          || type == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
          && appFilterType == ValueParser.eConditionalScreenOnApp) {
          // Wait a short while and use audio playback to decide whether the app keeps the screen on
          if (pendingApp == null || !pendingApp.equals(packageName)) {
            // Only a new pending package schedules a poll. Each repeated call to schedulePoll
            // would cancel and re-post the 2-second timer, so an app that changes its content all
            // the time would otherwise never be checked.
            log.debug(packageName + ", AppFilterType = " + appFilterType);
            pendingApp = packageName;
            schedulePoll();
          }
        } else if (type != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
          // Notification-state events from other categories reach here only to be dropped, and no
          // focus change results.
          if (appInFocus == null) {
            log.debug(packageName + ", AppFilterType = " + appFilterType);
          }
          // Video players, always-screen-on apps and user-included apps are all handled as
          // screen-on apps.
          if (appFilterType == ValueParser.eVideoPlayer || appFilterType == ValueParser.eAlwaysScreenOnApp || appFilterType ==
          ValueParser.eUserInclude) {
            onScreenOnAppInFocus(packageName);
          } else if (appFilterType == ValueParser.eCameraApp) {
            onCameraAppInFocus(packageName);
          } else if (appFilterType != ValueParser.eSystemIgnore) {
            // Any other category, including a conditional app seen through a window-state or
            // view-focus event, resets focus; eSystemIgnore leaves the current focus untouched.
            onGenericAppInFocus(true);
          }
        }
      } else if (type == AccessibilityEvent.TYPE_ANNOUNCEMENT && packageName.equals("com.android.systemui")) {
        // Announcements from the system UI end special focus; onReceive's null check makes
        // packageName non-null here.
        onGenericAppInFocus(true);
      }
    }
  }
  /**
   * Returns true only when the package differs from appInFocus. Camera and screen-on apps share
   * appInFocus, so moving from a screen-on app to a camera app with another package still fires.
   */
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
  /**
   * Does nothing when nothing is focused, so repeated generic events give one callback. With
   * false, the poller keeps pendingApp and polling goes on through silent periods.
   */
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
  /**
   * Sets the new focus and clears pendingApp. When called from the poller, this clearing stops
   * further polling because schedulePoll then posts nothing.
   */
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
  /**
   * Called from handleWindowEvent, from the poller after each run and from onUserPresent; it
   * always cancels first, then posts a 2-second check only while an app is pending.
   */
  private synchronized void schedulePoll() {
    cancelPendingPoll();
    if (pendingApp != null) {
      handler.postDelayed(musicPoller, 2000);
    }
  }
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing type extra reads as 0, which is handled below as plain user activity.
    int type = intent.getIntExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_TYPE, 0);
    String packageName = intent.getStringExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_PACKAGE);
    int changeType = intent.getIntExtra(AccessibilityServiceCore.EXTRA_ACCESSIBILITY_EVENT_CONTENT_CHANGE, 0);
    log.debug("onAccessibilityEvent, " + packageName + " [" + type
      + (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED ? ("/" + changeType) : "") + "]");
    if (type == 0) {
      // No event type given, treat as user activity
      notifyUserActivity();
    } else {
      // First check for launch/focus events (that require immediate handling)
      if (packageName != null) {
        // Runs before the user-activity check, so focus callbacks for an event fire before
        // onUserActivity for the same event.
        handleWindowEvent(type, packageName, changeType);
      }
      // Then forward input-related event types as user activity
      if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED || type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        || type == AccessibilityEvent.TYPE_VIEW_SELECTED || type == AccessibilityEvent.TYPE_VIEW_SCROLLED
        || type == AccessibilityEvent.TYPE_VIEW_CLICKED || type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
        || type == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER || type == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
        || type == AccessibilityEvent.TYPE_GESTURE_DETECTION_START
        || type == AccessibilityEvent.TYPE_GESTURE_DETECTION_END
        || type == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
        || type == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END
        || type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START
        || type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END
        || type == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
        notifyUserActivity();
      }
    }
  }

  /**
   * Repeating runnable that rechecks the pending app. It registers for screen events on its first
   * run: after that, turning the screen off cancels the queued check and unlocking reschedules it.
   */
  private class MusicActivityPoller implements Runnable, ScreenHelper.ScreenListener {
    private AudioManager audioManager = null;
    private ScreenHelper screenHelper = null;

    @Override public void onScreenOn() { }
    @Override public void onUserPresent() { schedulePoll(); }
    @Override public void onScreenOff() { cancelPendingPoll(); }
    @Override public void onConfigurationChanged(boolean isRotated) {}
    @Override public void onTimeoutChanged() { }
    /**
     * Example: with music playing and no app focused, the pending app becomes the screen-on app
     * and pendingApp is cleared, so the poller stops. With no music, focus resets while pendingApp
     * is kept, and the poller runs again in 2 seconds.
     */
    @Override public void run() {
      if (audioManager == null) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
      }
      if (screenHelper == null) {
        screenHelper = new ScreenHelper(context);
        screenHelper.setListener(this);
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
