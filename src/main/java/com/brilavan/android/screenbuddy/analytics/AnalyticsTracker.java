/*
 * One shared tracker for the whole process. Features are added to and removed from a set, and
 * timed events are paired by name between start and end. Each report passes the name, the
 * comma-joined features and any duration to AnalyticsApplication.logEvent. All public methods lock
 * the instance.
 */
package com.brilavan.android.screenbuddy.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.brilavan.android.screenbuddy.AnalyticsApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Per-process tracker of the active features and the running timed events; every report carries the active features.
 */
public class AnalyticsTracker {
  private static AnalyticsTracker instance = null;
  /**
   * The set is sorted, so the joined list is stable: SERVICE and POWER_SAVE always join as
   * "POWER_SAVE,SERVICE".
   */
  private TreeSet<String> activeFeatures = new TreeSet<String>();
  private Map<String, Long> timedEvents = new HashMap<String, Long>();

  public static synchronized AnalyticsTracker getInstance(Context context) {
    if (instance == null) {
      instance = new AnalyticsTracker();
    }
    return instance;
  }
  private void report(String name, Long durationMillis) {
    Bundle bundle = new Bundle();
    bundle.putString("features", String.join(",", activeFeatures));
    if (durationMillis != null) {
      bundle.putLong("duration_millis", durationMillis);
    }
    AnalyticsApplication.logEvent(name, bundle);
  }
  public synchronized void setFeatureActive(String feature) { activeFeatures.add(feature); }
  public synchronized void clearFeatureActive(String feature) { activeFeatures.remove(feature); }
  public synchronized void logEvent(String name) { report(name, null); }
  /**
   * Starting a name that is already running overwrites its start time.
   */
  public synchronized void startTimedEvent(String name) { timedEvents.put(name, SystemClock.elapsedRealtime()); }
  public synchronized void endTimedEvent(String name) {
    // An end with no matching start reports nothing, while a start at 1000 and an end at 4000
    // report 3000 ms.
    Long startMillis = timedEvents.remove(name);
    if (startMillis != null) {
      report(name, SystemClock.elapsedRealtime() - startMillis);
    }
  }
  /**
   * Running timed events are dropped here without being reported.
   */
  public synchronized void clearAll() {
    activeFeatures.clear();
    timedEvents.clear();
  }
  public synchronized void stop() {
    // Iterates over a copy of the keys because endTimedEvent removes them from the map.
    for (String name : new ArrayList<String>(timedEvents.keySet())) {
      endTimedEvent(name);
    }
  }
}
