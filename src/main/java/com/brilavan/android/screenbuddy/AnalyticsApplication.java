/*
 * Stores the running Application in a static field at creation so that static code can reach
 * Firebase Analytics. initialize must run after onCreate, and logEvent drops every event until
 * initialize has run.
 */
package com.brilavan.android.screenbuddy;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application: hands the analytics events to Firebase Analytics.
 */
public class AnalyticsApplication extends Application {
  private static Application application = null;
  private static FirebaseAnalytics analytics = null;

  @Override
  public void onCreate() {
    super.onCreate();
    application = this;
  }
  public static synchronized void initialize() {
    analytics = FirebaseAnalytics.getInstance(application);
  }
  public static synchronized void logEvent(String name, Bundle bundle) {
    if (analytics != null) {
      analytics.logEvent(name, bundle);
    }
  }
}
