package com.brilavan.android.screenbuddy.controller.DeviceAdmin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Receiver component registered as the device administrator of this application.
 */
public class DeviceAdminComponent extends DeviceAdminReceiver {

}
