package com.brilavan.android.screenbuddy;

/**
 * Types of the filtered applications, as named by the backend's filter list.
 */
public enum ValueParser {
  eCameraApp,
  eConditionalScreenOnApp,
  eVideoPlayer,
  eAlwaysScreenOnApp,
  eUserInclude,
  eSystemIgnore;

  /**
   * @return The type of the given name, or null if there is none.
   */
  public static ValueParser parse(String value) {
    for (ValueParser type : values()) {
      if (type.name().equals(value)) {
        return type;
      }
    }
    return null;
  }
}
