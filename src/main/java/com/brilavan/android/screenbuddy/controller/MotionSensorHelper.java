package com.brilavan.android.screenbuddy.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import app.util.FileLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Detects device movement from the wake-up accelerometer, letting the sensor batch its events.
 */
public class MotionSensorHelper {
  public interface MotionListener {
    public void onMovementDetected(boolean eventCompletion);
  }
  private enum Direction {
    POSITIVE,
    NEGATIVE;
    @Override
    public String toString() {
      return (this == POSITIVE ? "+" : "-");
    }
  }
  private enum Movement {
    SIGNIFICANT,
    SLIGHT,
    UNKNOWN
  }
  private class SensorListener implements SensorEventListener {
    private class SensorSample {
      // Distinct values to store
      private long timestampMillis = 0;
      private float[] values = null;
      // Derived values for tracking
      private Direction[] directions = null;
      private SensorSample(long timestampMillis, float[] values) {
        // Copy the values so that they are kept independently of the event
        this.timestampMillis = timestampMillis;
        this.values = new float[values.length];
        for (int i = 0; i < values.length; i++) {
          this.values[i] = values[i];
        }
      }
      private String formatValues(float[] values) {
        String text = null;
        if (values != null) {
          String[] valueTexts = new String[values.length];
          NumberFormat format = new DecimalFormat("#0.00");
          for (int i = 0; i < values.length; i++) {
            valueTexts[i] = format.format(values[i]);
          }
          text = joinValues(valueTexts);
        }
        return text;
      }
      private String joinValues(Object[] values) {
        String text = "";
        if (values != null) {
          for (int i = 0; i < values.length; i++) {
            text += values[i];
            if (i < values.length - 1) {
              text += ",";
            }
          }
        }
        return (text.length() == 0 ? null : text);
      }
      @Override
      public String toString() {
        String text = "<" + Long.toString(timestampMillis) + ">";
        for (float value : values) {
          text += " " + value;
        }
        return text;
      }
      private Movement detectMovement(SensorSample otherSample) {
        // Movement is significant if three axes changed by at least 1.96, or two axes by at least 1.96 and
        // another by at least 1.0; any axis changing by at least 0.5 is slight movement
        Movement detected = Movement.UNKNOWN;
        int significantAxes = 0;
        int moderateAxes = 0;
        boolean isAboveThreshold = false;
        float[] deltaValues = new float[3];
        directions = new Direction[3];
        for (int i = 0; i < values.length; i++) {
          float maxValue = Math.max(values[i], otherSample.values[i]);
          float minValue = Math.min(values[i], otherSample.values[i]);
          if (maxValue >= 0 && minValue <= 0) {
            deltaValues[i] = Math.abs(maxValue + Math.abs(minValue));
          } else {
            deltaValues[i] = Math.abs(maxValue - minValue);
          }
          if (deltaValues[i] >= 1.96f) {
            significantAxes++;
          } else if (deltaValues[i] >= 1.0f) {
            moderateAxes++;
          }
          if (deltaValues[i] >= 0.5f) {
            isAboveThreshold = true;
          }
          // Keep track of the overall general direction of the values the axis changed towards
          if (values[i] > otherSample.values[i]) {
            directions[i] = Direction.POSITIVE;
          } else {
            directions[i] = Direction.NEGATIVE;
          }
        }
        if (isAboveThreshold) {
          detected = Movement.SLIGHT;
          if (significantAxes >= 3 || significantAxes >= 2 && moderateAxes >= 1) {
            detected = Movement.SIGNIFICANT;
          }
          log.debug("detectMovement (" + significantAxes + "/" + moderateAxes + "): " + formatValues(values) + " <=> " +
            formatValues(otherSample.values) + " = " + formatValues(deltaValues) + " (" + joinValues(directions) + ")");
        }
        return detected;
      }
    }
    private FileLogger log = new FileLogger("ScreenBuddy-MotionSensorHelper:" + SensorListener.class.getSimpleName());
    private SensorSample lastSample = null;
    // Recent significant samples, kept within a 500ms window
    private List<SensorSample> recentSamples = Collections.synchronizedList(new ArrayList<SensorSample>());
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
      if (listener != null) {
        // Nanoseconds to milliseconds conversion
        SensorSample newSample = new SensorSample(event.timestamp / 1000000, event.values);
        if (lastSample != null) {
          Movement movement = newSample.detectMovement(lastSample);
          if (movement == Movement.SIGNIFICANT) {
            addSample(newSample);
            log.debug("m_eventDetails.size = " + recentSamples.size());
            if (recentSamples.size() >= 4) {
              listener.onMovementDetected(true);
              recentSamples.clear();
            }
          } else if (newSample.detectMovement(lastSample) == Movement.SLIGHT) {
            // Report slight movement
            listener.onMovementDetected(false);
          }
        }
        lastSample = newSample;
      } else {
        // No point staying recording if events are not going anywhere
        setRecording(false);
      }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      log.debug("onAccuracyChanged");
    }
    private synchronized void addSample(SensorSample newSample) {
      // Flush out events that are older than 500ms in our buffer
      if (recentSamples.size() > 0) {
        for (int i = recentSamples.size() - 1; i >= 0; i--) {
          if ((newSample.timestampMillis - recentSamples.get(i).timestampMillis) >= 500) {
            recentSamples.remove(i);
          }
        }
      }
      // Add in the new value if the buffer is empty, or if the directions of at least 2 axes are different
      if (recentSamples.size() == 0) {
        recentSamples.add(newSample);
      } else {
        int axesChanged = 0;
        for (int i = 0; i < newSample.directions.length; i++) {
          if (newSample.directions[i] != recentSamples.get(recentSamples.size() - 1).directions[i]) {
            axesChanged++;
          }
        }
        if (axesChanged >= 2) {
          recentSamples.add(newSample);
        }
      }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private synchronized void setRecording(boolean isRecording) {
      if (isRecording) {
        // Subscribe to the accelerometer with a maximum reporting latency of 500ms so events can be batched
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI,
          1000000/2);
      } else {
        // Clear the buffer out afterwards
        recentSamples.clear();
        // Unsubscribe from the sensor
        sensorManager.unregisterListener(this);
      }
    }
  }
  // Construction parameters
  private Context context = null;
  // Instance references
  private SensorManager sensorManager = null;
  private MotionListener listener = null;
  private Sensor accelerometer = null;
  private SensorListener sensorListener = new SensorListener();
  // Status
  private FileLogger log = new FileLogger("ScreenBuddy-MotionSensorHelper");

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected MotionSensorHelper(Context context) {
    this.context = context;

    // Access the motion sensors
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Use the wake-up accelerometer
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
      if (accelerometer != null) {
        log.debug("m_accelerometerSensor = " + accelerometer + ", isWakeup = " + accelerometer.isWakeUpSensor() + ", FIFO = " + accelerometer.getFifoMaxEventCount());
      }
    }
    log.debug("filter = 1.96/1.0");
  }
  protected boolean hasAccelerometer() {
    return accelerometer != null;
  }
  protected synchronized void setListener(MotionListener listener) {
    if (listener != null) {
      this.listener = listener;
      if (accelerometer != null) {
        sensorListener.setRecording(true);
      }
    } else {
      this.listener = null;
      sensorListener.setRecording(false);
    }
  }
}
