/*
 * Runs as an accessibility service that, while detection is on, re-sends each accessibility event,
 * gesture and key event to the app as a broadcast limited to this package, carrying the event
 * type, package and content-change types. App code switches detection through the static
 * toggleDetection. It registers or unregisters the caller's AccessibilityEventHandler for those
 * broadcasts, then sends a toggle broadcast. The service's DetectionToggleReceiver turns that
 * broadcast into a new AccessibilityServiceInfo. onServiceConnected and onUnbind bracket the
 * service's life: they add or remove the toggle receiver, bind or unbind ControllerService, reset
 * the configuration to disabled and announce the state change.
 */
package com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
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
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.brilavan.android.screenbuddy.R;
import com.brilavan.android.screenbuddy.controller.AccessibilityEventHandler;
import com.brilavan.android.screenbuddy.controller.ControllerService;

import app.util.FileLogger;

public class AccessibilityServiceCore extends AccessibilityService
{
    /**
     * Action and extra names are prefixed with the simple class name, so sender and receiver must
     * use these constants rather than literal strings for the filters and extras to match.
     */
    public static final String ACTION_TOGGLE_DETECTION = AccessibilityServiceCore.class.getSimpleName() + ".action.TOGGLE_DETECTION";
    public static final String ACTION_SERVICE_STATE_CHANGED = AccessibilityServiceCore.class.getSimpleName() + ".action.SERVICE_STATE_CHANGED";
    public static final String ACTION_ACCESSIBILITY_EVENT = AccessibilityServiceCore.class.getSimpleName() + ".action.ACTION_ACCESSIBILITY_EVENT";
    public static final String EXTRA_ACCESSIBILITY_EVENT_TYPE = AccessibilityServiceCore.class.getSimpleName() + ".key.EXTRA_ACCESSIBILITY_EVENT_TYPE";
    public static final String EXTRA_ACCESSIBILITY_EVENT_PACKAGE = AccessibilityServiceCore.class.getSimpleName() + ".key.EXTRA_ACCESSIBILITY_EVENT_PACKAGE";
    public static final String EXTRA_ACCESSIBILITY_EVENT_CONTENT_CHANGE = AccessibilityServiceCore.class.getSimpleName() + ".key.EXTRA_ACCESSIBILITY_EVENT_CONTENT_CHANGE";

    /**
     * Registered in onServiceConnected and unregistered in onUnbind, so toggle requests are acted
     * on only while the system holds the service.
     */
    private DetectionToggleReceiver toggleReceiver = new DetectionToggleReceiver();
    private CoreServiceConnection serviceConnection = new CoreServiceConnection();
    /**
     * Mirrors the last configuration given to applyServiceConfig; the toggle receiver compares
     * against it to skip requests that would change nothing.
     */
    private boolean detectionEnabled = false;
    /**
     * Holds the result of bindService, so unbindControllerService only unbinds a connection that
     * was actually made.
     */
    private boolean serviceBound = false;

    private FileLogger logger = new FileLogger("ScreenBuddy-AccessibilityServiceCore");

