// Stand-in for React Native's WritableNativeMap: the WritableMap modules create directly.
package com.facebook.react.bridge;

public class WritableNativeMap extends WritableMap {
}
