package com.brilavan.android.screenbuddy.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavan.android.screenbuddy.R;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceTouch;
import com.brilavan.android.screenbuddy.controller.ControllerService;
import app.util.FileLogger;
import app.util.HtmlFormatter;
import app.util.PermissionHelper;
import app.util.ThreadUtils;
import app.util.ui.UiHelper;

/**
 * Displays the settings interface of the application.
 * <p>
 * The interface consists of various checkboxes which can be used to change the features provided by
 * ScreenBuddy.
 */
public class ViewActivity extends Activity {
    private boolean serviceBound = false;
    private ControllerConnection serviceConnection = new ControllerConnection();
    private ControllerService controllerService = null;
    private AccessibilityObserver accessibilityObserver = new AccessibilityObserver();
    private PermissionHelper permissionChecker = null;
    private UiHelper uiHelper = null;
    private ViewClickListener helpClickListener = new ViewClickListener();
    private DelayedTask delayedTask = null;
    private AlertDialog dialog = null;
    private boolean wakeSetupDone = false;

    /**
     * Lock object notified once the service is connected.
     */
    private Object serviceLock = new Object();

    /**
     * Responsible for dealing with {@link View.OnClickListener} events.
     */
    private class ViewClickListener implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Called when the help button is pressed.
         *
         * @param view The view that activated the listener.
         */
        @Override
        public void onClick(View view) {
            showSettingsFragment();
            controllerService.refreshStatus();
        }

