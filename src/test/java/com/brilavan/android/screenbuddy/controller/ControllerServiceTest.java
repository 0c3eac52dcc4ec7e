/*
 * Exercises ControllerService through AppHost. Each test sets the screen timeout, features and
 * permissions, then advances the main looper's clock. It checks whether the scanner holds the
 * front camera, the status notification text, wake lock flags, dispatched gestures and analytics
 * events. Private fields are reached by reflection, and a custom camera shadow makes face
 * detection fail.
 */
package com.brilavan.android.screenbuddy.controller;

import static com.brilavan.android.screenbuddy.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.brilavan.android.screenbuddy.AppHost;
import com.brilavan.android.screenbuddy.analytics.AnalyticsTracker;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceTouch;
import com.brilavan.android.screenbuddy.view.ViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllerServiceTest {
    private final AppHost host = new AppHost().device().accessibilityCore().grants();

    private CameraHelper scanner() {
        return ReflectionHelpers.getField(host.service, "scanner");
    }

    @Test
    public void faceFoundAtDimDelayWakesScreenAndShowsUserDetected() {
        // With a 30 s timeout, a third is 10 s, which is inside the 5 to 15 s range. The scan
        // therefore starts 30 - 10 = 20 s after start: not at 19 s, but at 20 s.
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        host.features("KEEP_SCREEN_ON_SCAN").start();

        AppHost.idle(19000);
        assertNull(host.camera());
        AppHost.idle(1000);
        assertNotNull(host.camera());

        // A preview frame marks the scan as running, which the status then shows.
        shadowOf(host.camera()).invokePreviewCallback(new byte[0]);
        idle();
        assertEquals("scanning for user", host.status());

        // A face wakes the screen with a bright wake lock that forces wakeup, closes the camera
        // and shows the result for one second.
        scanner().onFaceDetection(new Camera.Face[] {new Camera.Face()}, host.camera());
        idle();
        int flags = AppHost.wakeLockFlags();
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
        assertTrue((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);
        assertEquals("user detected", host.status());
        assertNull(host.camera());
        AppHost.idle(1000);
        assertNull(host.status());
    }

    @Test
    public void noFaceWithinTwoSecondsRearmsTimerAndCallStopsScanUntilItEnds() {
        host.features("KEEP_SCREEN_ON_SCAN").start();
        AppHost.idle(10000);
        // If no face follows a frame within 2 s, the camera closes, the timer rearms and the next
        // scan opens 10 s later.
        shadowOf(host.camera()).invokePreviewCallback(new byte[0]);
        AppHost.idle(2000);
        assertNull(host.camera());
        AppHost.idle(10000);
        assertNotNull(host.camera());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call closes the camera at once and keeps it closed, here for a minute. Once
        // the call is idle, the usual delay applies again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertNull(host.camera());
        AppHost.idle(60000);
        assertNull(host.camera());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idle(10000);
        assertNotNull(host.camera());
    }

    @Test
    public void dimDelayIsTimeoutLessAThirdClampedToFiveToFifteenSeconds() {
        // With 90 s, a third is 30 s, clamped to 15 s, so the scan starts at 75 s.
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 90000);
        host.features("KEEP_SCREEN_ON_SCAN").start();
        AppHost.idle(74000);
        assertNull(host.camera());
        AppHost.idle(1000);
        assertNotNull(host.camera());

        // A failed scan rearms the timer. The 9 s timeout is picked up at the next one-second
        // poll, and its third of 3 s is raised to 5 s. The camera therefore opens 9 - 5 = 4 s
        // after the poll, which is 5 s after the change in all.
        scanner().reportCameraFailure();
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 9000);
        AppHost.idle(1000); // the screen helper polls the timeout setting each second
        AppHost.idle(3000);
        assertNull(host.camera());
        AppHost.idle(1000);
        assertNotNull(host.camera());
    }

    @Test
    public void userInputRestartsTimerAndShowsInteractionDetected() throws InterruptedException {
        host.features("KEEP_SCREEN_ON_SCAN", "INTERACTION_STATUS").start();
        AccessibilityServiceCore core = Robolectric.setupService(AccessibilityServiceCore.class);
        core.onServiceConnected();
        idle();

        AppHost.idle(9000);
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.example.app");
        // A click at 9 s restarts the timer, so the scan comes 10 s after it, at 19 s rather than
        // 18 s.
        core.onAccessibilityEvent(click);
        idle();
        assertEquals("interaction detected", host.status());
        AppHost.idle(9000);
        assertNull(host.camera());
        AppHost.idle(1000);
        assertNotNull(host.camera());

        // input every 200 ms goes on being reported, at most every 500 ms
        for (int i = 0; i < 8; i++) {
            core.onAccessibilityEvent(click);
            idle();
            Thread.sleep(200);
        }
        // Eight clicks 200 ms apart span 1.4 s of real time, and reports at 0, 600 and 1200 ms
        // make at least three.
        assertTrue(count("ACCESSIBILITY", "") >= 3);
    }

    /** A front camera without face detection: starting and stopping it fail. */
    @Implements(Camera.class)
    public static class ShadowCameraWithoutFaceDetection extends ShadowCamera {
        /**
         * Set by startFaceDetection so the test can check afterwards that this camera was
         * released.
         */
        static ShadowCamera opened;

        @Implementation
        protected void startFaceDetection() {
            opened = this;
            throw new IllegalArgumentException("face detection not supported");
        }

        @Implementation
        protected void stopFaceDetection() {
            throw new RuntimeException("face detection not running");
        }
    }

    @Test
    @Config(shadows = ShadowCameraWithoutFaceDetection.class)
    public void cameraWithoutFaceDetectionIsReleasedWhenTheScanFails() {
        host.features("KEEP_SCREEN_ON_SCAN").start();
        AppHost.idle(10000);
        assertNull(host.camera());
        assertTrue(ShadowCameraWithoutFaceDetection.opened.isReleased());
    }

    @Test
    public void powerMeterEstimatesHourlyUseSinceItsStart() {
        BatteryManager battery = (BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE);
        // The charge counter is in microampere-hours. A fall from 3,000,000 to 2,998,200 over 60 s
        // is 1,800 per minute, and 1,800 times 60 gives 108,000 per hour.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        BatteryHelper.PowerMeter meter = new BatteryHelper(host.app).getPowerMeter();
        meter.resetStartPower();
        AppHost.idle(60000);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2998200);
        assertEquals(108000, meter.measurePowerPerHour());
    }

    @Test
    public void accessibilityServicesBindServiceAnnounceStateAndTakeRequests() {
        host.features("KEEP_SCREEN_ON_SCAN").start();
        shadowOf(host.app).clearNextStartedActivities();
        AccessibilityServiceCore core = Robolectric.setupService(AccessibilityServiceCore.class);
        core.onServiceConnected();
        idle();

        // The core service binds to the controller and opens ViewActivity. It listens to every
        // event type while the screen is on and to none after the screen goes off.
        assertTrue(shadowOf(host.app).getBoundServiceConnections()
                .contains(ReflectionHelpers.getField(core, "serviceConnection")));
        assertEquals(ViewActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AccessibilityEvent.TYPES_ALL_MASK, ReflectionHelpers.<AccessibilityServiceInfo>getField(core, "mInfo").eventTypes);

        host.screen(false);
        assertEquals(0, ReflectionHelpers.<AccessibilityServiceInfo>getField(core, "mInfo").eventTypes);
    }

    @Test
    public void wakingDispatchesTapWhenTouchServiceIsOn() {
        // With the touch service enabled as well, waking on a face dispatches exactly one gesture.
        host.accessibility(AccessibilityServiceCore.class, AccessibilityServiceTouch.class)
                .features("KEEP_SCREEN_ON_SCAN").start();
        AccessibilityServiceTouch touch = Robolectric.setupService(AccessibilityServiceTouch.class);
        touch.onServiceConnected();
        AppHost.idle(10000);

        scanner().onFaceDetection(new Camera.Face[] {new Camera.Face()}, host.camera());
        idle();
        assertEquals(1, shadowOf(touch).getGesturesDispatched().size());
    }

    /** The number of analytics events of the given name that hold the given parameter. */
    private static long count(String name, String parameter) {
        // Matches events whose text begins with the name followed by a space, and an empty
        // parameter counts every event of that name.
        return AppHost.analytics().stream()
                .filter(event -> event.startsWith(name + " ") && event.contains(parameter)).count();
    }

    @Test
    public void upkeepTracksPowerSaveResetsOnBatteryFullAndLogsFeaturesDaily() {
        host.start();
        // Start logs one feature event with the scan feature off, and turning the screen off and
        // on does not log another.
        assertEquals(1, count("feature", "feature_keep_screen_on_scan=false"));
        host.screen(false);
        host.screen(true);
        assertEquals(1, count("feature", ""));

        AnalyticsTracker tracker = AnalyticsTracker.getInstance(host.app);
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        host.broadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        tracker.logEvent("CHECK");
        // Power-save mode adds POWER_SAVE to the features sent with each report.
        assertEquals(1, count("CHECK", "POWER_SAVE"));

        host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_FULL));
        tracker.logEvent("CHECK");
        // A full battery resets the features, and matching the closing brace shows that SERVICE is
        // the whole list.
        assertEquals(1, count("CHECK", "features=SERVICE}"));
    }

    @Test
    public void shutdownEndsRunningTimedEvents() {
        host.features("KEEP_SCREEN_ON_SCAN").start();
        AppHost.idle(10000);
        // The scan's CAMERA timed event is running but not yet reported; the shutdown broadcast
        // ends it and reports its duration.
        assertEquals(0, count("CAMERA", ""));

        host.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(1, count("CAMERA", "duration_millis="));
    }
}
