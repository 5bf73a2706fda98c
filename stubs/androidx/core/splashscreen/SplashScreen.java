// Stand-in for the splash-screen compat library (androidx.core:core-splashscreen's SplashScreen),
// which can't be linked here. From API 31 it hands on to the platform's splash screen and holds the
// first frame while the keep-on-screen condition holds; below 31 a plain full-window view stands for
// the splash and goes to the exit listener once the condition stops holding.
package androidx.core.splashscreen;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class SplashScreen {
  /** The keep-on-screen condition. */
  public interface KeepOnScreenCondition {
    boolean shouldKeepOnScreen();
  }

  /** The exit listener, handed the splash once the app may remove it. */
  public interface OnExitAnimationListener {
    void onSplashScreenExit(SplashScreenViewProvider splash);
  }

  private final Activity mActivity;
  /** Below API 31: the view that stands for the splash; null once it has gone. */
  private View mView;
  private OnExitAnimationListener mExitListener;

  private SplashScreen(Activity activity) {
    mActivity = activity;
  }

  /** Installs the splash on the activity. */
  public static SplashScreen installSplashScreen(Activity activity) {
    SplashScreen splash = new SplashScreen(activity);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      splash.mView = new View(activity);
      splash.mView.setBackgroundColor(Color.WHITE);
      ((ViewGroup) activity.getWindow().getDecorView()).addView(splash.mView,
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return splash;
  }

  /** Keeps the splash on screen while condition.shouldKeepOnScreen() holds. */
  public void setKeepOnScreenCondition(final KeepOnScreenCondition condition) {
    final View content = mActivity.findViewById(android.R.id.content);
    content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        if (condition.shouldKeepOnScreen()) {
          // From 31 no frame may be drawn, so the system's splash stays; below, the view covers it.
          return mView != null;
        }
        content.getViewTreeObserver().removeOnPreDrawListener(this);
        if (mView != null) {
          exit();
        }
        return true;
      }
    });
  }

  /** Sets the exit listener. */
  public void setOnExitAnimationListener(final OnExitAnimationListener listener) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      mActivity.getSplashScreen().setOnExitAnimationListener(
          view -> listener.onSplashScreenExit(new SplashScreenViewProvider(view)));
    } else {
      mExitListener = listener;
    }
  }

  private void exit() {
    SplashScreenViewProvider splash = new SplashScreenViewProvider(mView);
    mView = null;
    if (mExitListener != null) {
      mExitListener.onSplashScreenExit(splash);
    } else {
      splash.remove();
    }
  }
}
