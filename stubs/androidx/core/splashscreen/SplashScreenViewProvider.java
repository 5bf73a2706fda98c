// Stand-in for the splash-screen compat library's SplashScreenViewProvider: the splash's view, and
// its removal.
package androidx.core.splashscreen;

import android.view.View;
import android.view.ViewGroup;

public class SplashScreenViewProvider {
  private final View mView;

  SplashScreenViewProvider(View view) {
    mView = view;
  }

  public View getView() {
    return mView;
  }

  /** Removes the splash's view from the window. */
  public void remove() {
    if (mView.getParent() instanceof ViewGroup) {
      ((ViewGroup) mView.getParent()).removeView(mView);
    }
  }
}
