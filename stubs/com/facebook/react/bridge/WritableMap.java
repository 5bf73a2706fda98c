// Stand-in for React Native's WritableMap: a ReadableMap a module fills.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }
}
