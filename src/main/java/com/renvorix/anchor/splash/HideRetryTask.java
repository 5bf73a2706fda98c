/*
 * Timer task that retries a hide with the same fade choice 250 ms later, then stops its own
 * one-shot timer.
 */
package com.renvorix.anchor.splash;

import java.util.Timer;
import java.util.TimerTask;

class HideRetryTask extends TimerTask {
  final HideSplashRunnable runnable;
  final Timer timer;

  HideRetryTask(HideSplashRunnable runnable, Timer timer) {
    this.runnable = runnable;
    this.timer = timer;
  }

  @Override
  public void run() {
    AnchorBootSplashModule.hideAndResolveFor(runnable.module, runnable.fade);
    this.timer.cancel();
  }
}
