package com.brilavan.android.screenbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.brilavan.android.screenbuddy.controller.ControllerService;
import com.brilavan.android.screenbuddy.controller.AccessibilityServiceImpl.AccessibilityServiceCore;
import com.brilavan.android.screenbuddy.controller.DeviceAdmin.DeviceAdminComponent;
import com.brilavan.android.screenbuddy.view.ViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Does the host's part: the device, the accessibility settings and the binding of ControllerService as Android does. */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ControllerService service;
    public ActivityController<ViewActivity> activity;

    /** A device with a front camera, a proximity sensor and a wake-up accelerometer. */
    public AppHost device() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setWakeUpFlag(true);
        shadowOf(sensors).addSensor(accelerometer);
        return this;
    }

    /** Turns the given accessibility services of the app on in the system settings. */
    public AppHost accessibility(Class<?>... services) {
        StringBuilder enabled = new StringBuilder();
        for (Class<?> service : services) {
            enabled.append(new ComponentName(app, service).flattenToString()).append(':');
        }
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled.toString());
        return this;
    }

    public AppHost accessibilityCore() {
        return accessibility(AccessibilityServiceCore.class);
    }

    /** Grants the camera permission and the battery-optimisation exemption. */
    public AppHost grants() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return this;
    }

    /** Saves the given features as turned on, as the settings screen does. */
    public AppHost features(String... keys) {
        SharedPreferences.Editor editor = app.getSharedPreferences("ScreenBuddy", Context.MODE_PRIVATE).edit();
        for (String key : keys) {
            editor.putBoolean(key, true);
        }
        editor.commit();
        return this;
    }

    /** Launches the settings screen with ControllerService bound to it. */
    public AppHost start() {
        Intent intent = new Intent(app, ControllerService.class);
        service = Robolectric.buildService(ControllerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, ControllerService.class), service.onBind(intent));
        activity = Robolectric.buildActivity(ViewActivity.class).setup();
        idle();
        return this;
    }

    /** Makes the app's device-admin receiver an active device administrator. */
    public void activateDeviceAdmin() {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(policy).setActiveAdmin(new ComponentName(app, DeviceAdminComponent.class));
    }

    public boolean screenLocked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** The front camera the service's scanner holds open, or null. */
    public Camera camera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "scanner"), "camera");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** Turns the screen on or off as the system does. */
    public void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Delivers a reading of the device's sensor of the given type. */
    public void sense(int type, long timestampMillis, float... values) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = shadowOf(sensors).getSensorList(type).get(0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampMillis * 1000000).build(), sensor);
        idle();
    }

    /** The text of the service's status notification, or null. */
    public String status() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The analytics events reported so far, each as its name and parameters. */
    public static List<String> analytics() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    /** The flags of the latest wake lock taken, or 0. */
    public static int wakeLockFlags() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock == null ? 0 : (Integer) ReflectionHelpers.getField(lock, "mFlags");
    }
}
