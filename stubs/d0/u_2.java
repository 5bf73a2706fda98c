// Stand-in for the splash-screen compat library's SplashScreenViewProvider, under the renamed names
// the app's code uses: the splash's view, and its removal.
package d0;

import android.view.View;
import android.view.ViewGroup;

public class u_2 {
  private final View mView;

  u_2(View view) {
    mView = view;
  }

  /** The splash's view. */
  public View a() {
    return mView;
  }

  /** Removes the splash's view from the window. */
  public void b() {
    if (mView.getParent() instanceof ViewGroup) {
      ((ViewGroup) mView.getParent()).removeView(mView);
    }
  }
}
