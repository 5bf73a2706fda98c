/*
 * Timer task that runs ANIMATION_DURATION ms after a hide starts. It marks the splash HIDDEN,
 * stops its own one-shot timer and resolves every queued hide promise.
 */
package com.renvorix.anchor.splash;

import java.util.Timer;
import java.util.TimerTask;

class HideFinishTask extends TimerTask {
  final HideSplashRunnable runnable;
  final Timer timer;

  HideFinishTask(HideSplashRunnable runnable, Timer timer) {
    this.runnable = runnable;
    this.timer = timer;
  }

  @Override
  public void run() {
    AnchorBootSplashModule.setStatus(AnchorBootSplashModule.SplashStatus.HIDDEN);

    timer.cancel();

    AnchorBootSplashModule.clearPromises(runnable.module);
  }
}
