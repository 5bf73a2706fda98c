// Stand-in for React Native's logger (FLog), under the renamed names the app's code uses; it writes
// to android.util.Log.
package C1;

import android.util.Log;

public class a_2 {
  /** Information. */
  public static void I(String tag, String message) {
    Log.i(tag, message);
  }

  /** A warning with its throwable. */
  public static void n(String tag, String message, Throwable throwable) {
    Log.w(tag, message, throwable);
  }
}
