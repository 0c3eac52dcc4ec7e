/*
 * Turns proximity-sensor readings into lock actions for a CameraCallback. While detection is on, a
 * near reading with the screen on starts a 5 s countdown callback and a 10 s lock callback, and a
 * far reading cancels them. With the screen off, a near reading followed by a far one within 500
 * ms is reported as an action. A safety-lock flag, switched by a delayed SafetyLockRunnable only
 * while the screen is off, stops that near/far counting, and a partial wake lock keeps the CPU
 * awake for the 1 s switch-off delay. All timers share one Handler. listenForProximity is a
 * separate one-shot read.
 */
package com.brilavan.android.screenbuddy.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;

import com.brilavan.android.screenbuddy.analytics.AnalyticsTracker;

import app.util.FileLogger;
import app.util.device.ScreenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProximitySensorHelper
{
    private Context context = null;
    private ScreenHelper screenState = null;
    private CameraCallback lockController = null;
    private ActionCallback callback = null;

    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;

    /**
     * Becomes true once a SafetyLockRunnable scheduled with true has run with the screen off;
     * while true, readings are not counted toward near/far actions.
     */
    private boolean safetyLockActive = false;
    /**
     * When set, the safety lock turning off triggers onActionDetected; enableDetection clears it
     * when the screen is on or safety locking is not requested.
     */
    private boolean pendingLock = false;

    private SensorListener sensorListener = new SensorListener();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this helper; every timer and the reset task run there.
     */
    private Handler handler = new Handler();
    private LockRunnable lockRunnable = null;
    private SafetyLockRunnable safetyLockRunnable = null;
    private CountdownRunnable countdownRunnable = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    private FileLogger logger = new FileLogger("ScreenBuddy-ProximitySensorHelper");

    protected ProximitySensorHelper(Context context, ScreenHelper screenState)
    {
        this.context = context;
        this.screenState = screenState;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor; enableDetection and
        // isSensorAvailable check for that.
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Replaces any pending safety-lock change, releasing the wake lock, but posts the new one only
     * while the screen is off. State true is applied after 5000 ms and false after 1000 ms, with a
     * partial wake lock held during the shorter wait so the runnable can run with the screen off.
     * With the screen on nothing is posted, so the flag keeps its value.
     */
    private synchronized void scheduleSafetyLock(boolean state)
    {
        cancelSafetyLock();

        safetyLockRunnable = new SafetyLockRunnable();

        logger.debug("scheduleSafetyLock, " + state + ", isScreenOn = " + screenState.isScreenOn());

        if (!screenState.isScreenOn())
        {
            long delay;
            if (state)
            {
                delay = 5000;
            }
            else
            {
                delay = 1000;

                acquireWakeLock();
            }

            safetyLockRunnable.setPendingSafetyLock(state);

            handler.postDelayed(safetyLockRunnable, delay);
        }
    }

    /**
     * Releases any held lock first so at most one is outstanding; the lock has no timeout and is
     * released by SafetyLockRunnable or cancelSafetyLock.
     */
    private void acquireWakeLock()
    {
        releaseWakeLock();

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenBuddy:wakelockTag");

        wakeLock.acquire();

        logger.debug("WakeLock acquired...");
    }

    /**
     * Cancels only the countdown and lock timers from scheduleCountdown; the safety-lock timer is
     * cancelled separately.
     */
    private synchronized void cancelPendingRunnables()
    {
        if (lockRunnable != null)
        {
            handler.removeCallbacks(lockRunnable);
        }

        if (countdownRunnable != null)
        {
            handler.removeCallbacks(countdownRunnable);
        }

        lockRunnable = null;
        countdownRunnable = null;
    }

    private synchronized void cancelSafetyLock()
    {
        releaseWakeLock();

        if (safetyLockRunnable != null)
        {
            handler.removeCallbacks(safetyLockRunnable);
        }
        safetyLockRunnable = null;
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;

            logger.debug("WakeLock released...");
        }
    }

    /**
     * Each near reading restarts both timers, so the callbacks fire 5 s and 10 s after the latest
     * near reading, and only if the screen was on when it arrived.
     */
    private synchronized void scheduleCountdown()
    {
        cancelPendingRunnables();

        lockRunnable = new LockRunnable();
        countdownRunnable = new CountdownRunnable();

        if (screenState.isScreenOn())
        {
            handler.postDelayed(countdownRunnable, 5000);
            handler.postDelayed(lockRunnable, 10000);
        }
    }

    /**
     * With a callback and the screen on, pendingLock and safety locking are dropped. With the
     * screen off, the timers are cancelled, and safety locking schedules a lock only if the last
     * reading was near; without it, pendingLock is dropped. Listening then starts. A null callback
     * stops listening and clears pendingLock. Without safety locking the pending switch is
     * cancelled and the flag reset. Without a proximity sensor nothing happens.
     */
    protected synchronized void enableDetection(CameraCallback callback, boolean doSafetyLock, boolean pendingLock)
    {
        if (proximitySensor != null)
        {
            this.lockController = callback;
            this.pendingLock = pendingLock;

            if (callback != null)
            {
                if (screenState.isScreenOn())
                {
                    this.pendingLock = false;
                    doSafetyLock = false;
                }
                else
                {
                    cancelPendingRunnables();

                    if (doSafetyLock)
                    {
                        if (sensorListener.isDetected())
                        {
                            scheduleSafetyLock(true);
                        }
                    }
                    else
                    {
                        this.pendingLock = false;
                    }
                }

                sensorListener.setListening(true);

                logger.debug("enabled...");
            }
            else
            {
                sensorListener.setListening(false);

                this.pendingLock = false;

                logger.debug("disable...");

                doSafetyLock = false;
            }

            if (!doSafetyLock)
            {
                cancelSafetyLock();

                safetyLockActive = false;
            }
        }
    }

    protected void setCallback(ActionCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Registers a throwaway listener that unregisters itself on the first reading and reports
     * whether it is near, so the callback fires once per call. The detection listener and its
     * state are not touched; a null callback does nothing.
     */
    protected synchronized void listenForProximity(final ResultCallback callback)
    {
        if (callback != null)
        {
            AnalyticsTracker.getInstance(context).startTimedEvent("PROXIMITY_SENSOR");

            sensorManager.registerListener(new SensorEventListener()
            {
                @Override
                public synchronized void onSensorChanged(SensorEvent event)
                {
                    sensorManager.unregisterListener(this, proximitySensor);

                    AnalyticsTracker.getInstance(context).endTimedEvent("PROXIMITY_SENSOR");

                    if (callback != null)
                    {
                        callback.onResult(isNear(event.values[0]));
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy)
                {
                    // Before listener is removed...
                }
            }, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    protected boolean isSensorAvailable()
    {
        return proximitySensor != null;
    }

    protected boolean isListening()
    {
        return sensorListener.isListeningEnabled();
    }

    protected void disable()
    {
        enableDetection(null, false, false);
    }

    /**
     * Only an exact reading of 0 counts as near; any other value, for example 5.0, counts as far.
     */
    private boolean isNear(float value)
    {
        return value == 0;
    }

    /**
     * Posted 500 ms after a counted reading. Unless a later counted reading reschedules it, it
     * drops the recorded times, so a near/far pair must fall within that window to count as an
     * action.
     */
    private class ResetEventTimesRunnable implements Runnable
    {
        @Override
        public void run()
        {
            sensorListener.logger.debug("resetting EventTimes...");

            sensorListener.clearEventTimes();
        }
    }

    private class SensorListener implements SensorEventListener
    {
        private boolean listening = false;
        private boolean detected = false;

        /**
         * Timestamps (System.currentTimeMillis) of counted readings; onSensorChanged decides by
         * the list's size and its parity.
         */
        private List<Long> eventTimes = Collections.synchronizedList(new ArrayList<Long>());
        private ResetEventTimesRunnable resetTask = new ResetEventTimesRunnable();

        private FileLogger logger = new FileLogger("ScreenBuddy-ProximitySensorHelper:" +
                SensorListener.class.getSimpleName());

        private void cancelReset()
        {
            handler.removeCallbacks(resetTask);
        }

        private boolean isListeningEnabled()
        {
            return listening;
        }

        private boolean isDetected()
        {
            return detected;
        }

        private void clearEventTimes()
        {
            eventTimes.clear();
        }

        private void scheduleReset()
        {
            cancelReset();

            handler.postDelayed(resetTask, 500);
        }

        /**
         * Stopping also cancels the countdown and lock timers, forgets recorded readings and
         * clears detected, so a later start begins from a far state. The analytics timed event
         * brackets each listening period.
         */
        private synchronized void setListening(boolean state)
        {
            if (state)
            {
                AnalyticsTracker.getInstance(context).startTimedEvent("PROXIMITY_SENSOR");
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
            }
            else
            {
                sensorManager.unregisterListener(this);

                AnalyticsTracker.getInstance(context).endTimedEvent("PROXIMITY_SENSOR");

                cancelPendingRunnables();
                clearEventTimes();

                detected = false;
            }

            listening = state;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
            logger.debug("onAccuracyChanged");
        }

        @Override
        public synchronized void onSensorChanged(SensorEvent event)
        {
            // Readings are ignored entirely while no CameraCallback is set.
            if (lockController != null)
            {
                float value = event.values[0];
                long now = System.currentTimeMillis();
                int count = eventTimes.size();
                long delta = -1;

                if (count >= 1)
                {
                    // delta is only logged; -1 means no earlier reading is recorded.
                    delta = now - eventTimes.get(count - 1);
                }

                logger.debug("value = " + value + ", safetylock = " + safetyLockActive + ", count/delta = [" + (count + 1) + "/" + delta + "]");


                // A near reading marks detected, pushes the safety lock back to 5 s from now, and
                // restarts both countdown timers.
                if (isNear(value))
                {
                    detected = true;

                    scheduleSafetyLock(true);

                    scheduleCountdown();

                    if (!safetyLockActive)
                    {
                        // With an even count the time is appended; with an odd count (an
                        // unanswered near) the list restarts from this reading. For example, count
                        // 1 becomes clear-then-add, leaving one entry.
                        if (count % 2 == 0)
                        {
                            eventTimes.add(now);
                        }
                        else
                        {
                            clearEventTimes();

                            eventTimes.add(now);
                        }

                        scheduleReset();
                    }
                }
                else
                {
                    // A far reading schedules the safety lock to switch off after 1 s (screen off
                    // only) and cancels both countdown timers.
                    detected = false;

                    scheduleSafetyLock(false);

                    cancelPendingRunnables();

                    if (!safetyLockActive)
                    {
                        if (!screenState.isScreenOn())
                        {
                            // A single recorded "near" followed by "far" while the screen is off counts as an action

                            if (count % 2 == 1)
                            {
                                // For example, a near at t and a far at t+200 ms with the screen
                                // off gives count 1, so the action fires and the list is cleared;
                                // a far with no recorded near (count 0) only clears.
                                if (count == 1)
                                {
                                    logger.debug("onActionDetected");
                                    lockController.onActionDetected();

                                    clearEventTimes();
                                }
                                else
                                {
                                    eventTimes.add(now);
                                }
                            }
                            else
                            {
                                clearEventTimes();
                            }


                            scheduleReset();
                        }
                        else
                        {
                            clearEventTimes();
                        }
                    }

                    // The ActionCallback from setCallback hears of every far reading, whatever the
                    // safety-lock or screen state.
                    if (callback != null)
                    {
                        callback.onActionDetected();
                    }
                }
            }
        }
    }

    /**
     * Fires 10 s after the latest near reading taken with the screen on, reports an action and
     * schedules the safety lock on. That lock is posted only if the screen has gone off meanwhile.
     */
    private class LockRunnable implements Runnable
    {
        @Override
        public synchronized void run()
        {
            if (lockController != null)
            {
                logger.debug("LockRunnable");

                lockController.onActionDetected();
                scheduleSafetyLock(true);
            }
        }
    }

    /**
     * Fires 5 s after the latest near reading, 5 s before LockRunnable would, and calls
     * onPotentialDetected.
     */
    private class CountdownRunnable implements Runnable
    {
        @Override
        public synchronized void run()
        {
            if (lockController != null)
            {
                logger.debug("CountdownRunnable");

                lockController.onPotentialDetected();
            }
        }
    }

    /**
     * Applies the state chosen at scheduling time and acts only when the flag actually changes.
     * For example, once a true safety lock has taken effect, a far reading with the screen off
     * flips it back after 1 s and, with pendingLock set, reports an action. The wake lock is
     * released whether or not anything changed.
     */
    private class SafetyLockRunnable implements Runnable
    {
        private boolean pendingSafetyLock = false;

        private void setPendingSafetyLock(boolean state)
        {
            this.pendingSafetyLock = state;
        }

        @Override
        public synchronized void run()
        {
            if (lockController != null)
            {
                if (safetyLockActive != pendingSafetyLock)
                {
                    logger.debug("SafetyLockRunnable, " + safetyLockActive + " >> " + pendingSafetyLock);

                    safetyLockActive = pendingSafetyLock;

                    if (pendingLock && !pendingSafetyLock)
                    {
                        lockController.onActionDetected();
                    }
                }
            }

            releaseWakeLock();
        }
    }

    protected interface ActionCallback
    {
        void onActionDetected();
    }

    /**
     * Receives true when the one-shot reading from listenForProximity is near.
     */
    protected interface ResultCallback
    {
        void onResult(boolean resultState);
    }
}
