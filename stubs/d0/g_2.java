// Stand-in for the splash-screen compat library (androidx.core:core-splashscreen's SplashScreen,
// under the renamed names the app's code uses), which can't be linked here. From API 31 it hands on
// to the platform's splash screen and holds the first frame while the keep-on-screen condition holds;
// below 31 a plain full-window view stands for the splash and goes to the exit listener once the
// condition stops holding.
package d0;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class g_2 {
  /** The keep-on-screen condition. */
  public interface d_2 {
    boolean a();
  }

  /** The exit listener, handed the splash once the app may remove it. */
  public interface e_2 {
    void a(u_2 splash);
  }

  private final Activity mActivity;
  /** Below API 31: the view that stands for the splash; null once it has gone. */
  private View mView;
  private e_2 mExitListener;

  private g_2(Activity activity) {
    mActivity = activity;
  }

  /** Installs the splash on the activity. */
  public static g_2 c(Activity activity) {
    g_2 splash = new g_2(activity);
    if (Build.VERSION.SDK_INT < 31) {
      splash.mView = new View(activity);
      splash.mView.setBackgroundColor(Color.WHITE);
      ((ViewGroup) activity.getWindow().getDecorView()).addView(splash.mView,
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    return splash;
  }

  /** Keeps the splash on screen while condition.a() holds. */
  public void d(final d_2 condition) {
    final View content = mActivity.findViewById(android.R.id.content);
    content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        if (condition.a()) {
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
  public void e(final e_2 listener) {
    if (Build.VERSION.SDK_INT >= 31) {
      mActivity.getSplashScreen().setOnExitAnimationListener(view -> listener.a(new u_2(view)));
    } else {
      mExitListener = listener;
    }
  }

  private void exit() {
    u_2 splash = new u_2(mView);
    mView = null;
    if (mExitListener != null) {
      mExitListener.a(splash);
    } else {
      splash.b();
    }
  }
}
