/*
 * Registers the ShareFile native module with React Native and supplies no view managers. A fresh
 * ShareFile is built for each React application context the host passes in.
 */
package com.renvorix.anchor.sharefile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareFilePackage implements ReactPackage {
  @Override public List createViewManagers(ReactApplicationContext reactContext) { return Collections.emptyList(); }
  @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new ShareFile(reactContext));
    return modules;
  }
}
