package com.renvorix.anchor;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.renvorix.anchor.splash.BootSplashHelper;

/**
 * Hosts the "Anchor" React component. The boot splash stays up from its start until JavaScript
 * hides it.
 */
public class MainActivity extends ReactActivity {
  private boolean mActive;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash is installed before the window draws anything.
    BootSplashHelper.initialize(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mActive = true;
  }

  @Override
  protected void onPause() {
    mActive = false;
    super.onPause();
  }

  /**
   * True while this activity is resumed.
   */
  public boolean isActive() {
    return mActive;
  }

  /**
   * Must match the component name registered on the JavaScript side.
   */
  protected String getMainComponentName() {
    return "Anchor";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }
}
