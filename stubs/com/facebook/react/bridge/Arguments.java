// Stand-in for React Native's Arguments: creates maps and arrays, and converts between them and
// JSON for the host.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds bridge maps and arrays as plain Java collections and converts JSON to and from them,
 * where React Native's are native-backed.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableArray();
  }

  /**
   * React Native converts each element and rejects types it can't carry; this stub stores the
   * objects unchanged.
   */
  public static WritableArray makeNativeArray(Object[] objects) {
    WritableArray array = new WritableArray();
    array.mValues.addAll(Arrays.asList(objects));
    return array;
  }

  /** A JSON value as the parameter type a @ReactMethod declares. */
  public static Object fromJson(Object json, Class<?> type) {
    if (json == null || json == JSONObject.NULL) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("null for a " + type + " parameter");
      }
      return null;
    }
    if (type == int.class) {
      return ((Number) json).intValue();
    }
    if (type == double.class) {
      return ((Number) json).doubleValue();
    }
    if (type == boolean.class) {
      return (Boolean) json;
    }
    return type.cast(fromJson(json));
  }

  private static Object fromJson(Object json) {
    if (json == JSONObject.NULL) {
      return null;
    }
    if (json instanceof JSONObject) {
      ReadableMap map = new ReadableMap();
      JSONObject object = (JSONObject) json;
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.mValues.put(key, fromJson(object.opt(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      ReadableArray array = new ReadableArray();
      JSONArray items = (JSONArray) json;
      for (int i = 0; i < items.length(); i++) {
        array.mValues.add(fromJson(items.opt(i)));
      }
      return array;
    }
    return json;
  }

  /** A value a module resolved, as JSON text. */
  public static String toJsonText(Object value) {
    return new JSONArray(Arrays.asList(toPlain(value))).toString().replaceAll("^\\[|\\]$", "");
  }

  private static Object toPlain(Object value) {
    if (value instanceof ReadableMap) {
      Map<String, Object> plain = new LinkedHashMap<>();
      ((ReadableMap) value).mValues.forEach((key, item) -> plain.put(key, toPlain(item)));
      return plain;
    }
    if (value instanceof ReadableArray) {
      List<Object> plain = new ArrayList<>();
      ((ReadableArray) value).mValues.forEach(item -> plain.add(toPlain(item)));
      return plain;
    }
    return value;
  }
}
