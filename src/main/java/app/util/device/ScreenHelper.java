/*
 * Tracks screen state for a Context and reports it to one ScreenListener. Setting a listener
 * registers a receiver for screen on, screen off, user present and configuration changes, then
 * posts a first on or off callback. While the screen is not off, a TimeoutChecker on the handler
 * rereads the screen-off timeout every second and calls onTimeoutChanged when the value differs.
 * The value is cached in cachedTimeout, which getScreenOffTimeout and the checker share. Clearing
 * the listener unregisters the receiver, and polling stops at the checker's next run.
 */
package app.util.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.util.FileLogger;

public class ScreenHelper {
    private Context context = null;

    private PowerManager powerManager = null;
    private KeyguardManager keyguardManager = null;
    private WindowManager windowManager = null;

    private ScreenListener listener = null;
    /**
     * Null until first read; otherwise the last screen-off timeout read from settings, in
     * milliseconds.
     */
    private Long cachedTimeout = null;

    private ScreenReceiver screenReceiver = new ScreenReceiver();
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so this class
     * must be created on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    private TimeoutChecker timeoutChecker = new TimeoutChecker();

    private FileLogger logger = new FileLogger("ScreenHelper");

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            if (ScreenHelper.this.listener != null) {
                String action = intent.getAction();
                ScreenHelper.this.logger.debug("onReceive, " + action);

                // Screen off stops polling. Every other action restarts it with a fresh one-second
                // delay, because scheduling cancels any pending run first.
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    ScreenHelper.this.cancelTimeoutCheck();
                    ScreenHelper.this.listener.onScreenOff();
                } else {
                    ScreenHelper.this.scheduleTimeoutCheck();

                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        ScreenHelper.this.listener.onScreenOn();
                    } else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                        ScreenHelper.this.listener.onConfigurationChanged(ScreenHelper.this.isRotated());
                    } else {
                        // USER_PRESENT is the only registered action left by this point.
                        ScreenHelper.this.listener.onUserPresent();
                    }
                }
            }
        }
    }

    // Polls the screen-off timeout setting every second while a listener is set.
    private class TimeoutChecker implements Runnable {
        @Override
        public void run() {

            if (listener != null) {
                // The baseline is the previous cached value. On the first run the cache is empty,
                // so getScreenOffTimeout reads and stores the setting (say 30000) and no change is
                // reported. If the setting later becomes 60000, the baseline is 30000, the cache
                // becomes 60000 and onTimeoutChanged fires.
                long timeoutBefore = getScreenOffTimeout();

                if (ScreenHelper.this.cachedTimeout != null) {
                    timeoutBefore = ScreenHelper.this.cachedTimeout;
                }

                // 15000 ms is used when the setting is absent.
                ScreenHelper.this.cachedTimeout = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000L);

                // The Long is unboxed against the long, so the comparison is numeric, not by
                // reference.
                if (ScreenHelper.this.cachedTimeout != timeoutBefore) {
                    ScreenHelper.this.logger.error("timeout changed = " + timeoutBefore + " >> " + ScreenHelper.this.cachedTimeout);
                    listener.onTimeoutChanged();
                }

                scheduleTimeoutCheck();
            }
        }
    }

    private void cancelTimeoutCheck() {
        handler.removeCallbacks(timeoutChecker);
    }

    /**
     * Cancelling first keeps at most one pending check, however many broadcasts arrive.
     */
    private void scheduleTimeoutCheck() {
        cancelTimeoutCheck();
        handler.postDelayed(timeoutChecker, 1000L);
    }

    public ScreenHelper(Context context) {
        this.context = context;

        this.powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        this.keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        this.windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    public long getScreenOffTimeout() {

        // Without a listener no polling keeps the cache fresh, so the setting is reread on every
        // call; with one, the cached value is at most about a second old while polling runs.
        if (cachedTimeout == null || listener == null) {
            cachedTimeout = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000L);
        }

        return cachedTimeout;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public boolean isScreenOn() {

        boolean result;

        // Display state is read only when the context is an Activity on API 21 or later; otherwise
        // PowerManager.isScreenOn decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context instanceof Activity) {
            @SuppressWarnings("deprecation")
            int displayState = ((Activity)context).getWindowManager().getDefaultDisplay().getState();
            logger.debug("display state = " + displayState);
            result = (displayState == Display.STATE_ON);
        } else {
            @SuppressWarnings("deprecation")
            boolean isOn = powerManager.isScreenOn();
            result = isOn;
        }

        logger.debug("isScreenOn = " + result);
        return result;
    }

    public boolean isRotated() {
        @SuppressWarnings("deprecation")
        int rotation = windowManager.getDefaultDisplay().getRotation();
        logger.debug("rotation = " + rotation);

        // Rotations of 90, 180 and 270 all count as rotated.
        return (rotation != Surface.ROTATION_0);
    }

    public boolean isScreenUnlocked() {
        boolean result;

        // An off screen is reported as locked without asking the keyguard.
        if (isScreenOn()) {
            result = !keyguardManager.inKeyguardRestrictedInputMode();
        } else {
            result = false;
        }

        logger.debug("isScreenUnLocked = " + result);
        return result;
    }

    public synchronized void setListener(final ScreenListener listener) {
        this.listener = listener;

        if (listener != null) {
            // The same receiver is registered under four filters, and the single
            // unregisterReceiver call below removes all of them.
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
            logger.debug("enabled...");

            // The first state arrives through the handler after setListener returns, and is
            // skipped if the listener has been cleared by then; polling starts only when the
            // screen is on.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (ScreenHelper.this.listener != null) {
                        if (isScreenOn()) {
                            ScreenHelper.this.scheduleTimeoutCheck();
                            ScreenHelper.this.listener.onScreenOn();
                        } else {
                            ScreenHelper.this.listener.onScreenOff();
                        }
                    }
                }
            });
        } else {
            // A pending timeout check is not cancelled here; it runs once more, finds no listener
            // and does not reschedule.
            context.unregisterReceiver(screenReceiver);
            logger.debug("disable...");
        }
    }

    public interface ScreenListener {
        /**
         * The value is computed when the configuration broadcast arrives.
         */
        void onConfigurationChanged(boolean isRotated);

        void onUserPresent();

        void onScreenOn();
        void onScreenOff();

        void onTimeoutChanged();
    }
}
