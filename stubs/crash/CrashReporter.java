// Stand-in for the app's crash-report service, which can't be had here: a report is logged with its
// extras instead of being sent.
package crash;

import android.util.Log;

import java.util.Map;

public class CrashReporter {
  public static void report(Throwable throwable, Map<String, String> extras) {
    Log.e("CrashReport", "Reported " + extras, throwable);
  }
}
