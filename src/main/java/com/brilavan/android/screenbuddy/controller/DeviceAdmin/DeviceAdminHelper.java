package com.brilavan.android.screenbuddy.controller.DeviceAdmin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Helper object that deals with the administrator privileges of this application.
 * <p>
 * This object can be used to activate the 'Device Admin' functionality.
 */
public class DeviceAdminHelper {
    private Context context = null;
    private String explanation = null;
    private DevicePolicyManager devicePolicyManager = null;
    private ComponentName adminComponent = null;

    /**
     * Creates the helper.
     *
     * @param context     Context to start to Intent.
     * @param explanation Explanation for Intent.
     */
    public DeviceAdminHelper(Context context, String explanation) {
        this.context = context;
        this.explanation = explanation;

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this.context, DeviceAdminComponent.class.getName());
    }

    /**
     * @return True if {@link DeviceAdminComponent} is an active device administrator.
     */
    public boolean isActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Locks the screen immediately.
     */
    public void lockScreen() {
        devicePolicyManager.lockNow();
    }

    /**
     * Removes administrator privileges of 'Device Admin'.
     */
    public void removeAdmin() {
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

    /**
     * Activates 'Device Admin'.
     * <p>
     * This is done by starting an {@link Intent} which has to be handled by an embedded activity.
     */
    public void requestAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);

        DeviceAdminLauncher.launchEmbedded(context, intent);
    }
}
