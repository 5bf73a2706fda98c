// Stand-in for React Native's ReactActivityDelegate: tells the application's React context that its
// activity resumed, paused or was destroyed. The component it is given is JavaScript's to render.
package com.facebook.react;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity mActivity;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
  }

  private ReactApplicationContext context() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactApplicationContext();
  }

  void onResume() {
    context().onHostResume(mActivity);
  }

  void onPause() {
    context().onHostPause(mActivity);
  }

  void onDestroy() {
    context().onHostDestroy(mActivity);
  }
}
