/*
 * Runs as both a bound and a started Android service that keeps the screen on while a user is
 * detected, and wakes or locks it using the proximity sensor, motion sensor, front camera and
 * accessibility events. initialize() must run first, because every helper field stays null until
 * then; it wires the screen, call and battery helpers back to this service and registers three
 * broadcast receivers, and releaseResources() undoes this. Screen, call and focus events funnel
 * into refreshKeepScreenOn(), which posts ScreenTimeoutTask at the dim delay; that task attaches
 * this service to the camera helper, whose callbacks drive notifications, ProximityCountdown,
 * wakeScreen() and lockScreen(). All timed work shares one Handler and reads the shared focus
 * mode, countdown state and preference-backed flags checked by isFeatureEnabled().
 */
package com.brilavan.android.screenbuddy.controller;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import app.util.FileLogger;
import app.util.PermissionHelper;
import app.util.device.ScreenHelper;
import app.util.device.TelephonyHelper;
import app.util.overlay.WarningDisplay;
import app.util.overlay.WarningOverlay;
import com.brilavan.android.screenbuddy.AnalyticsApplication;
import com.brilavan.android.screenbuddy.R;
import com.brilavan.android.screenbuddy.analytics.AnalyticsTracker;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceTouch;
import com.brilavan.android.screenbuddy.controller.DeviceAdmin.DeviceAdminHelper;
import com.brilavan.android.screenbuddy.view.ViewActivity;

