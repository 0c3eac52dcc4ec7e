/*
 * Stores app types in three SharedPreferences files. put writes the synced list and clear wipes
 * it, setFilterType writes the device's own types, and getFilterType reads the device entry before
 * the synced one. The refresh tag lives in the general ScreenBuddy file, and every write uses
 * commit, so it is on disk when the method returns.
 */
package com.brilavan.android.screenbuddy.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilavan.android.screenbuddy.ValueParser;

/**
 * Persistent store of the filtered applications: the list synced from the backend with its refresh tag, and the
 * types registered by this device itself, which take precedence.
 */
public class FilterStore {
  private static final String KEY_REFRESH_TAG = "FILTER_REFRESH_TAG";
  private SharedPreferences prefs = null;
  private SharedPreferences syncedApps = null;
  private SharedPreferences deviceApps = null;

  public FilterStore(Context context) {
    prefs = context.getSharedPreferences("ScreenBuddy", Context.MODE_PRIVATE);
    syncedApps = context.getSharedPreferences("ScreenBuddy-FilteredApps", Context.MODE_PRIVATE);
    deviceApps = context.getSharedPreferences("ScreenBuddy-DeviceApps", Context.MODE_PRIVATE);
  }
  /**
   * Leaves the device types and the refresh tag untouched.
   */
  public void clear() {
    syncedApps.edit().clear().commit();
  }
  public int size() {
    return syncedApps.getAll().size();
  }
  public boolean put(String packageName, ValueParser type) {
    // A null type stores nothing and returns false.
    return type != null && syncedApps.edit().putString(packageName, type.name()).commit();
  }
  public void setFilterType(String packageName, ValueParser type) {
    deviceApps.edit().putString(packageName, type.name()).commit();
  }
  public ValueParser getFilterType(String packageName) {
    // Example: a synced eVideoPlayer with a device eUserInclude gives eUserInclude, and a stored
    // name that ValueParser does not know gives null.
    return ValueParser.parse(deviceApps.getString(packageName, syncedApps.getString(packageName, null)));
  }
  public Long getRefreshTag() {
    // Null means that no tag was ever saved, which is distinct from a saved 0.
    return prefs.contains(KEY_REFRESH_TAG) ? prefs.getLong(KEY_REFRESH_TAG, 0) : null;
  }
  public void setRefreshTag(long refreshTag) {
    prefs.edit().putLong(KEY_REFRESH_TAG, refreshTag).commit();
  }
}
