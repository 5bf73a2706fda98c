/*
 * Runs on the UI thread to start hiding the splash: it releases the keep-on-screen condition and
 * records whether the exit animation fades. If there is no usable activity, it schedules
 * HideRetryTask instead; otherwise it schedules HideFinishTask to mark the splash hidden.
 */
package com.renvorix.anchor.splash;

import android.app.Activity;

import java.util.Timer;

class HideSplashRunnable implements Runnable {
  final AnchorBootSplashModule module;
  final boolean fade;

  HideSplashRunnable(AnchorBootSplashModule module, boolean fade) {
    this.module = module;
    this.fade = fade;
  }

  @Override
  public void run() {
    final Activity activity = module.getReactApplicationContext().getCurrentActivity();
    if (activity == null || activity.isFinishing()) {
      // Retry once an activity is available.
      Timer timer = new Timer();
      timer.schedule(new HideRetryTask(this, timer), 250);
      return;
    }

    if (fade) {
      // Without fade, the status stays VISIBLE until HideFinishTask sets it to HIDDEN.
      AnchorBootSplashModule.setStatus(AnchorBootSplashModule.SplashStatus.TRANSITIONING);
    }

    AnchorBootSplashModule.setShouldFade(fade);
    AnchorBootSplashModule.setShouldKeepOnScreen(false);

    Timer timer = new Timer();
    // HIDDEN is set about when the exit animation ends.
    timer.schedule(new HideFinishTask(this, timer), AnchorBootSplashModule.ANIMATION_DURATION);
  }
}