public class ControllerService extends Service
        implements CameraCallback,
                   MotionSensorHelper.MotionListener,
                   ScreenHelper.ScreenListener,
                   TelephonyHelper.CallStateListener,
                   BatteryHelper.BatteryListener
{
    /**
     * Set only at the end of initialize() and cleared in releaseResources(). It keeps initialize()
     * from running twice, since both onBind and onStartCommand call it, and limits receiver
     * unregistering to receivers that were actually registered.
     */
    private boolean               created           = false;
    private IBinder               binder            = new LocalBinder();
    private SharedPreferences     prefs             = null;
    private NotificationManager   notificationManager = null;
    private PowerManager          powerManager      = null;
    private DeviceAdminHelper     deviceAdmin       = null;
    private PermissionHelper      permissionChecker = null;
    private ScreenHelper          screenMonitor     = null;
    private TelephonyHelper       callMonitor       = null;
    private BatteryHelper         batteryMonitor    = null;
    private ProximitySensorHelper proximitySensor   = null;
    private MotionSensorHelper    motionSensor      = null;
    private AccessibilityEventHandler accessibilityObserver = null;
    private CameraHelper          scanner           = null;
    /**
     * Every delayed task below is posted on this one handler, so removeCallbacks with the same
     * task instance cancels the pending run.
     */
    private Handler               handler           = new Handler();  // UI Thread
    /**
     * The tasks and listeners are single long-lived instances, because removeCallbacks and
     * setListener(null) only match the exact object that was posted or registered.
     */
    private ScreenTimeoutTask     screenTimeoutTask   = new ScreenTimeoutTask();
    private ScanTimeoutTask       scanTimeoutTask     = new ScanTimeoutTask();
    private ClearNotificationTask dismissTask         = new ClearNotificationTask();
    private InteractionListener   interactionListener = new InteractionListener();
    private AppFocusListener      focusListener       = new AppFocusListener();
    private AccessibilityReceiver accessibilityReceiver = new AccessibilityReceiver();
    private PowerStateReceiver    powerReceiver     = new PowerStateReceiver();
    private ShutdownReceiver      shutdownReceiver  = new ShutdownReceiver();
    private ProximityCountdown    proximityCountdown = new ProximityCountdown();
    private WarningDisplay        warningDisplay    = null;
    private WarningOverlay        warningOverlay    = null;
    private FileLogger            log               = new FileLogger("ScreenBuddy-ControllerService");

    /**
     * Serves as the notification channel id, as the channel's visible name and as a log tag in
     * ShutdownReceiver.
     */
    private static final String  NOTIFICATION_CHANNEL_ID = "ScreenBuddy-ControllerService";
    /**
     * The general id carries the scanning and detection status; each showNotification replaces it,
     * and dismissTask clears it after TIMEOUT_CLEAR_NOTIFICATION_MILLIS. In this class the alert
     * id is only cancelled, by cancelAlertNotification.
     */
    private static final int NOTIFICATION_ID_GENERAL     = 1;
    private static final int NOTIFICATION_ID_ALERT    = 2;

    private static final String KEY_FIRST_USED       = "FIRST_USED";
    private static final String KEY_TIME_LOG_ANALYTICS  = "TIME_LOG_ANALYTICS";

    private static final long  TIMEOUT_CLEAR_NOTIFICATION_MILLIS =       1 * 1000;  // 1  sec
    /**
     * Deadline for the next camera preview frame: scheduleScanTimeout re-posts scanTimeoutTask on
     * every frame, so the failure report fires only after 2 s pass without a frame.
     */
    private static final long  INTERVAL_AUTO_REPEAT              =       2 * 1000;  // 2  sec

    /**
     * Length of the on-screen countdown that ProximityCountdown starts after the camera reports a
     * potential detection.
     */
    private static final long  DELAY_BEFORE_AUTO_LOCK            =       5 * 1000;  // 5  sec

    /**
     * Feature analytics are sent at most once per 24 h (86,400,000 ms), measured from the
     * timestamp stored under KEY_TIME_LOG_ANALYTICS.
     */
    private static final long  ANALYTICS_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Inputs to getDimDelay(): the scan starts a third of the screen-off timeout before the screen
     * would go off, bounded to between 5 and 15 seconds.
     */
    private static final float TIMEOUT_RATIO      = 1.0f / 3;
    private static final long  TIMEOUT_MAX_MILLIS = (15 * 1000);
    private static final long  TIMEOUT_MIN_MILLIS = (5 * 1000);

    /**
     * These strings are the SharedPreferences keys read by isFeatureEnabled and written by
     * setFeatureEnabled, and featureKey() turns them into analytics keys; changing a value orphans
     * settings that are already stored.
     */
    private static final String FEATURE_ACCESSIBILITY_CORE   = "ACCESSIBILITY_CORE";
    private static final String FEATURE_KEEP_SCREEN_ON_SCAN  = "KEEP_SCREEN_ON_SCAN";
    private static final String FEATURE_INTERACTION_STATUS   = "INTERACTION_STATUS";

    private static final String FEATURE_SIMULATE_TOUCH         = "SIMULATE_TOUCH";

    private static final String FEATURE_LOCK_SCREEN_PROXIMITY  = "LOCK_SCREEN_PROXIMITY";
    private static final String FEATURE_WAKE_SCREEN_PROXIMITY  = "WAKE_SCREEN_PROXIMITY";
    private static final String FEATURE_SAFETY_LOCK_UTILIZED         = "SAFETY_LOCK_UTILIZED";
    private static final String FEATURE_ACTION_AUTO_WAKE                = "ACTION_AUTO_WAKE";

    private static final String FEATURE_WAKE_SCREEN_MOTION     = "WAKE_SCREEN_MOTION";

    /**
     * Selects the icon and text in buildNotification. eUnknown has no case there, and it also
     * forces the builder without a channel id on Android O and later.
     */
    private enum ScanState
    {
        eScanning,
        eScanDetected,
        eInteractionDetected,
        eUnknown
    }

    /**
     * Category of the foreground app as reported by AccessibilityEventHandler; stored in
     * AppFocusListener.mode and read by the timeout task, refreshKeepScreenOn, wakeScreen and
     * onActionDetected. toString gives a two-letter code, or null for eGeneric.
     */
    private enum FocusMode
    {
        eGeneric,
        eScreenOnApp,
        eCameraApp;

        @Override
        public String toString()
        {
            if(this == eScreenOnApp)
            {
                return "SA";
            }

            else if(this == eCameraApp)
            {
                return "CA";
            }

            else
            {
                return null;
            }
        }
    }

    /**
     * isFeatureEnabled returns false for every key while the accessibility service is off, so a
     * change in that service's state re-arms the keep-screen-on timer under the new answers.
     */
    private class AccessibilityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            FileLogger.logDebug("ScreenBuddy-AccessibilityServiceObserver(Service)", "onReceive");
            refreshKeepScreenOn();
        }
    }

    /**
     * Mirrors the power-save and device-idle states into AnalyticsTracker feature flags. The API
     * checks match the platform levels where isPowerSaveMode (21) and isDeviceIdleMode (23) exist.
     */
    private class PowerStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int  apiLevel  = Build.VERSION.SDK_INT;

            if(intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            {
                if(apiLevel >= Build.VERSION_CODES.LOLLIPOP)
                {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
                    boolean          status  = powerManager.isPowerSaveMode();

                    log.debug("isPowerSaveMode = " + status);

                    if(status)
                    {
                        tracker.setFeatureActive("POWER_SAVE");
                    }

                    else
                    {
                        tracker.clearFeatureActive("POWER_SAVE");
                    }
                }
            }

            else if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
            {
                if(apiLevel >= Build.VERSION_CODES.M)
                {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
                    boolean          status  = powerManager.isDeviceIdleMode();

                    log.debug("isDeviceIdleMode = " + status);

                    if(status)
                    {
                        tracker.setFeatureActive("DEVICE_IDLE");
                    }

                    else
                    {
                        tracker.clearFeatureActive("DEVICE_IDLE");
                    }
                }
            }
        }
    }

    /**
     * Stops the analytics tracker when the device announces shutdown; other actions are only
     * logged.
     */
    private class ShutdownReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            FileLogger.logDebug(NOTIFICATION_CHANNEL_ID, action);

            if(action.equals(Intent.ACTION_SHUTDOWN))
            {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
                tracker.stop();
            }
        }
    }

    /**
     * Holds the current focus mode. Each callback first stops any scan and removes the status
     * notification, so a scan started for the previous app never carries over.
     */
    private class AppFocusListener implements AccessibilityEventHandler.AppFocusListener
    {
        private FocusMode mode = FocusMode.eGeneric;

        @Override
        public void onCameraAppFocused()
        {
            log.debug("onCameraAppInFocus");
            mode = FocusMode.eCameraApp;
            stopScanning(false);
            // In a camera app, proximity watching is switched off and the keep-screen-on timer is
            // not re-armed here, so the service leaves the camera alone while that app is in
            // front.
            proximitySensor.disable();
            refreshStatus();
        }

        @Override
        public void onGenericAppFocused()
        {
            log.debug("onGenericAppInFocus");
            mode = FocusMode.eGeneric;
            stopScanning(false);
            refreshKeepScreenOn();
            updateProximityWatch();
            refreshStatus();
        }

        @Override
        public void onScreenOnAppFocused()
        {
            log.debug("onScreenOnAppInFocus");
            mode = FocusMode.eScreenOnApp;
            stopScanning(false);
            refreshKeepScreenOn();
            updateProximityWatch();
            refreshStatus();
        }
    }

    /**
     * User activity counts only while the screen is unlocked. It restarts the keep-screen-on timer
     * and posts the interaction status, which showNotification displays only when
     * INTERACTION_STATUS is enabled.
     */
    private class InteractionListener implements AccessibilityEventHandler.UserActivityListener
    {
        //----------------------------------------------------------------------------------------
        // AccessibilityEventHandler.UserActivityListener
        //----------------------------------------------------------------------------------------

        @Override
        public void onUserActivity()
        {
            if(screenMonitor.isScreenUnlocked())
            {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance(ControllerService.this);
                tracker.logEvent("ACCESSIBILITY");

                refreshKeepScreenOn();
                showNotification(ScanState.eInteractionDetected);
            }
        }
    }

    /**
     * Fires at the dim delay set by refreshKeepScreenOn. In generic apps with no call active, it
     * registers this service as the scanner's listener, and the camera callbacks below then report
     * to it. In screen-on apps with no countdown running, it skips the camera: it wakes the screen
     * and re-arms itself. In camera-app mode, neither branch runs.
     */
    private class ScreenTimeoutTask implements Runnable
    {
        //----------------------------------------------------------------------------------------
        // Runnable
        //----------------------------------------------------------------------------------------

        @Override
        public synchronized void run()
        {
            log.debug("ScreenTimeoutPreventionRunnable");

            // make sure the screen has not been locked since activating this monitor
            if(screenMonitor.isScreenUnlocked())
            {
                if((focusListener.mode == FocusMode.eGeneric) && callMonitor.isCallIdle())
                {
                    scanner.setListener(ControllerService.this);
                }

                else if((focusListener.mode == FocusMode.eScreenOnApp) && !proximityCountdown.hasCountdown())
                {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(ControllerService.this);
                    tracker.logEvent("CAMERA_AVOID");

                    wakeScreen();
                    refreshKeepScreenOn();
                }
            }
        }
    }

    private class ClearNotificationTask implements Runnable
    {
        @Override
        public void run()
        {
            notificationManager.cancel(NOTIFICATION_ID_GENERAL);
        }
    }

    /**
     * Posted 2 s after each preview frame; if no newer frame re-posts it first, it asks the
     * scanner to report a camera failure.
     */
    private class ScanTimeoutTask implements Runnable
    {
        //----------------------------------------------------------------------------------------
        // Runnable
        //----------------------------------------------------------------------------------------

        @Override
        public void run()
        {
            log.debug("ScanTimeoutRunnable");
            scanner.reportCameraFailure();
        }
    }

    /**
     * On-screen countdown started after a potential camera detection. remainingMillis is -1 when
     * idle and otherwise counts down in 500 ms steps. While it runs, the proximity sensor reports
     * to this object, and a proximity action ends it as a user interaction. onCameraSucceeded
     * stops it, and onCameraFailed during a countdown locks the screen.
     */
    private class ProximityCountdown implements Runnable, ProximitySensorHelper.ActionCallback
    {
        private long remainingMillis = -1;

        /**
         * Stays true from start() until stop(), including after the ticks have reached 0 and
         * stopped re-posting.
         */
        private boolean hasCountdown()
        {
            return (remainingMillis >= 0);
        }

        private synchronized void start(long intervalMillis)
        {
            // Clears any earlier countdown first, so only one tick chain and one sensor callback
            // exist at a time.
            stop();

            remainingMillis = intervalMillis;
            proximitySensor.setCallback(this);

            // proximityCountdown is this same instance, so the first tick runs on the next handler
            // pass and shows the full count at once.
            handler.post(proximityCountdown);
        }

        private synchronized void stop()
        {
            handler.removeCallbacks(this);
            proximitySensor.setCallback(null);

            remainingMillis = -1;

            warningOverlay.hide();
        }

        //----------------------------------------------------------------------------------------
        // ProximitySensorHelper.ActionCallback
        //----------------------------------------------------------------------------------------

        @Override
        public void onActionDetected()
        {
            stop();
            handleDetection(false);
        }

        //----------------------------------------------------------------------------------------
        // Runnable
        //----------------------------------------------------------------------------------------

        @Override
        public synchronized void run()
        {
            // If the screen is off or a call is active, the tick neither updates the overlay nor
            // re-posts, and remainingMillis stays at or above 0 until stop() is called.
            if(screenMonitor.isScreenOn() && callMonitor.isCallIdle())
            {
                if(remainingMillis > 0)
                {
                    // Rounds up to whole seconds, so each number is shown for two ticks: from 5000
                    // the overlay shows 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, then remainingMillis reaches
                    // 0 and the ticks stop.
                    int seconds = (int)Math.ceil((float)remainingMillis / 1000.0f);

                    warningOverlay.show(String.format(getString(R.string.warning_proximity_covered), Integer.toString(seconds)),
                            getResources().getColor(R.color.foreground),
                            warningDisplay.toPixels(0.01f));

                    remainingMillis -= 500;

                    handler.postDelayed(proximityCountdown, 500);
                }
            }
        }
    }

    /**
     * Returned from onBind so that clients in the same process can call this service's public
     * methods directly.
     */
    public class LocalBinder extends Binder
    {
        public ControllerService getService()
        {
            return ControllerService.this;
        }
    }

    //--------------------------------------------------------------------------------------------

    private long getDimDelay()
    {
        // Worked examples of the result: a 30 s timeout gives 10 s and a delay of 20 s; 60 s gives
        // 20 s, capped to 15 s, and a delay of 45 s; 10 s gives 3333 ms, rounded to 3 s and raised
        // to 5 s, and a delay of 5 s.
        long askedInterval;
        long interval = screenMonitor.getScreenOffTimeout();

        // a third of the screen timeout, rounded down to whole seconds and clamped
        askedInterval = (long)(interval * TIMEOUT_RATIO);

        askedInterval = (askedInterval / 1000) * 1000;

        if(askedInterval > TIMEOUT_MAX_MILLIS)
        {
            askedInterval = TIMEOUT_MAX_MILLIS;
        }

        else if(askedInterval < TIMEOUT_MIN_MILLIS)
        {
            askedInterval = TIMEOUT_MIN_MILLIS;
        }

        log.debug("screen timeout = " + interval + ", dim delay = " + (interval - askedInterval));

        // With a screen timeout under 5 s the result is negative; Handler.postDelayed treats that
        // as no delay, so the timeout task runs at once.
        return interval - askedInterval;
    }

    private void cancelDismissTask()
    {
        handler.removeCallbacks(dismissTask);
    }

    private void cancelScanTimeout()
    {
        handler.removeCallbacks(scanTimeoutTask);
    }

    /**
     * With keepNotification true, only the scan and the pending timeout are cancelled, and any
     * status notification stays until dismissTask clears it. With false, both the notification and
     * its pending dismissal are removed.
     */
    private synchronized void stopScanning(boolean keepNotification)
    {
        scanner.setListener(null);
        handler.removeCallbacks(screenTimeoutTask);

        if(!keepNotification)
        {
            cancelDismissTask();
            notificationManager.cancel(NOTIFICATION_ID_GENERAL);
        }
    }

    /**
     * Each helper is checked for null because helpers exist only after initialize(). Receivers are
     * unregistered only when created is true, since Context.unregisterReceiver throws for a
     * receiver that is not registered.
     */
    private synchronized void releaseResources()
    {
        log.debug("*** Service Destroying ***");

        if(motionSensor != null)
        {
            motionSensor.setListener(null);
        }

        if(screenMonitor != null)
        {
            screenMonitor.setListener(null);
        }

        if(callMonitor != null)
        {
            callMonitor.setListener(null);
        }

        if(batteryMonitor != null)
        {
            batteryMonitor.setListening(null);
        }

        if(proximitySensor != null)
        {
            proximitySensor.disable();
        }

        if(scanner != null)
        {
            scanner.setListener(null);
        }

        if(created)
        {
            unregisterReceiver(accessibilityReceiver);
            unregisterReceiver(powerReceiver);
            unregisterReceiver(shutdownReceiver);
            AccessibilityServiceCore.toggleDetection(this, accessibilityObserver, false);
        }

        if(warningOverlay != null)
        {
            warningOverlay.hide();
        }

        // Removing every pending callback cancels the timeout, scan, dismiss and countdown tasks
        // in one step. Resetting created lets a later initialize() build everything again.
        handler.removeCallbacksAndMessages(null);
        created = false;

        log.debug("*** Service Destroyed ***");
    }

    private String featureKey(String feature)
    {
        // For example, KEEP_SCREEN_ON_SCAN becomes feature_keep_screen_on_scan.
        return "feature_" + feature.toLowerCase();
    }

    @SuppressLint("NewApi")
    private Notification buildNotification(ScanState scanState)
    {
        PendingIntent pendingIntent;
        Intent        intent;

        intent = new Intent(this, ViewActivity.class);
        // Tapping the status opens ViewActivity. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent for the same request code 0.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder notificationBuilder;
        int apiLevel = Build.VERSION.SDK_INT;

        // The channel created in initialize() is used on Android O and later, except for eUnknown.
        if((apiLevel >= Build.VERSION_CODES.O) && (scanState != ScanState.eUnknown))
        {
            notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        }

        else
        {
            notificationBuilder = new Notification.Builder(this);
        }

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentIntent(pendingIntent);
        // Ongoing, so the user cannot swipe the notification away; it disappears only through the
        // cancel calls in this class.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);

        switch(scanState)
        {
            case eScanning:
                notificationBuilder.setSmallIcon(R.drawable.status_scanning);
                notificationBuilder.setContentText(getString(R.string.scanning_user));
                break;

            case eScanDetected:
                notificationBuilder.setSmallIcon(R.drawable.status_scan_detected);
                notificationBuilder.setContentText(getString(R.string.user_detected));
                break;

            case eInteractionDetected:
                notificationBuilder.setSmallIcon(R.drawable.status_interaction_detected);
                notificationBuilder.setContentText(getString(R.string.interaction_detected));
                break;
        }

        if(apiLevel >= Build.VERSION_CODES.LOLLIPOP)
        {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return notificationBuilder.build();
    }

    /**
     * Shared by both detection paths: onCameraSucceeded passes true, and a proximity action during
     * the countdown passes false. Nothing happens once the screen is locked.
     */
    private void handleDetection(boolean onScan)
    {
        if(screenMonitor.isScreenUnlocked())
        {
            wakeScreen();
            // Proximity watching is re-evaluated before the keep-screen-on timer is re-armed, so
            // the next cycle starts from the current screen and call state.
            updateProximityWatch();
            refreshKeepScreenOn();

            if(onScan)
            {
                showNotification(ScanState.eScanDetected);
            }

            else
            {
                showNotification(ScanState.eInteractionDetected);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private synchronized void initialize()
    {
        // initialize() is synchronized and guarded by created, so the second of onBind and
        // onStartCommand does nothing.
        if(!created)
        {
            int level = Build.VERSION.SDK_INT;

            AnalyticsApplication.initialize();
            log.debug("*** Service Creating ***");

            prefs = getSharedPreferences("ScreenBuddy", Context.MODE_PRIVATE);

            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            powerManager        = (PowerManager)getSystemService(Context.POWER_SERVICE);
            deviceAdmin         = new DeviceAdminHelper(this, getString(R.string.device_admin));
            permissionChecker   = new PermissionHelper(this);
            screenMonitor       = new ScreenHelper(this);
            callMonitor         = new TelephonyHelper(this);
            batteryMonitor      = new BatteryHelper(this);
            proximitySensor     = new ProximitySensorHelper(this, screenMonitor);
            motionSensor        = new MotionSensorHelper(this);
            accessibilityObserver = new AccessibilityEventHandler(this, interactionListener, focusListener);
            scanner             = new CameraHelper(this);

            warningDisplay = new WarningDisplay(this);
            warningOverlay = new WarningOverlay(this,
                    getResources().getColor(R.color.warning),
                    14,
                    warningDisplay.toPixels(0.02f));

            // initialize the listener(s)
            screenMonitor.setListener(this);
            callMonitor.setListener(this);
            batteryMonitor.setListening(this);

            // apply persisted settings
            log.error("accessibility core = " + isFeatureEnabled(FEATURE_ACCESSIBILITY_CORE));

            // This arms the first keep-screen-on cycle, and it needs prefs, screenMonitor,
            // callMonitor and scanner to be set already.
            refreshKeepScreenOn();

            // register BroadcastReceiver for Accessibility service
            IntentFilter accessibilityFilter = new IntentFilter();
            accessibilityFilter.addAction(AccessibilityServiceCore.ACTION_SERVICE_STATE_CHANGED);
            registerReceiver(accessibilityReceiver, accessibilityFilter);

            // register BroadcastReceiver for Power service
            IntentFilter powerFilter = new IntentFilter();
            powerFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            powerFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(powerReceiver, powerFilter);

            IntentFilter shutdownFilter = new IntentFilter();
            shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(shutdownReceiver, shutdownFilter);

            if(level >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            // Set only after all three receivers are registered, so releaseResources unregisters
            // them only when they exist.
            created = true;

            AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
            tracker.setFeatureActive("SERVICE");

            log.debug("*** Service Created ***");
        }
    }

    private boolean isBatteryOptimizationIgnored()
    {
        // Battery optimizations exist only from Android M, so older devices count as already
        // exempt.
        boolean        ignored  = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

        if(!ignored)
        {
            ignored = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }

        return ignored;
    }

    /**
     * The overlay is hidden in any case, but the screen is locked only while device admin is
     * active; otherwise this call has no further effect.
     */
    private synchronized void lockScreen()
    {
        log.debug("attempting to lock screen");

        warningOverlay.hide();

        if(isDeviceAdminActive())
        {
            deviceAdmin.lockScreen();
        }
    }

    /**
     * For example, on the first run no timestamp is stored, lastMillis is 0 and the delta is far
     * above 24 h, so the event is sent. The timestamp is written only when the event is sent, so
     * while the accessibility core is off, every later call checks again.
     */
    private synchronized void logFeatureAnalytics()
    {
        long      nowMillis  = System.currentTimeMillis();
        long      lastMillis = prefs.getLong(KEY_TIME_LOG_ANALYTICS, 0);
        long      timeDelta  = nowMillis - lastMillis;
        boolean   track      = (timeDelta >= ANALYTICS_INTERVAL_MILLIS);
        boolean   coreOn     = isFeatureEnabled(FEATURE_ACCESSIBILITY_CORE);

        log.debug("logFeatureAnalytics, " + lastMillis + " (" + timeDelta + "/" + ANALYTICS_INTERVAL_MILLIS + ") = " + track + ", KEY_ACCESSIBILITY_CORE = " + coreOn);

        if(track && coreOn)
        {
            SharedPreferences.Editor editor = prefs.edit();
            Bundle bundle = new Bundle();

            // log our features
            bundle.putBoolean(featureKey(FEATURE_KEEP_SCREEN_ON_SCAN),    isFeatureEnabled(FEATURE_KEEP_SCREEN_ON_SCAN));
            bundle.putBoolean(featureKey(FEATURE_SIMULATE_TOUCH),         isFeatureEnabled(FEATURE_SIMULATE_TOUCH));
            bundle.putBoolean(featureKey(FEATURE_INTERACTION_STATUS),     isFeatureEnabled(FEATURE_INTERACTION_STATUS));
            bundle.putBoolean(featureKey(FEATURE_WAKE_SCREEN_PROXIMITY),  isFeatureEnabled(FEATURE_WAKE_SCREEN_PROXIMITY));
            bundle.putBoolean(featureKey(FEATURE_SAFETY_LOCK_UTILIZED),         isFeatureEnabled(FEATURE_SAFETY_LOCK_UTILIZED));
            bundle.putBoolean(featureKey(FEATURE_ACTION_AUTO_WAKE),             isFeatureEnabled(FEATURE_ACTION_AUTO_WAKE));

            bundle.putBoolean(featureKey(FEATURE_WAKE_SCREEN_MOTION),     isFeatureEnabled(FEATURE_WAKE_SCREEN_MOTION));
            bundle.putBoolean(featureKey(FEATURE_LOCK_SCREEN_PROXIMITY),  isFeatureEnabled(FEATURE_LOCK_SCREEN_PROXIMITY));

            AnalyticsApplication.logEvent("feature", bundle);

            editor.putLong(KEY_TIME_LOG_ANALYTICS, nowMillis);
            editor.commit();
        }
    }

    /**
     * Called when the battery reaches full or starts discharging from full. It deletes the log
     * file, resets every analytics flag, then marks the service and, if listening, the proximity
     * sensor as active again.
     */
    private synchronized void refreshServiceState()
    {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);

        FileLogger.deleteLogFile();
        tracker.clearAll();
        tracker.setFeatureActive("SERVICE");

        if(proximitySensor.isListening())
        {
            tracker.setFeatureActive("PROXIMITY_SENSOR");
        }

        refreshStatus();
    }

    /**
     * Cancel-then-post keeps a single pending clear, due 1 s after the most recent notification;
     * the state argument does not change the timing.
     */
    private synchronized void scheduleDismissTask(ScanState state)
    {
        cancelDismissTask();

        handler.postDelayed(dismissTask, TIMEOUT_CLEAR_NOTIFICATION_MILLIS);
    }

    private synchronized void scheduleScanTimeout()
    {
        cancelScanTimeout();

        handler.postDelayed(scanTimeoutTask, INTERVAL_AUTO_REPEAT);
    }

    /**
     * Central re-arming point. In generic mode the notification is kept so the user still sees the
     * last status. The timer is posted only when scanning is enabled, the screen is unlocked and
     * no call is active. With a 30 s timeout, the task runs 20 s later.
     */
    private synchronized void refreshKeepScreenOn()
    {
        long       interval;

        stopScanning((focusListener.mode == FocusMode.eGeneric));

        if(isFeatureEnabled(FEATURE_KEEP_SCREEN_ON_SCAN) &&
           screenMonitor.isScreenUnlocked()              &&
           callMonitor.isCallIdle())
        {
            // Accessibility event detection is switched on or off to match the core setting each
            // time the timer is armed; onScreenOff switches it off.
            AccessibilityServiceCore.toggleDetection(this, accessibilityObserver, isFeatureEnabled(FEATURE_ACCESSIBILITY_CORE));
            interval = getDimDelay();
            handler.postDelayed(screenTimeoutTask, interval);
        }
    }

    /**
     * Every call cancels the pending clear and schedules a new one, so scanning status refreshed
     * on each preview frame stays visible and is cleared 1 s after frames stop.
     */
    private synchronized void showNotification(ScanState state)
    {
        cancelDismissTask();

        if(state == ScanState.eInteractionDetected)
        {
            // The interaction status first removes any existing status, so with INTERACTION_STATUS
            // off the notification area is left empty.
            notificationManager.cancel(NOTIFICATION_ID_GENERAL);

            if(isFeatureEnabled(FEATURE_INTERACTION_STATUS))
            {
                notificationManager.notify(NOTIFICATION_ID_GENERAL, buildNotification(state));
            }
        }

        else
        {
            notificationManager.notify(NOTIFICATION_ID_GENERAL, buildNotification(state));
        }

        scheduleDismissTask(state);
    }

    /**
     * The sensor is always disabled first and then re-enabled in the mode that fits the current
     * state. With the screen on and no call active, it watches for locking, which requires device
     * admin through isFeatureEnabled. With the screen off, it watches for waking.
     */
    private void updateProximityWatch()
    {
        boolean  screenOn   = screenMonitor.isScreenOn();
        boolean  callIdle   = callMonitor.isCallIdle();

        proximitySensor.disable();

        if(screenOn && isFeatureEnabled(FEATURE_LOCK_SCREEN_PROXIMITY) && callIdle)
        {
            proximitySensor.enableDetection(this,
                    isFeatureEnabled(FEATURE_SAFETY_LOCK_UTILIZED),
                    isFeatureEnabled(FEATURE_ACTION_AUTO_WAKE));
        }

        else if(!screenOn && isFeatureEnabled(FEATURE_WAKE_SCREEN_PROXIMITY))
        {
            proximitySensor.enableDetection(this,
                    isFeatureEnabled(FEATURE_SAFETY_LOCK_UTILIZED),
                    isFeatureEnabled(FEATURE_ACTION_AUTO_WAKE));
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private void wakeScreen()
    {
        log.debug("attempting to wake screen");

        // The lock is acquired and released at once. ACQUIRE_CAUSES_WAKEUP turns the screen on,
        // and ON_AFTER_RELEASE restarts the user-activity timer so the screen does not go straight
        // back off.
        PowerManager.WakeLock wakeLock =  powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ScreenBuddy");
        wakeLock.acquire();
        wakeLock.release();

        // A touch is simulated only for generic apps on an unlocked screen, and only when
        // SIMULATE_TOUCH passes its dependency chain in isFeatureEnabled.
        if(isFeatureEnabled(FEATURE_SIMULATE_TOUCH) && screenMonitor.isScreenUnlocked() && (focusListener.mode == FocusMode.eGeneric))
        {
            AccessibilityServiceTouch.requestSimulateTouch(this);
        }
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public void onUserPresent()
    {
        // Once the device is unlocked, the motion listener is dropped, because motion only matters
        // while the screen is off.
        updateProximityWatch();
        motionSensor.setListener(null);
        refreshKeepScreenOn();
        refreshStatus();
    }

    @Override
    public void onScreenOn()
    {
        updateProximityWatch();
        refreshKeepScreenOn();
        motionSensor.setListener(null);
        refreshStatus();
        // Screen-on, screen-off and charging changes are the points where the 24 h analytics check
        // runs.
        logFeatureAnalytics();
    }

    @Override
    public void onScreenOff()
    {
        // The scan is stopped before proximity switches to wake mode. Accessibility detection and
        // the alert notification are then turned off, and the motion listener is attached only
        // when wake-by-motion is enabled.
        stopScanning(false);
        updateProximityWatch();

        if(isFeatureEnabled(FEATURE_WAKE_SCREEN_MOTION))
        {
            motionSensor.setListener(this);
        }

        AccessibilityServiceCore.toggleDetection(this, accessibilityObserver, false);
        cancelAlertNotification();
        logFeatureAnalytics();
    }

    @Override
    public void onFull()
    {
        refreshServiceState();
    }

    @Override
    public void onCharging()
    {
        logFeatureAnalytics();
    }

    @Override
    public void onDischarging()
    {
        logFeatureAnalytics();
    }

    @Override
    public void onDischargingFromFull()
    {
        refreshServiceState();
    }

    @Override
    public void onCallIdle()
    {
        refreshKeepScreenOn();
        updateProximityWatch();
    }

    @Override
    public void onCallStarted()
    {
        // During a call, scanning stops and the proximity sensor is released; onCallIdle re-arms
        // both.
        stopScanning(false);
        proximitySensor.disable();
    }

    @Override
    public void onPreviewFrame()
    {
        log.debug("onScanStarted");
        // Each frame pushes the failure deadline 2 s further and refreshes the scanning status.
        scheduleScanTimeout();
        showNotification(ScanState.eScanning);
    }

    @Override
    public void onPotentialDetected()
    {
        log.debug("onPotentialDetected");
        // stopScanning(false) detaches the scanner and removes the status before the 5 s countdown
        // takes over.
        stopScanning(false);
        proximityCountdown.start(DELAY_BEFORE_AUTO_LOCK);
    }

    @Override
    public void onActionDetected()
    {
        log.debug("onActionDetected");

        // The meaning depends on the screen state: with the screen off, the action wakes it; with
        // the screen on, it locks the screen unless a camera app is in front.
        if(!screenMonitor.isScreenOn())
        {
            wakeScreen();
        }

        else if(focusListener.mode != FocusMode.eCameraApp)
        {
            lockScreen();
        }
    }

    @Override
    public void onCameraSucceeded()
    {
        proximityCountdown.stop();
        handleDetection(true);
    }

    @Override
    public void onCameraFailed()
    {
        // A failure during a countdown locks the screen. Outside a countdown, the timer is
        // re-armed for another attempt after the next dim delay.
        if(proximityCountdown.remainingMillis >= 0)
        {
            proximityCountdown.stop();
            lockScreen();
        }

        else
        {
            refreshKeepScreenOn();
        }
    }

    @Override
    public void onTimeoutChanged()
    {
        // The dim delay is derived from the screen-off timeout, so a changed timeout needs a
        // freshly computed schedule.
        refreshKeepScreenOn();
    }

    @Override
    public void onMovementDetected(boolean detected)
    {
        // Motion matters only while the screen is off. One proximity reading is taken, and the
        // screen is woken only if the sensor is not blocked.
        if(detected && !screenMonitor.isScreenOn())
        {
            proximitySensor.listenForProximity(new ProximitySensorHelper.ResultCallback()
            {
                @Override
                public void onResult(boolean isBlocked)
                {
                    log.debug("onMotionDetected.onProximityStatus, isBlocked = " + isBlocked);

                    if(!isBlocked)
                    {
                        wakeScreen();
                    }
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        log.debug("onBind");
        initialize();
        // Removes any foreground notification, along with the notification itself, once a client
        // binds.
        stopForeground(true);
        return binder;
    }

    @Override
    public void onDestroy()
    {
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        log.debug("onStartCommand, intent = " + intent);
        initialize();

        // START_STICKY asks the system to restart the service after it is killed. Such a restart
        // may deliver a null intent, which only the log line here sees.
        return Service.START_STICKY;
    }

    @Override
    public void onConfigurationChanged(boolean isRotated)
    {
    }

    //--------------------------------------------------------------------------------------------

    public void cancelAlertNotification()
    {
        notificationManager.cancel(NOTIFICATION_ID_ALERT);
    }

    public boolean isDeviceAdminActive()
    {
        return deviceAdmin.isActive();
    }

    /**
     * Every key reads false while the accessibility service is off. LOCK_SCREEN_PROXIMITY reflects
     * device-admin state instead of the stored flag. Other stored flags also need their parent,
     * recursively: AUTO_WAKE needs SAFETY_LOCK_UTILIZED, which needs WAKE_SCREEN_PROXIMITY, which
     * needs a battery exemption. So a stored true for AUTO_WAKE without an exemption yields false.
     */
    public boolean isFeatureEnabled(String key)
    {
        boolean enabled = false;

        if(AccessibilityServiceCore.isAccessibilityServiceEnabled(this))
        {
            if(key.equals(FEATURE_ACCESSIBILITY_CORE))
            {
                enabled = AccessibilityServiceCore.isAccessibilityServiceEnabled(this);
            }

            else if(key.equals(FEATURE_SIMULATE_TOUCH))
            {
                // Simulated touch needs both working camera scanning and the separate touch
                // accessibility service.
                if(isFeatureEnabled(FEATURE_KEEP_SCREEN_ON_SCAN))
                {
                    enabled = AccessibilityServiceTouch.isAccessibilityServiceEnabled(this);
                }
            }

            else if(key.equals(FEATURE_LOCK_SCREEN_PROXIMITY))
            {
                enabled = isDeviceAdminActive();
            }

            else
            {
                enabled = prefs.getBoolean(key, false);

                if(enabled)
                {
                    // determine if parent features need to be enabled
                    if(key.equals(FEATURE_KEEP_SCREEN_ON_SCAN))
                    {
                        enabled = permissionChecker.isGranted(PermissionHelper.Permission.CAMERA);
                    }

                    else if(key.equals(FEATURE_INTERACTION_STATUS))
                    {
                        enabled = isFeatureEnabled(FEATURE_KEEP_SCREEN_ON_SCAN);
                    }

                    else if(key.equals(FEATURE_WAKE_SCREEN_PROXIMITY) || key.equals(FEATURE_WAKE_SCREEN_MOTION))
                    {
                        enabled = isBatteryOptimizationIgnored();
                    }

                    else if(key.equals(FEATURE_SAFETY_LOCK_UTILIZED))
                    {
                        enabled = isFeatureEnabled(FEATURE_WAKE_SCREEN_PROXIMITY);
                    }

                    else if(key.equals(FEATURE_ACTION_AUTO_WAKE))
                    {
                        enabled = isFeatureEnabled(FEATURE_SAFETY_LOCK_UTILIZED);
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * Reports hardware support rather than settings: front camera, proximity sensor or
     * accelerometer per feature. Keys not listed give false, and so does SIMULATE_TOUCH.
     */
    public boolean isFeatureRunning(String key)
    {
        boolean support = false;

        if(key.equals(FEATURE_KEEP_SCREEN_ON_SCAN))
        {
            support = scanner.hasFrontCamera();
        }

        else if(key.equals(FEATURE_WAKE_SCREEN_PROXIMITY) ||
                key.equals(FEATURE_SAFETY_LOCK_UTILIZED)          ||
                key.equals(FEATURE_ACTION_AUTO_WAKE)                 ||
                key.equals(FEATURE_LOCK_SCREEN_PROXIMITY))
        {
            support = proximitySensor.isSensorAvailable();
        }

        else if(key.equals(FEATURE_WAKE_SCREEN_MOTION))
        {
            support = motionSensor.hasAccelerometer();
        }

        else if(key.equals(FEATURE_ACCESSIBILITY_CORE) ||
                key.equals(FEATURE_INTERACTION_STATUS))
        {
            support = true;
        }

        else if(key.equals(FEATURE_SIMULATE_TOUCH))
        {
            support = false;
        }

        return support;
    }

    public boolean isFirstUse()
    {
        // Reads as true until markFirstUseDone stores false.
        return prefs.getBoolean(KEY_FIRST_USED, true);
    }

    public void markFirstUseDone()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_FIRST_USED, false);
        editor.commit();
    }

    public void disableDeviceAdmin()
    {
        deviceAdmin.removeAdmin();
    }

    public void enableDeviceAdmin()
    {
        deviceAdmin.requestAdmin();
    }

    public void requestBatteryExemption()
    {
        if(!isBatteryOptimizationIgnored())
        {
            Intent intent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));

            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context. The
            // other two flags keep the settings screen out of history and recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    }

    public void refreshStatus()
    {
    }

    public void setFeatureEnabled(String key, boolean enabled)
    {
        // A null key writes nothing and only re-evaluates proximity watching; the keyed branches
        // below do not call updateProximityWatch.
        if(key == null)
        {
            updateProximityWatch();
            return;
        }

        // While the accessibility service is off, changes are dropped, which matches
        // isFeatureEnabled reporting every feature as off.
        if(!AccessibilityServiceCore.isAccessibilityServiceEnabled(this))
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, enabled);
        editor.commit();
        log.debug("setEnable key = " + key + ", enable = " + enabled);

        if(key.equals(FEATURE_KEEP_SCREEN_ON_SCAN))
        {
            if(enabled && permissionChecker.isGranted(PermissionHelper.Permission.CAMERA))
            {
                refreshKeepScreenOn();
            }

            else
            {
                stopScanning(false);
            }
        }

        else if(key.equals(FEATURE_WAKE_SCREEN_PROXIMITY))
        {
            // Wake-by-proximity and wake-by-motion exclude each other: enabling one stores false
            // for the other through a recursive call, which has no side effects on the disable
            // path, and then asks for the battery exemption both require.
            if(enabled)
            {
                setFeatureEnabled(FEATURE_WAKE_SCREEN_MOTION, false);
                requestBatteryExemption();
            }
        }

        else if(key.equals(FEATURE_WAKE_SCREEN_MOTION))
        {
            if(enabled)
            {
                setFeatureEnabled(FEATURE_WAKE_SCREEN_PROXIMITY, false);
                requestBatteryExemption();
            }
        }

        else if(key.equals(FEATURE_LOCK_SCREEN_PROXIMITY))
        {
            // The stored flag is written, but isFeatureEnabled reads this feature from
            // device-admin state, so it takes effect only once the admin request is granted.
            if(enabled)
            {
                enableDeviceAdmin();
            }

            else
            {
                disableDeviceAdmin();
                proximitySensor.disable();
            }
        }

        else if(key.equals(FEATURE_INTERACTION_STATUS))
        {
            if(!enabled)
            {
                notificationManager.cancel(NOTIFICATION_ID_GENERAL);
            }
        }
    }
}
