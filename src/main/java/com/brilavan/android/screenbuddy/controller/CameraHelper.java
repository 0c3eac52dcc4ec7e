/*
 * Opens the front camera on demand to look for a face, and reports one outcome per request.
 * setListener with a listener opens the camera, sends preview to an off-screen texture, asks for
 * one preview frame and starts face detection; setListener(null) releases it. The first detected
 * face, or reportCameraFailure, goes through notifyCameraResult, which logs an analytics event,
 * clears the listener and so releases the camera, then posts the saved callback to the handler.
 * The camera-open time is tracked as a timed analytics event, and the power meter is reset on open
 * and measured on release.
 */
package com.brilavan.android.screenbuddy.controller;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import app.util.FileLogger;

import com.brilavan.android.screenbuddy.analytics.AnalyticsTracker;

public class CameraHelper implements Camera.PreviewCallback, Camera.FaceDetectionListener {
  // Passed to this class
  private Context context = null;
  private CameraCallback listener = null;
  // Internal state
  private Integer frontCameraId = null;
  private Camera camera = null;
  /**
   * Preview needs an output surface; this texture gives one without any visible view.
   */
  private SurfaceTexture previewTexture = new SurfaceTexture(0);
  private BatteryHelper batteryHelper = null;
  private Handler handler = new Handler();
  // Status
  private FileLogger log = new FileLogger("ScreenBuddy-CameraHelper");

  protected CameraHelper(Context context) {
    this.context = context;

    // Get interface to the battery indicator
    batteryHelper = new BatteryHelper(context);

    // Determine the ID of the front-facing camera
    for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(index, cameraInfo);
      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        frontCameraId = index;
        break;
      }
    }
  }
  private synchronized void notifyCameraResult(boolean isSuccessful) {
    // Take a local copy of the listener and clear it so that only one result is reported, then invoke the
    // callback on the handler thread
    AnalyticsTracker tracker = AnalyticsTracker.getInstance(context);
    // A second call finds the listener already null: it still logs the analytics event, but the
    // posted runnable does nothing.
    final CameraCallback callback = listener;
    setListener(null);

    // Log the result and post the callback
    Runnable action;
    if (isSuccessful) {
      tracker.logEvent("CAMERA_SUCCESS");
      action = new Runnable() {
        @Override
        public synchronized void run() {
          if (callback != null) {
            callback.onCameraSucceeded();
          }
        }
      };
    } else {
      tracker.logEvent("CAMERA_FAIL");
      action = new Runnable() {
        @Override
        public synchronized void run() {
          if (callback != null) {
            callback.onCameraFailed();
          }
        }
      };
    }
    handler.post(action);
  }
  /**
   * Release runs even if the stop calls throw. The timed event and power measurement are closed
   * only when a camera was open.
   */
  private synchronized void disableCamera() {
    if (camera != null) {
      log.debug("disabling...");
      try {
        // Clear callbacks and stop face detection before releasing the camera
        camera.setOneShotPreviewCallback(null);
        camera.setFaceDetectionListener(null);
        camera.stopFaceDetection();
        camera.stopPreview();
      } catch (Exception ex) {
        log.error("reset, " + ex.toString());
      }
      camera.release();
      camera = null;
      AnalyticsTracker.getInstance(context).endTimedEvent("CAMERA");
      batteryHelper.getPowerMeter().measurePowerPerHour();
      log.debug("disabled...");
    }
  }
  protected void reportCameraFailure() {
    notifyCameraResult(false);
  }
  protected boolean hasFrontCamera() { return frontCameraId != null; }
  /**
   * If a camera is already open, a new non-null listener only replaces the old one and the session
   * goes on.
   */
  protected synchronized void setListener(CameraCallback listener) {
    this.listener = listener;
    if (listener != null) {
      if (camera == null) {
        if (frontCameraId != null) {
          log.debug("enabling...");
          try {
            camera = Camera.open(frontCameraId);
            AnalyticsTracker.getInstance(context).startTimedEvent("CAMERA");
            batteryHelper.getPowerMeter().resetStartPower();
            camera.setPreviewTexture(previewTexture);
            camera.setOneShotPreviewCallback(this);
            camera.setFaceDetectionListener(this);
            camera.startPreview();
            camera.startFaceDetection();
            log.debug("enabled...");
          } catch (Exception ex) {
            // Releases a camera that was opened before a later step failed, so camera is null for
            // the check below.
            disableCamera();
            log.error("setEnable, " + ex.toString());
          }
        }
        // If the camera could not be enabled, report the failure asynchronously on the handler thread
        if (camera == null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Reads the listener as it stands when the runnable runs, so a listener set or
              // cleared in the meantime decides who is told, if anyone.
              if (CameraHelper.this.listener != null) {
                CameraHelper.this.listener.onCameraFailed();
                CameraHelper.this.listener = null;
              }
            }
          });
        }
      }
    } else {
      disableCamera();
    }
  }
  @Override
  public void onFaceDetection(Camera.Face[] faces, Camera camera) {
    // Face detection may report empty arrays; only a non-empty array counts as success.
    int faceCount = faces.length;
    log.debug("onFaceDetection, faceCount = " + faceCount);
    if (faceCount > 0) {
      notifyCameraResult(true);
    }
  }
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Registered as a one-shot callback, so each camera opening delivers at most one frame.
    log.debug("onPreviewFrame");
    if (listener != null) {
      listener.onPreviewFrame();
    }
  }
}
