/*
 * Runs as an accessibility service that injects a touch gesture when the app asks for one.
 * requestSimulateTouch sends a broadcast limited to this package, and SimulateRequestReceiver
 * receives it inside the running service. simulateTouch then dispatches a minimal gesture through
 * dispatchGesture. Gesture dispatch needs Android 7.0 (N), so both the request and the dispatch
 * check that version. onServiceConnected registers the receiver, binds ControllerService, applies
 * an empty configuration and announces the state, and onUnbind undoes these steps.
 */
package com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Path;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.brilavan.android.screenbuddy.R;
import com.brilavan.android.screenbuddy.controller.ControllerService;

import app.util.FileLogger;

public class AccessibilityServiceTouch extends AccessibilityService
{
    /**
     * Prefixed with this class's simple name, so they do not collide with the detection service's
     * actions of the same suffix.
     */
    public static final String ACTION_SIMULATE_TOUCH = AccessibilityServiceTouch.class.getSimpleName() + ".action.ACTION_SIMULATE_TOUCH";
    public static final String ACTION_SERVICE_STATE_CHANGED = AccessibilityServiceTouch.class.getSimpleName() + ".action.SERVICE_STATE_CHANGED";

    /**
     * Registered only between onServiceConnected and onUnbind, so touch requests sent while the
     * service is not running reach no receiver and are dropped.
     */
    private SimulateRequestReceiver simulateReceiver = new SimulateRequestReceiver();
    private TouchServiceConnection serviceConnection = new TouchServiceConnection();
    /**
     * Set from bindService's result so unbindControllerService only releases a connection that
     * exists.
     */
    private boolean serviceBound = false;

    private FileLogger logger = new FileLogger("ScreenBuddy-AccessibilityServiceTouch");

    /**
     * GestureDescription and dispatchGesture exist only from API 24 (N); callers use this to
     * decide whether touch simulation is possible at all.
     */
    public static boolean isGestureSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * RECEIVER_NOT_EXPORTED is required from Android 13 for runtime receivers and keeps other
     * apps' broadcasts out.
     */
    private static void registerPackageReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            context.registerReceiver(receiver, filter);
        }
    }

    private void bindControllerService()
    {
        logger.debug("doBindService");

        serviceBound = bindService(new Intent(this, ControllerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds one gesture with two identical strokes. Each stroke is a single-point path at screen
     * coordinate (0,0) that starts immediately and lasts 1 ms. No callback is passed, so the log
     * shows only whether the gesture was accepted for dispatch, not whether it completed.
     */
    private synchronized void simulateTouch()
    {
        // Guards the API 24 classes below, since the receiver can fire on any broadcast with this
        // action.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            GestureDescription.Builder builder = new GestureDescription.Builder();

            Path p = new Path();

            p.moveTo(0, 0);

            builder.addStroke(new GestureDescription.StrokeDescription(p, 0, 1));
            builder.addStroke(new GestureDescription.StrokeDescription(p, 0, 1));

            logger.debug( "simulateTouch = " + dispatchGesture(builder.build(), null, null) );
        }
    }

    private void unbindControllerService()
    {
        if (serviceBound)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Same check as the detection service but against this class's name, so the two services are
     * reported separately.
     */
    public static boolean isAccessibilityServiceEnabled(Context context)
    {
        FileLogger logger = new FileLogger("ScreenBuddy-AccessibilityServiceTouch");

        boolean isEnabled = false;
        int accessibilityEnabled = 0;

        try
        {
            final String service = AccessibilityServiceTouch.class.getName();

            ContentResolver contentResolver = context.getContentResolver();

            accessibilityEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED);

            if (accessibilityEnabled == 1)
            {
                String settingValue = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                isEnabled = settingValue.toLowerCase().contains(service.toLowerCase());

                logger.debug(service + ", isEnabled = " + isEnabled + ", settingValue: " + settingValue);
            }
            else
            {
                logger.error("isAccessibilityEnabled = " + accessibilityEnabled);
            }
        }
        catch (Exception e)
        {
            logger.errorWithThrowable("isEnabled", e);
        }

        return isEnabled;
    }

    private void broadcastServiceState()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SERVICE_STATE_CHANGED);
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Shows the dialog only when the service's enabled state differs from pendingState, and picks
     * the disable or enable message accordingly. For example, pendingState true while disabled
     * shows the enable message. pendingState true while already enabled shows nothing and returns
     * null.
     */
    public static synchronized AlertDialog showEnableDialog(final Activity activity, boolean pendingState)
    {
        AlertDialog alertDialog = null;

        if (isAccessibilityServiceEnabled(activity) != pendingState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            int messageId = !pendingState ? R.string.accessibility_service_touch_disable : R.string.accessibility_service_touch_enable;

            builder.setTitle(R.string.attention);
            builder.setMessage(messageId);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
            });

            alertDialog = builder.create();

            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * Nothing reports back whether the service was running to receive the request or whether a
     * gesture was dispatched.
     */
    public static synchronized void requestSimulateTouch(Context context)
    {
        if( isGestureSupported() )
        {
            Intent intent = new Intent(ACTION_SIMULATE_TOUCH);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Enabling subscribes to all event types with visual feedback; disabling installs a fresh
     * AccessibilityServiceInfo with no event types.
     */
    private synchronized void applyServiceConfig(boolean state)
    {
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

        if (state)
        {
            serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;

            setServiceInfo(serviceInfo);

            logger.debug("enabled...");
        }
        else
        {
            setServiceInfo(serviceInfo);

            logger.debug("disabled...");
        }
    }

    /**
     * Events are ignored; the service exists for gesture dispatch.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
    }

    @Override
    public void onInterrupt()
    {
        logger.debug("onInterrupt");
    }

    /**
     * The receiver registered here is what lets requestSimulateTouch reach simulateTouch;
     * configuration starts in the empty form.
     */
    @Override
    public void onServiceConnected()
    {
        logger.debug("onServiceConnected");

        registerPackageReceiver(this, simulateReceiver, new IntentFilter(ACTION_SIMULATE_TOUCH));

        bindControllerService();

        applyServiceConfig(false);

        broadcastServiceState();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        logger.debug("onUnbind");

        unregisterReceiver(simulateReceiver);

        applyServiceConfig(false);

        unbindControllerService();

        broadcastServiceState();

        return super.onUnbind(intent);
    }

    /**
     * Binds ControllerService again after a disconnect as long as this service is still enabled in
     * settings.
     */
    private class TouchServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            logger.debug("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            logger.error("onServiceDisconnected");

            if (isAccessibilityServiceEnabled(AccessibilityServiceTouch.this))
            {
                bindControllerService();
            }
        }
    }

    /**
     * Runs on the service's main thread and ignores the intent's contents; each broadcast with
     * ACTION_SIMULATE_TOUCH triggers one gesture.
     */
    private class SimulateRequestReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
             FileLogger.logDebug("ScreenBuddy-SimulateRequestObserver", "onReceive");

             simulateTouch();
        }
    }
}
