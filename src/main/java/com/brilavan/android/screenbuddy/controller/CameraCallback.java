package com.brilavan.android.screenbuddy.controller;

public interface CameraCallback {
  public void onCameraReady();
  public void onPreviewFrame();
  public void onCameraFailed();
  public void onCameraSucceeded();
  public void onCameraReleased();
}