    /**
     * From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while older versions use the
     * two-argument form.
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

        // BIND_AUTO_CREATE creates ControllerService if it is not running; the returned flag is
        // kept so a failed bind is never unbound later.
        serviceBound = bindService(new Intent(this, ControllerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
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
     * Reads two secure settings: the global accessibility switch must equal 1, then the
     * enabled-services list is searched, ignoring case, for this class's fully qualified name. Any
     * exception is logged and yields false. One example is the SettingNotFoundException that
     * getInt throws when the switch setting is missing. Another is a null services list.
     */
    public static boolean isAccessibilityServiceEnabled(Context context)
    {
        FileLogger logger = new FileLogger("ScreenBuddy-AccessibilityServiceCore");

        boolean isEnabled = false;
        int accessibilityEnabled = 0;

        try
        {
            final String service = AccessibilityServiceCore.class.getName();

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

    /**
     * The broadcast carries no extras, so it only signals that the service has connected or
     * unbound; receivers must query the state themselves.
     */
    private void broadcastServiceState()
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_SERVICE_STATE_CHANGED);
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Shows the dialog only while the service is not enabled in settings and returns it so the
     * caller can dismiss it, or returns null when the service is already enabled. The OK button
     * only opens the system accessibility settings; the user enables the service there.
     */
    public static synchronized AlertDialog showEnableDialog(final Activity activity)
    {
        AlertDialog alertDialog = null;

        if (!isAccessibilityServiceEnabled(activity))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.accessibility_service);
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
     * A null event yields a broadcast without extras, which is how gestures and key events are
     * reported; receivers reading the extras then get their default values.
     */
    private void broadcastAccessibilityEvent(AccessibilityEvent event)
    {
        Intent intent = new Intent(ACTION_ACCESSIBILITY_EVENT);

        if (event != null)
        {
            intent.putExtra(EXTRA_ACCESSIBILITY_EVENT_TYPE, event.getEventType());
            intent.putExtra(EXTRA_ACCESSIBILITY_EVENT_PACKAGE, event.getPackageName());
            intent.putExtra(EXTRA_ACCESSIBILITY_EVENT_CONTENT_CHANGE, event.getContentChangeTypes());
        }

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * When enabling, the handler is registered before the toggle broadcast goes out, so it is
     * already listening once the service starts forwarding events. When disabling, unregistering a
     * handler that was never registered throws IllegalArgumentException, which is swallowed so
     * repeated disables are harmless.
     */
    public static synchronized void toggleDetection(Context context, AccessibilityEventHandler accessibilityEventHandler, boolean state)
    {
        FileLogger.logDebug("ScreenBuddy-AccessibilityServiceCore", "toggleDetectionObserver, enable = " + state +
                ", accessibilityEventHandler = " + accessibilityEventHandler);

        if (state)
        {
            registerPackageReceiver(context, accessibilityEventHandler, new IntentFilter(ACTION_ACCESSIBILITY_EVENT));
        }
        else
        {
            try
            {
                context.unregisterReceiver(accessibilityEventHandler);
            }
            catch (IllegalArgumentException e)
            {}
        }

        Intent intent = new Intent(ACTION_TOGGLE_DETECTION);
        // DetectionToggleReceiver reads this key and treats a missing extra as false.
        intent.putExtra("ACCESSIBILITY_DETECTION", state);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Enabling subscribes to all event types with visual feedback, includes views not marked
     * important, and requests key-event filtering so onKeyEvent is called. It also sets
     * notificationTimeout so events of one type arrive at most every 500 ms. Disabling installs a
     * fresh AccessibilityServiceInfo whose event types are zero.
     */
    private synchronized void applyServiceConfig(boolean state)
    {
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

        if (state)
        {
            serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
            serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
            serviceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            serviceInfo.notificationTimeout = 500;

            setServiceInfo(serviceInfo);

            detectionEnabled = true;

            logger.debug("enabled...");
        }
        else
        {
            setServiceInfo(serviceInfo);

            detectionEnabled = false;

            logger.debug("disabled...");
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        this.broadcastAccessibilityEvent(event);
    }

    /**
     * Returning false leaves the gesture unhandled by this service; only a bare broadcast reports
     * it.
     */
    @Override
    protected boolean onGesture(int gestureId)
    {
        logger.debug("onGesture, id = " + gestureId);

        broadcastAccessibilityEvent(null);

        return false;
    }

    @Override
    public void onInterrupt()
    {
        logger.debug("onInterrupt");
    }

    /**
     * Returning false lets the key event continue to its normal target; the key itself is not
     * forwarded, only a broadcast without extras.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event)
    {
        logger.debug("onKeyEvent, event = " + event.getAction());

        broadcastAccessibilityEvent(null);

        return false;
    }

    /**
     * Starts with detection off whatever came before, so events flow only after a toggle request
     * arrives; the state broadcast tells the app the service is up.
     */
    @Override
    public void onServiceConnected()
    {
        logger.debug("onServiceConnected");

        registerPackageReceiver(this, toggleReceiver, new IntentFilter(ACTION_TOGGLE_DETECTION));

        bindControllerService();

        applyServiceConfig(false);

        broadcastServiceState();
    }

    /**
     * Tears down what onServiceConnected set up and announces the change; the superclass result
     * decides whether onRebind is called later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        logger.debug("onUnbind");

        unregisterReceiver(toggleReceiver);

        applyServiceConfig(false);

        unbindControllerService();

        broadcastServiceState();

        return super.onUnbind(intent);
    }

    /**
     * If ControllerService disconnects while this service is still enabled in settings, it is
     * bound again so the controller comes back alongside this service.
     */
    private class CoreServiceConnection implements ServiceConnection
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

            if (isAccessibilityServiceEnabled(AccessibilityServiceCore.this))
            {
                bindControllerService();
            }
        }
    }

    /**
     * Applies a new configuration only when the requested state differs from detectionEnabled; for
     * example, two enable requests in a row cause one setServiceInfo call.
     */
    private class DetectionToggleReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean toggleDetectionEnabled = intent.getBooleanExtra("ACCESSIBILITY_DETECTION", false);

            FileLogger.logDebug("ScreenBuddy-DetectionToggleObserver", "onReceive, " + detectionEnabled + " >> " +
                    toggleDetectionEnabled);

            if (detectionEnabled != toggleDetectionEnabled)
            {
                applyServiceConfig(toggleDetectionEnabled);
            }
        }
    }
}
