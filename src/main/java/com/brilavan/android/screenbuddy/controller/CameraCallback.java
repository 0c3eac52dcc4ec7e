/*
 * Callbacks for the face check done by CameraHelper and the preview frames it delivers.
 */
package com.brilavan.android.screenbuddy.controller;

public interface CameraCallback {
  public void onPotentialDetected();
  public void onPreviewFrame();
  public void onCameraFailed();
  public void onCameraSucceeded();
  public void onActionDetected();
}
