// Stand-in for React Native's logger (FLog); it writes to android.util.Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
  /** Information. */
  public static void i(String tag, String message) {
    Log.i(tag, message);
  }

  /** A warning with its throwable. */
  public static void w(String tag, String message, Throwable throwable) {
    Log.w(tag, message, throwable);
  }
}
