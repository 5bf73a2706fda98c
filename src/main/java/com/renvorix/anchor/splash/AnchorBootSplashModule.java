/*
 * Keeps the AndroidX splash screen up from activity start until JavaScript asks to hide it, and
 * reports its state. init installs the splash with a keep-on-screen condition and an exit
 * animation, both of which read static flags. hide queues the caller's promise and, if a splash is
 * showing, posts HideSplashRunnable to the UI thread. That runnable flips the flags and later,
 * through HideFinishTask, marks the splash hidden and resolves every queued promise. All state is
 * static, so it is shared by every module instance and by the helper tasks in this package.
 */
package com.renvorix.anchor.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.window.SplashScreenView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = AnchorBootSplashModule.NAME)
public class AnchorBootSplashModule extends ReactContextBaseJavaModule {
  public static final String NAME = "AnchorBootSplash";
  /**
   * This is both the fade duration and the no-fade delay, and HideFinishTask's delay.
   */
  static final int ANIMATION_DURATION = 220;
  /**
   * Holds the promises of hide calls that wait for the splash to be hidden; each resolves with
   * true.
   */
  private static final PromiseQueue mPromiseQueue = new PromiseQueue();
  /**
   * Set by init. While it is null, hide resolves at once.
   */
  private static SplashScreen mSplashScreen;
  /**
   * Starts as HIDDEN, so any hide call made before init resolves immediately.
   */
  private static SplashStatus mStatus = SplashStatus.HIDDEN;
  /**
   * Read by the exit animation: true fades over ANIMATION_DURATION ms, false waits that long and
   * then drops the view without fading.
   */
  private static boolean mShouldFade = false;
  /**
   * Starts true, so the system splash stays up until a hide sets it to false.
   */
  private static boolean mShouldKeepOnScreen = true;

  public AnchorBootSplashModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() { return NAME; }

  /**
   * Drains the queue and resolves each pending promise with true; poll returns null when the queue
   * is empty, which the null check guards against.
   */
  private void clearPromiseQueue() {
    while (!mPromiseQueue.isEmpty()) {
      Promise promise = (Promise) mPromiseQueue.poll();
      if (promise != null) {
        promise.resolve(true);
      }
    }
  }

  private void hideAndResolveAll(boolean fade) {
    /* Only resolve the pending requests if the splash screen is not initialized or if it is already hidden. */
    if (mSplashScreen == null || mStatus == SplashStatus.HIDDEN) {
      clearPromiseQueue();
      return;
    }

    // The hide work must run on the UI thread. The runnable carries the fade choice on to the exit
    // animation.
    UiThreadUtil.runOnUiThread(new HideSplashRunnable(this, fade));
  }

  enum SplashStatus {
    VISIBLE,
    HIDDEN,
    TRANSITIONING
  }

  /**
   * determine the visibility status of the splash screen. Will return either `visible`, `hidden`, or `transitioning`
   */
  @ReactMethod
  public void getVisibilityStatus(Promise promise) {
    // Maps the enum to the lowercase strings JavaScript sees.
    switch (mStatus) {
      case VISIBLE:
        promise.resolve("visible");
        break;
      case HIDDEN:
        promise.resolve("hidden");
        break;
      case TRANSITIONING:
        promise.resolve("transitioning");
        break;
    }
  }

  /**
   * Hide the splash screen.
   *
   * @param fade Set to `true` to enable a fade out animation.
   */
  @ReactMethod
  public void hide(final boolean fade, Promise promise) {
    // The promise is queued first, so hideAndResolveAll resolves it together with any earlier
    // waiting ones.
    mPromiseQueue.push(promise);
    hideAndResolveAll(fade);
  }

  /**
   * Installs the splash screen on the activity and keeps it on screen until it is hidden.
   */
  protected static void init(Activity activity) {
    // Without an activity the splash is not installed, and the static state keeps its previous
    // values.
    if (activity == null) {
      FLog.i("ReactNative", "AnchorBootSplash: Ignored initialization, current activity is null.");
      return;
    }

    // Status becomes VISIBLE only after the splash has been installed.
    mSplashScreen = SplashScreen.installSplashScreen(activity);
    mStatus = SplashStatus.VISIBLE;

    // The system checks this condition while deciding whether to keep the splash up. It returns
    // the static flag, so setShouldKeepOnScreen(false) releases the splash.
    mSplashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
      @Override
      public boolean shouldKeepOnScreen() {
        return AnchorBootSplashModule.shouldKeepOnScreen();
      }
    });

    mSplashScreen.setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
      @Override
      public void onSplashScreenExit(final SplashScreenViewProvider splash) {
        final View view = splash.getView();

        // Example: with fade, the view goes to alpha 0 over 220 ms with no delay. Without fade,
        // the duration is 0 after a 220 ms start delay, so the view vanishes at once after the
        // wait.
        view.animate()
          .setDuration(shouldFade() ? ANIMATION_DURATION : 0)
          .setStartDelay(!shouldFade() ? ANIMATION_DURATION : 0)
          .alpha(0.0f)
          .setInterpolator(new AccelerateInterpolator())
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              super.onAnimationEnd(animation);

              // Skips removal once the activity is finishing or destroyed.
              if (activity.isFinishing() || activity.isDestroyed()) {
                FLog.i("ReactNative", "AnchorBootSplash: Activity is finishing or destroyed, return");
                return;
              }

              // A failure while removing is logged rather than thrown out of the animation
              // callback.
              try {
                // remove was only added in SDK 31 (Android 12)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                  splash.remove();
                } else {
                  ((SplashScreenView) view).remove();
                }
              } catch (Throwable e) {
                FLog.w("ReactNative", "AnchorBootSplash: Failed to remove splash screen in onAnimationEnd", e);
              }
            }
          }).start();
      }
    });
  }

  /**
   * Accessors for the splash state shared with the splash screen callbacks and the hide tasks
   */
  static boolean shouldFade() {
    return mShouldFade;
  }

  static boolean shouldKeepOnScreen() {
    return mShouldKeepOnScreen;
  }

  static void setShouldFade(boolean shouldFade) {
    mShouldFade = shouldFade;
  }

  static void setShouldKeepOnScreen(boolean shouldKeepOnScreen) {
    mShouldKeepOnScreen = shouldKeepOnScreen;
  }

  static void setStatus(SplashStatus status) {
    mStatus = status;
  }

  /**
   * These entry points let the hide tasks, which hold a module reference, reach its private
   * methods.
   */
  static void clearPromises(AnchorBootSplashModule module) {
    module.clearPromiseQueue();
  }

  static void hideAndResolveFor(AnchorBootSplashModule module, boolean fade) {
    module.hideAndResolveAll(fade);
  }
}
