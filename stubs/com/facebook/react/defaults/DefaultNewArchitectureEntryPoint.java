// Stand-in for React Native's DefaultNewArchitectureEntryPoint, under the renamed member the app's
// code calls: a() tells whether Fabric, the new renderer, is on. There is no renderer here.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static boolean a() {
    return false;
  }
}
