// Stand-in for React Native's DefaultNewArchitectureEntryPoint: getFabricEnabled() tells whether
// Fabric, the new renderer, is on. There is no renderer here.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static boolean getFabricEnabled() {
    return false;
  }
}
