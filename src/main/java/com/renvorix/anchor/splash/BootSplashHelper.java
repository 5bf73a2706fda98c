/*
 * Gives activities a public way to call the module's protected init.
 */
package com.renvorix.anchor.splash;

import android.app.Activity;

public abstract class BootSplashHelper {
  public static void initialize(Activity activity) {
    AnchorBootSplashModule.init(activity);
  }
}
