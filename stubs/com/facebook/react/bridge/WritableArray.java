// Stand-in for React Native's WritableArray: a ReadableArray a module fills.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
  public void pushString(String value) {
    mValues.add(value);
  }
}
