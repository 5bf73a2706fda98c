/*
 * Registers one native module, PrintModule, with React Native through this package, and supplies
 * no view managers.
 */
package com.renvorix.anchor.print;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
    final List<NativeModule> modules = new ArrayList<>();
    // A new module instance is made for each React context passed in.
    modules.add(new PrintModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
    // The package adds no native UI components.
    return Collections.emptyList();
  }
}
