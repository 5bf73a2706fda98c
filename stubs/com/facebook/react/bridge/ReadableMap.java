// Stand-in for React Native's ReadableMap: a JSON object's values (String, Boolean, Number, null,
// ReadableMap, ReadableArray). A getter of a missing key throws, as in React Native.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
  final Map<String, Object> mValues = new LinkedHashMap<>();

  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  public boolean isNull(String name) {
    return get(name) == null;
  }

  public String getString(String name) {
    return (String) get(name);
  }

  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  public ReadableMap getMap(String name) {
    return (ReadableMap) get(name);
  }

  public ReadableArray getArray(String name) {
    return (ReadableArray) get(name);
  }

  private Object get(String name) {
    if (!mValues.containsKey(name)) {
      throw new IllegalArgumentException("Could not find key " + name + " in map");
    }
    return mValues.get(name);
  }
}
