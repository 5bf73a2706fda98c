/*
 * Registers the install referrer module with React Native, making it reachable as
 * AnchorPlayInstallReferrer; the package supplies no view managers.
 */
package com.renvorix.anchor.referrer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnchorReferrerPackage implements ReactPackage {
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // A new module instance is created for each React application context passed in.
    modules.add(new AnchorPlayInstallReferrer(reactContext));
    return modules;
  }
}
