/*
 * Robolectric tests that drive the screen features by feeding fake proximity and accelerometer
 * readings through a shared AppHost. Each test picks its features and calls start, then sends
 * readings with sense and moves the clock with idle. Results are read from three places: the wake
 * lock flags, the text overlay held by the shadow window manager, and the host's lock and status
 * state. Tests that check waking first turn the screen off and clear the recorded wake locks, so
 * that only the readings sent afterwards can set the wake flag.
 */
package com.brilavan.android.screenbuddy.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.brilavan.android.screenbuddy.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SensorFeaturesTest {
    /**
     * The device, accessibility and grant setup is shared by every test; each test adds its own
     * features before calling start.
     */
    private final AppHost host = new AppHost().device().accessibilityCore().grants();

    private static boolean screenWoken() {
        // A wake lock without ACQUIRE_CAUSES_WAKEUP does not count, so a lock that only keeps the
        // screen on is not taken as waking it.
        return (AppHost.wakeLockFlags() & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0;
    }

    private void proximity(long millis, boolean near) {
        // A near reading is sent as distance 0 and a far reading as 5, timestamped in
        // milliseconds.
        host.sense(Sensor.TYPE_PROXIMITY, millis, near ? 0f : 5f);
    }

    /** The text of the warning overlay on the screen, or null. */
    private String warning() {
        // The first TextView among the views added to the window is taken as the warning overlay;
        // with no TextView the result is null.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    private void activateDeviceAdmin() {
        host.activateDeviceAdmin();
        // Activation is followed by the same null-name call that the safety lock test makes after
        // enabling auto wake.
        host.service.setFeatureEnabled(null, true);
    }

    @Test
    public void waveOverSensorWakesScreenWhenOff() {
        host.features("WAKE_SCREEN_PROXIMITY").start();
        host.screen(false);
        ShadowPowerManager.clearWakeLocks();

        // Covering at 0 ms and uncovering at 300 ms is a quick wave, which wakes the screen.
        proximity(0, true);
        proximity(300, false);
        assertTrue(screenWoken());
    }

    @Test
    public void safetyLockIgnoresLeavingPocketUnlessAutoWake() {
        host.features("WAKE_SCREEN_PROXIMITY", "SAFETY_LOCK_UTILIZED").start();
        host.screen(false);
        ShadowPowerManager.clearWakeLocks();
        proximity(0, true);
        AppHost.idle(5000);
        // After 5 s in a pocket, uncovering with the safety lock on still leaves the screen off 1
        // s later.
        proximity(5000, false);
        AppHost.idle(1000);
        assertFalse(screenWoken());

        host.service.setFeatureEnabled("ACTION_AUTO_WAKE", true);
        host.service.setFeatureEnabled(null, true);
        proximity(7000, true);
        AppHost.idle(5000);
        proximity(12000, false);
        // With auto wake on, the same 5 s cover does not wake the screen at the moment it is
        // uncovered, only after a further second.
        assertFalse(screenWoken());
        AppHost.idle(1000);
        assertTrue(screenWoken());
    }

    @Test
    public void coveringSensorCountsDownAndLocksScreen() {
        host.start();
        activateDeviceAdmin();

        proximity(0, true);
        // The countdown timing is: no overlay at 4900 ms, "5" at 5000 ms, "1" at 9500 ms, and the
        // overlay gone with the screen locked at 10000 ms.
        AppHost.idle(4900);
        assertNull(warning());
        AppHost.idle(100);
        assertTrue(warning().contains(" 5 "));
        AppHost.idle(4500);
        assertTrue(warning().contains(" 1 "));

        AppHost.idle(500);
        assertNull(warning());
        assertTrue(host.screenLocked());
    }

    @Test
    public void uncoveringCancelsLockAndCountsAsInteraction() {
        host.features("KEEP_SCREEN_ON_SCAN", "INTERACTION_STATUS").start();
        activateDeviceAdmin();
        ShadowPowerManager.clearWakeLocks();

        proximity(0, true);
        AppHost.idle(6000);
        // Uncovering at 6000 ms falls inside the countdown. The overlay goes, the screen wakes,
        // and no lock has happened by 11000 ms, which is past the 10000 ms lock point.
        proximity(6000, false);
        assertNull(warning());
        assertTrue(screenWoken());
        assertEquals("interaction detected", host.status());
        AppHost.idle(5000);
        assertFalse(host.screenLocked());
    }

    private void shake() {
        // The five samples swing between +5 and -5 on every axis and are sent 100 ms apart, at 0
        // to 400 ms.
        float[][] samples = {{0, 0, 0}, {5, 5, 5}, {-5, -5, -5}, {5, 5, 5}, {-5, -5, -5}};
        for (int i = 0; i < samples.length; i++) {
            host.sense(Sensor.TYPE_ACCELEROMETER, i * 100, samples[i]);
        }
    }

    @Test
    public void shakingWakesScreenUnlessSensorCovered() {
        host.features("WAKE_SCREEN_MOTION").start();
        host.screen(false);
        ShadowPowerManager.clearWakeLocks();

        shake();
        // The result is checked only after a proximity reading at 500 ms, which follows the last
        // sample. A covered sensor keeps the screen off and an uncovered one lets it wake.
        proximity(500, true);
        assertFalse(screenWoken());

        shake();
        proximity(500, false);
        assertTrue(screenWoken());
    }
}
