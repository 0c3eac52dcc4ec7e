/*
 * Robolectric tests of the settings activity, run through an AppHost whose chained setup decides
 * which device capabilities, accessibility state, grants and saved features apply before start.
 * The helpers read views from the activity, read the "ScreenBuddy" preferences, and find the help
 * fragment by its tag. Together the tests check several flows: what the screen shows from saved
 * states and device capabilities, the side flows a checkbox click can trigger before anything is
 * saved, and how the help screen opens and closes. Clicks and callbacks are followed by idle so
 * that posted work runs before the assertions.
 */
package com.brilavan.android.screenbuddy.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brilavan.android.screenbuddy.AppHost;
import com.brilavan.android.screenbuddy.R;
import com.brilavan.android.screenbuddy.controller.DeviceAdmin.DeviceAdminComponent;
import com.brilavan.android.screenbuddy.controller.DeviceAdmin.DeviceAdminLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
    /**
     * The host is left unconfigured here, so each test chains only the setup it needs before
     * calling start.
     */
    private final AppHost host = new AppHost();

    private ViewActivity activity() {
        return host.activity.get();
    }

    private CheckBox checkBox(int id) {
        return activity().findViewById(id);
    }

    private void click(int id) {
        checkBox(id).performClick();
        // Idling after the click lets work posted by the click handler finish, so dialogs, started
        // activities and saved preferences can be checked.
        AppHost.idle();
    }

    private SharedPreferences prefs() {
        // Features are saved in this file with their names as boolean keys, and an absent key
        // means nothing was saved.
        return host.app.getSharedPreferences("ScreenBuddy", Context.MODE_PRIVATE);
    }

    private List<String> headers() {
        ViewGroup settings = activity().findViewById(R.id.mainContainer);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < settings.getChildCount(); i++) {
            // Only direct TextView children of the main container count as headers, kept in screen
            // order.
            if (settings.getChildAt(i) instanceof TextView) {
                headers.add(((TextView) settings.getChildAt(i)).getText().toString());
            }
        }
        return headers;
    }

    private static boolean shown(View view) {
        // The parent's visibility is checked, so an item counts as hidden when its whole row is
        // hidden, even if the checkbox itself is visible.
        return ((View) view.getParent()).getVisibility() == View.VISIBLE;
    }

    private void help() {
        ((ViewGroup) activity().findViewById(R.id.actionBar)).getChildAt(1).performClick();
        AppHost.idle();
    }

    private SettingsFragment helpScreen() {
        // A null result means the help fragment is not attached, as after back closes it.
        return (SettingsFragment) activity().getFragmentManager().findFragmentByTag("SettingsFragment");
    }

    @Test
    public void settingsScreenShowsHeadersAndItemsWithSavedStates() {
        host.device().accessibilityCore().grants().features("KEEP_SCREEN_ON_SCAN", "WAKE_SCREEN_PROXIMITY").start();

        ViewGroup actionBar = activity().findViewById(R.id.actionBar);
        assertEquals("ScreenBuddy", ((TextView) actionBar.getChildAt(0)).getText().toString());
        assertEquals("?", ((TextView) actionBar.getChildAt(1)).getText().toString());
        // With the device setup present, all three groups show. The two saved features come up
        // checked, the safety lock and motion rows are visible, and the auto wake row is hidden.
        assertEquals(List.of("Keep screen on", "Wake screen", "Lock screen"), headers());
        assertEquals("Keep the screen on while you look at it",
                ((TextView) activity().findViewById(R.id.keep_screen_on_scan_description)).getText().toString());
        assertTrue(checkBox(R.id.keep_screen_on_scan_checkbox).isChecked());
        assertTrue(shown(checkBox(R.id.no_interaction_status_checkbox)));
        assertFalse(checkBox(R.id.no_interaction_status_checkbox).isChecked());
        assertTrue(checkBox(R.id.wake_screen_proximity_checkbox).isChecked());
        assertTrue(shown(checkBox(R.id.safety_lock_checkbox)));
        assertFalse(shown(checkBox(R.id.auto_wake_checkbox)));
        assertTrue(shown(checkBox(R.id.wake_screen_motion_checkbox)));
        assertFalse(checkBox(R.id.lock_screen_proximity_checkbox).isChecked());
    }

    @Test
    public void itemsShowOnlyWhereDeviceHasWhatTheyNeed() {
        host.accessibilityCore().grants().features("KEEP_SCREEN_ON_SCAN").start();

        // Without device(), only the keep-on group remains, its checkbox row is hidden, and the
        // help screen hides the motion entry.
        assertEquals(List.of("Keep screen on"), headers());
        assertFalse(shown(checkBox(R.id.keep_screen_on_scan_checkbox)));
        help();
        assertEquals(View.GONE, helpScreen().getView().findViewById(R.id.help_wake_screen_motion).getVisibility());
    }

    @Test
    public void checkboxWithAccessibilityOffOpensDialogAndSavesNothing() {
        host.device().grants().start();

        // Without accessibilityCore(), the click opens a dialog instead of saving. Its positive
        // button leads to the accessibility settings, and the preference stays absent.
        click(R.id.wake_screen_proximity_checkbox);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity()).getNextStartedActivity().getAction());
        assertFalse(prefs().contains("WAKE_SCREEN_PROXIMITY"));
    }

    @Test
    public void keepOnByScanIsSavedWhenCameraPermissionGranted() {
        host.device().accessibilityCore().start();

        click(R.id.keep_screen_on_scan_checkbox);
        // Without grants(), the click only requests the camera permission. The test answers with
        // the activity's own request code, and only then is the feature saved and checked.
        assertFalse(prefs().contains("KEEP_SCREEN_ON_SCAN"));
        int requestCode = shadowOf(activity()).getLastRequestedPermission().requestCode;
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        activity().onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertTrue(prefs().getBoolean("KEEP_SCREEN_ON_SCAN", false));
        assertTrue(checkBox(R.id.keep_screen_on_scan_checkbox).isChecked());
    }

    @Test
    public void lockByProximityAsksForDeviceAdminAndOffRemovesIt() {
        host.device().accessibilityCore().start();
        DevicePolicyManager policy = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(host.app, DeviceAdminComponent.class);

        click(R.id.lock_screen_proximity_checkbox);
        Intent launcher = shadowOf(host.app).getNextStartedActivity();
        assertEquals(DeviceAdminLauncher.class.getName(), launcher.getComponent().getClassName());
        // The launcher activity is built from the intent the click started. It requests
        // ACTION_ADD_DEVICE_ADMIN for this app's admin component and finishes itself.
        DeviceAdminLauncher embedded = Robolectric.buildActivity(DeviceAdminLauncher.class, launcher).setup().get();
        Intent request = shadowOf(embedded).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(embedded.isFinishing());

        shadowOf(policy).setActiveAdmin(admin);
        // The checkbox is checked only once the admin is active and onResume has run; a second
        // click then deactivates the admin.
        activity().onResume();
        AppHost.idle();
        assertTrue(checkBox(R.id.lock_screen_proximity_checkbox).isChecked());
        click(R.id.lock_screen_proximity_checkbox);
        assertFalse(policy.isAdminActive(admin));
    }

    @Test
    public void wakeByProximityAndMotionExcludeEachOtherAndAskForBatteryExemption() {
        host.device().accessibilityCore().start();

        click(R.id.wake_screen_motion_checkbox);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(host.app).getNextStartedActivity().getAction());
        click(R.id.wake_screen_proximity_checkbox);
        assertTrue(prefs().getBoolean("WAKE_SCREEN_PROXIMITY", false));
        // The default of true means this assertion passes only if motion is stored as false.
        // Enabling proximity therefore actively switches off the motion setting that the first
        // click turned on.
        assertFalse(prefs().getBoolean("WAKE_SCREEN_MOTION", true));
    }

    @Test
    public void helpButtonShowsHelpAndBackClosesIt() {
        host.device().start();

        help();
        assertNotNull(helpScreen());
        assertEquals(View.VISIBLE, helpScreen().getView().findViewById(R.id.help_wake_screen_motion).getVisibility());
        // The first back press only closes the help screen; the second finishes the activity.
        activity().onBackPressed();
        AppHost.idle();
        assertNull(helpScreen());
        assertFalse(activity().isFinishing());
        activity().onBackPressed();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void firstUseShowsHelpAfterWindowFocusDelay() throws InterruptedException {
        host.device().start();

        host.activity.windowFocusChanged(true);
        // After 1.5 s the help screen is still absent. Joining the activity's private delayedTask
        // thread then waits for the delay to end, after which help is shown and first use is
        // cleared.
        Thread.sleep(1500);
        AppHost.idle();
        assertNull(helpScreen());
        ReflectionHelpers.<Thread>getField(activity(), "delayedTask").join();
        AppHost.idle();
        assertNotNull(helpScreen());
        assertFalse(host.service.isFirstUse());
    }
}