        /**
         * Called when the view is 'long'-pressed. The event is not consumed.
         *
         * @param view The view that activated the listener.
         * @return Always false.
         */
        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    /**
     * Listener that handles toggled checkboxes.
     */
    private class SettingCheckListener implements View.OnClickListener {
        /**
         * Displays a dialog which is used to active a system service.
         *
         * @param featureName Configuration feature which needs activation.
         * @param enabled     Specifies that the feature is displayed as enabled.
         */
        private void showServiceDialog(final String featureName, final boolean enabled) {
            if (dialog != null) dialog.dismiss();

            if (featureName.equals("ACCESSIBILITY_CORE"))
                dialog = AccessibilityServiceCore.showEnableDialog(ViewActivity.this);
            else
                dialog = AccessibilityServiceTouch.showEnableDialog(ViewActivity.this, enabled);

            if (dialog != null) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * Called when the dialog is canceled.
                     * @param dialogInterface Handle to the dialog.
                     */
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialog = null;

                        onResume(); // Rebuild the settings view.
                    }
                });
            }
        }

        /**
         * Called when a checkbox is checked or unchecked.
         *
         * @param view The checkbox that was clicked.
         */
        @Override
        public void onClick(View view) {
            CheckBox cb = (CheckBox) view;
            int id = cb.getId();

            if (cb.isChecked())
                showServiceDialog("ACCESSIBILITY_CORE", true);

            if (dialog == null) {
                if (id == R.id.keep_screen_on_scan_checkbox) {
                    if (!permissionChecker.requestPermission(ViewActivity.this,
                            PermissionHelper.Permission.CAMERA)
                            || !cb.isChecked()) {
                        controllerService.setFeatureEnabled("KEEP_SCREEN_ON_SCAN",
                                cb.isChecked());
                    }
                } else if (id == R.id.simulate_touch_checkbox) {
                    showServiceDialog("SIMULATE_TOUCH", cb.isChecked());
                } else if (id == R.id.no_interaction_status_checkbox) {
                    controllerService.setFeatureEnabled("INTERACTION_STATUS", cb.isChecked());
                } else if (id == R.id.wake_screen_proximity_checkbox) {
                    controllerService.setFeatureEnabled("WAKE_SCREEN_PROXIMITY", cb.isChecked());
                } else if (id == R.id.safety_lock_checkbox) {
                    controllerService.setFeatureEnabled("SAFETY_LOCK_UTILIZED", cb.isChecked());
                } else if (id == R.id.auto_wake_checkbox) {
                    controllerService.setFeatureEnabled("ACTION_AUTO_WAKE", cb.isChecked());
                } else if (id == R.id.wake_screen_motion_checkbox) {
                    controllerService.setFeatureEnabled("WAKE_SCREEN_MOTION",
                            cb.isChecked());
                } else if (id == R.id.lock_screen_proximity_checkbox) {
                    controllerService.setFeatureEnabled("LOCK_SCREEN_PROXIMITY", cb.isChecked());
                }
            }
            onResume();
        }
    }

    /**
     * Creates the settings layout in code.
     */
    private class SettingsBuilder implements Runnable {
        /**
         * Creates a {@link StateListDrawable} instance for a checkboxes {@code android:button}
         * element.
         *
         * @return Generated drawable.
         */
        private Drawable createCheckDrawable() {
            StateListDrawable stateListDrawable = new StateListDrawable();
            int controlSize = uiHelper.dp(0.08F);
            int borderWidth = uiHelper.dp(0.02F);
            int highlightColor = ViewActivity.this.getResources().getColor(R.color.highlight);
            int foregroundColor = ViewActivity.this.getResources().getColor(R.color.foreground);
            float cornerRadius = controlSize * 0.75F;
            GradientDrawable checkedDrawable = uiHelper.createRoundedDrawable(controlSize, borderWidth,
                    cornerRadius, foregroundColor, highlightColor);
            GradientDrawable uncheckedDrawable = uiHelper.createRoundedDrawable(controlSize, borderWidth,
                    cornerRadius, ViewActivity.this.getResources().getColor(R.color.background),
                    highlightColor);

            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);

            return stateListDrawable;
        }

        /**
         * Generates an interface element that can hold one or more settings.
         *
         * @param label Text for element.
         * @return Generated interface element.
         */
        private View createHeader(final String label) {
            TextView headerView = new TextView(ViewActivity.this);
            int spacer = uiHelper.dp(0.01F);

            headerView.setPadding(spacer, spacer, spacer, spacer);
            headerView.setBackgroundColor(ViewActivity.this.getResources().getColor(R.color.highlight));

            uiHelper.setTextSize(headerView, 14);
            uiHelper.applyStyle(headerView,
                    ViewActivity.this.getResources().getColor(R.color.foreground),
                    ViewActivity.this.getResources().getColor(R.color.shadow), 0.01F);
            headerView.setText(Html.fromHtml(label));

            return headerView;
        }

        /**
         * Generates an interface element which can represent any ScreenBuddy setting.
         *
         * @param descId       Android ID for the text element.
         * @param text         Text for description.
         * @param checkId      Android ID for the checkbox element.
         * @param keyValue     {@link String} that can be used to identify the setting.
         * @param clickHandler {@link View.OnClickListener} handler that defines the action of the
         *                     widget.
         * @param enabled      False hides the element.
         * @return Generated interface element.
         */
        private View createSettingItem(final int descId, final String text, final int checkId,
                                              final String keyValue,
                                              final View.OnClickListener clickHandler,
                                              final boolean enabled) {
            LinearLayout settingLayout = new LinearLayout(ViewActivity.this);
            int spacer = uiHelper.dp(0.01F);

            LinearLayout.inflate(ViewActivity.this, R.layout.setting_item, settingLayout);
            settingLayout.setPadding(spacer, spacer, spacer, spacer);

            TextView textView = settingLayout.findViewById(R.id.title);

            textView.setId(descId);
            uiHelper.setTextSize(textView, 14);
            uiHelper.applyStyle(textView,
                    ViewActivity.this.getResources().getColor(R.color.foreground),
                    ViewActivity.this.getResources().getColor(R.color.shadow), 0.01F);
            textView.setText(Html.fromHtml(text));

            CheckBox checkBox = settingLayout.findViewById(R.id.checkBox);
            Drawable checkDrawable = createCheckDrawable();

            checkBox.setButtonDrawable(checkDrawable);
            checkBox.setId(checkId);
            checkBox.setTag(keyValue);
            checkBox.setChecked(controllerService.isFeatureEnabled(keyValue));
            checkBox.setOnClickListener(clickHandler);

            if (!controllerService.isFeatureRunning(keyValue) || !enabled)
                uiHelper.setVisible(settingLayout, false);

            return settingLayout;
        }

        /**
         * Sets up a view (settings) that shows the current state of the application and also
         * provides some input widgets.
         */
        @Override
        @SuppressLint("StringFormatMatches")
        public void run() {
            LinearLayout settingsView = findViewById(R.id.mainContainer);
            int color = ViewActivity.this.getResources().getColor(R.color.highlight);

            if (controllerService == null) { // Service not yet bound
                settingsView.postDelayed(this, 200L);
            } else {
                int unlockActionDelay = 10;

                settingsView.removeAllViews();
                settingsView.addView(createHeader(getString(R.string.keep_screen_on)));
                settingsView.addView(
                    createSettingItem(
                        R.id.keep_screen_on_scan_description,
                        String.format(getString(R.string.keep_screen_on_scan), color),
                        R.id.keep_screen_on_scan_checkbox, "KEEP_SCREEN_ON_SCAN",
                        new SettingCheckListener(), true));

                if (controllerService.isFeatureRunning("SIMULATE_TOUCH")) {
                    settingsView.addView(
                            createSettingItem(
                                    R.id.simulate_touch_description,
                                    String.format(getString(R.string.simulate_touch)),
                                    R.id.simulate_touch_checkbox, "SIMULATE_TOUCH",
                                    new SettingCheckListener(),
                                    controllerService.isFeatureEnabled("KEEP_SCREEN_ON_SCAN")));
                }
                settingsView.addView(createSettingItem(
                        R.id.no_interaction_status_description,
                        String.format(getString(R.string.interaction_status), color),
                        R.id.no_interaction_status_checkbox,
                        "INTERACTION_STATUS", new SettingCheckListener(),
                        controllerService.isFeatureEnabled("KEEP_SCREEN_ON_SCAN")));
                if (controllerService.isFeatureRunning("WAKE_SCREEN_PROXIMITY")
                        || controllerService.isFeatureRunning("WAKE_SCREEN_MOTION")) {
                    settingsView.addView(createHeader(getString(R.string.wake_screen)));
                    if (controllerService.isFeatureRunning("WAKE_SCREEN_PROXIMITY")) {
                        settingsView.addView(
                                createSettingItem(
                                        R.id.wake_screen_proximity_description,
                                        String.format(getString(R.string.wake_screen_proximity), color),
                                        R.id.wake_screen_proximity_checkbox,
                                        "WAKE_SCREEN_PROXIMITY", new SettingCheckListener(),
                                        controllerService.isFeatureRunning("WAKE_SCREEN_PROXIMITY")));
                        settingsView.addView(
                                createSettingItem(
                                        R.id.safety_lock_description,
                                        String.format(getString(R.string.safety_lock), color),
                                        R.id.safety_lock_checkbox,
                                        "SAFETY_LOCK_UTILIZED", new SettingCheckListener(),
                                        controllerService.isFeatureEnabled("WAKE_SCREEN_PROXIMITY")));
                        settingsView.addView(
                                createSettingItem(
                                        R.id.auto_wake_description,
                                        String.format(getString(R.string.auto_wake), color),
                                        R.id.auto_wake_checkbox,
                                        "ACTION_AUTO_WAKE", new SettingCheckListener(),
                                        controllerService.isFeatureEnabled("SAFETY_LOCK_UTILIZED")));
                    }
                    if (controllerService.isFeatureRunning("WAKE_SCREEN_MOTION")) {
                        settingsView.addView(
                                createSettingItem(
                                        R.id.wake_screen_motion_description,
                                        String.format(getString(R.string.wake_screen_motion), color),
                                        R.id.wake_screen_motion_checkbox,
                                        "WAKE_SCREEN_MOTION", new SettingCheckListener(),
                                        controllerService.isFeatureRunning("WAKE_SCREEN_MOTION")));
                    }
                }
                if (controllerService.isFeatureRunning("LOCK_SCREEN_PROXIMITY")) {
                    settingsView.addView(createHeader(getString(R.string.lock_screen)));
                    settingsView.addView(createSettingItem(
                            R.id.lock_screen_proximity_description,
                            String.format(ViewActivity.this
                                            .getString(R.string.lock_screen_proximity), color,
                                    unlockActionDelay),
                            R.id.lock_screen_proximity_checkbox,
                            "LOCK_SCREEN_PROXIMITY", new SettingCheckListener(),
                            controllerService.isFeatureRunning("LOCK_SCREEN_PROXIMITY")));
                }
                AccessibilityServiceCore.isAccessibilityServiceEnabled(ViewActivity.this);
                if (!wakeSetupDone
                        && (controllerService.isFeatureEnabled("WAKE_SCREEN_PROXIMITY")
                        || controllerService.isFeatureEnabled("WAKE_SCREEN_MOTION"))) {
                    controllerService.requestBatteryExemption();

                    wakeSetupDone = true;
                }
                controllerService.setFeatureEnabled(null, true);
            }
        }
    }

    /**
     * Handles the connection and disconnection to the {@link ControllerService} service.
     */
    private class ControllerConnection implements ServiceConnection {
        /**
         * Called when the connection to the {@link ControllerService} service has been established.
         *
         * @param componentName Name of the component that has connected.
         * @param iBinder       Binder instance of the connected service.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ControllerService.LocalBinder binder = (ControllerService.LocalBinder) iBinder;

            controllerService = binder.getService();

            ThreadUtils.notifyObject(serviceLock);
        }

        /**
         * Called when the connection to the {@link ControllerService} service has been disconnected.
         *
         * @param componentName Name of the component that was disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            controllerService = null;
        }
    }

    /**
     * Executes code to set up the ScreenBuddy action bar at the top of the screen;
     */
    private void setupActionBar() {
        LinearLayout actionBarLayout = findViewById(R.id.actionBar);
        TextView appTextView = new TextView(this);
        TextView helpTextView = new TextView(this);
        int padding = uiHelper.dp(0.02F);
        int backColor = getResources().getColor(R.color.background);
        int shadowColor = getResources().getColor(R.color.shadow);

        actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionBarLayout.setPadding(padding * 2, padding, padding * 2, padding);
        actionBarLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
        appTextView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        uiHelper.setTextSize(appTextView, 14);
        uiHelper.applyStyle(appTextView, backColor, shadowColor, 0.01F);
        appTextView.setText(Html.fromHtml(HtmlFormatter.wrapBold(HtmlFormatter.wrapBig(
                getString(R.string.app_name)))));
        appTextView.setGravity(Gravity.LEFT);
        helpTextView.setLayoutParams(
            new LinearLayout.LayoutParams(uiHelper.dp(0.08F),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        uiHelper.setTextSize(helpTextView, 14);
        uiHelper.applyStyle(helpTextView, backColor, shadowColor, 0.01F);
        helpTextView.setText(Html.fromHtml(HtmlFormatter.wrapBold(HtmlFormatter.wrapBig(
                getString(R.string.button_help)))));
        helpTextView.setGravity(Gravity.RIGHT);
        helpTextView.setOnClickListener(helpClickListener);
        actionBarLayout.addView(appTextView);
        actionBarLayout.addView(helpTextView);
    }

    /**
     * Sets up the window, the action bar and the main container of the application.
     */
    private void setupLayout() {
        int backColor;
        int gapSize;

        applyWindowFlags();
        setupActionBar();

        LinearLayout mainContainer = findViewById(R.id.mainContainer);

        gapSize = uiHelper.dp(0.02F);
        backColor = getResources().getColor(R.color.background);

        findViewById(R.id.rootLayout).setBackgroundColor(backColor);
        mainContainer.setPadding(gapSize, gapSize, gapSize, gapSize);
    }

    /**
     * Changes the color of the navigation and status bars on Android devices that support this
     * feature.
     */
    private void applyWindowFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            int color = getResources().getColor(R.color.background_inverse);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
            window.setNavigationBarColor(color);
        }
    }

    /**
     * Binds the {@link ControllerService} service to the current activity.
     */
    private void bindControllerService() {
        Intent intent = new Intent(this, ControllerService.class);

        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the {@link ControllerService} service to the current activity.
     */
    private void unbindControllerService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Sets up and shows the settings fragment.
     */
    private void showSettingsFragment() {
        Runnable callback = new Runnable() {
            /**
             * Shows the settings fragment.
             */
            @Override
            public void run() {
                FragmentManager fragmentManager = getFragmentManager();
                String name = SettingsFragment.class.getSimpleName();
                Fragment fragment = fragmentManager.findFragmentByTag(name);

                if (fragment == null) {
                    FragmentTransaction fragmentTransaction =
                            fragmentManager.beginTransaction();
                    SettingsFragment settingsFragment = new SettingsFragment();

                    settingsFragment.setWakeMotionEnabled(
                            controllerService.isFeatureRunning("WAKE_SCREEN_MOTION"));
                    fragmentTransaction.setCustomAnimations(R.animator.fade_in, 0);
                    fragmentTransaction.addToBackStack(name);
                    fragmentTransaction.replace(R.id.rootLayout, settingsFragment, name);
                    fragmentTransaction.commit();
                }
            }
        };
        View container = findViewById(R.id.rootLayout);

        container.post(callback);
    }

    /**
     * Loads and shows the most important ScreenBuddy settings.
     */
    private void loadSettings() {
        View mainContainer = findViewById(R.id.mainContainer);

        mainContainer.post(new SettingsBuilder());
    }

    /**
     * Pops the back stack when the settings fragment is shown, else finishes the activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager manager = getFragmentManager();
        String fragmentName = SettingsFragment.class.getSimpleName();
        Fragment fragment = manager.findFragmentByTag(fragmentName);

        if (fragment != null)
            manager.popBackStack();
        else
            finish();
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_activity);
        permissionChecker = new PermissionHelper(this);
        uiHelper = new UiHelper(this);
        setupLayout();
        bindControllerService();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(AccessibilityServiceCore.ACTION_SERVICE_STATE_CHANGED);
        intentFilter.addAction(AccessibilityServiceTouch.ACTION_SERVICE_STATE_CHANGED);
        registerReceiver(accessibilityObserver, intentFilter);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();

        unregisterReceiver(accessibilityObserver);
        unbindControllerService();
        super.onDestroy();
    }

    /**
     * Called when the activity is suspended.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Called when permission is granted or denied by the user.
     *
     * @param requestCode  Identified by defined constants.
     * @param permissions  List of requested permission names.
     * @param grantResults List of results for each {@param permissions} request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (int i = 0; i < permissions.length; i++)
            FileLogger.logDebug("ScreenBuddy-ViewActivity", "onRequestPermissionsResult, " + permissions[i] +
                    " > " + grantResults[i]);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PermissionHelper.Permission.CAMERA.requestCode())
                controllerService.setFeatureEnabled("KEEP_SCREEN_ON_SCAN", true);

            onResume(); // Rebuild the settings view.
        }
    }

    /**
     * Called when the activity is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Debug.isDebuggerConnected())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        loadSettings();
    }

    /**
     * Cancels a pending delayed task and, on first use, starts a new one when the window gains
     * focus.
     *
     * @param hasFocus True if the activity has gained focus, else false
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (delayedTask != null) {
            delayedTask.cancel();

            delayedTask = null;
        }
        if (hasFocus && controllerService != null && controllerService.isFirstUse()) {
            delayedTask = new DelayedTask();

            delayedTask.start();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receiver which restarts this activity when an accessibility service changes its state.
     */
    private class AccessibilityObserver extends BroadcastReceiver {
        /**
         * Called when the broadcast is received.
         *
         * @param context Application context.
         * @param intent  Broadcast intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.logDebug("ScreenBuddy-AccessibilityServiceObserver(Activity)", "onReceive");

            Intent activityIntent = new Intent(context, ViewActivity.class);

            startActivity(activityIntent);
        }
    }

    /**
     * Thread which shows the settings fragment after a delay on first use.
     */
    private class DelayedTask extends Thread {
        private boolean cancelled = false;

        /**
         * Cancels the task and interrupts the thread.
         */
        public void cancel() {
            cancelled = true;

            interrupt();
        }

        /**
         * Called when the thread starts.
         */
        @Override
        public void run() {
            ThreadUtils.sleepQuietly(2000L);

            if (!cancelled) {
                showSettingsFragment();

                controllerService.markFirstUseDone();
            }
        }
    }
}
