package com.brilavan.android.screenbuddy.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import app.util.FileLogger;

/**
 * Tracks battery charging state changes and provides a power consumption meter.
 */
public class BatteryHelper {
  private enum BatteryState {
    eFull("Full"),
    eCharging("Charging"),
    eDischarging("Discharging"),
    eUnknown("Unknown");
    private String label = null;
    private BatteryState(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
  protected interface BatteryListener {
    public void onDischarging();
    public void onCharging();
    public void onFull();
    public void onDischargingFromFull();
  }
  protected class PowerMeter {
    private Long startTime = null;
    private Integer startPower = null;
    private Integer readCurrentPower() {
      Integer power = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        power = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
      }
      return power;
    }
    /**
     * Estimates how much charge would be consumed in one hour since the start of the measurement.
     * @return Returns -1 if no measurement has been started, otherwise the estimated consumption per hour.
     */
    protected int measurePowerPerHour() {
      int consumedPerHour = -1;
      if (startTime != null && startPower != null) {
        long timeElapsed = (SystemClock.elapsedRealtime() - startTime);
        int powerConsumed = Math.abs(readCurrentPower() - startPower);
        float consumedPerSec = ((float)powerConsumed) * 1000 / timeElapsed;
        consumedPerHour = (int)(consumedPerSec * 60 * 60);
        startTime = null;
        startPower = null;
        log.debug("timeElapsed = " + timeElapsed + ", powerConsumed = " + powerConsumed + ", consumedPerSec = " + consumedPerSec + ", consumedPerHour = " + consumedPerHour);
      }
      return consumedPerHour;
    }

    protected void resetStartPower() {
      startTime = SystemClock.elapsedRealtime();
      startPower = readCurrentPower();
    }
  }
  // Passed to this class
  private Context context = null;
  // Internal state
  private BatteryManager batteryManager = null;
  private BatteryListener listener = null;
  private PowerMeter powerMeter = new PowerMeter();
  private BatteryStateReceiver stateReceiver = new BatteryStateReceiver();
  // Status
  private BatteryState state = BatteryState.eUnknown;
  private FileLogger log = new FileLogger("ScreenBuddy-BatteryHelper");

  protected BatteryHelper(Context context) {
    this.context = context;

    // Get the battery manager if the device supports it
    batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
  }
  private class BatteryStateReceiver extends BroadcastReceiver {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
      // Get the battery status from the intent connected with this broadcast

      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      BatteryState oldState = state;
      if (status == BatteryManager.BATTERY_STATUS_FULL) {
        state = BatteryState.eFull;
      } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        state = BatteryState.eCharging;
      } else {
        state = BatteryState.eDischarging;
      }

      if (state != oldState) {
        log.debug("Battery State: " + oldState + " => " + state);
        if (listener != null) {
          // Battery state has changed, notify the listener
          if (state == BatteryState.eFull) {
            listener.onFull();
          } else if (state == BatteryState.eCharging) {
            listener.onCharging();
          } else if (state == BatteryState.eDischarging) {
            if (oldState == BatteryState.eFull) {
              listener.onDischargingFromFull();
            } else {
              listener.onDischarging();
            }
          }
        }
      }
    }
  }
  protected PowerMeter getPowerMeter() { return powerMeter; }
  protected synchronized void setListening(BatteryListener listener) {
    this.listener = listener;
    if (listener != null) {
      // Enable the state receiver so that battery state changes can be detected
      context.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      log.debug("enabled...");
    } else {
      context.unregisterReceiver(stateReceiver);
      log.debug("disable...");
    }
  }
}
