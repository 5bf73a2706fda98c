// Stand-in for the app's crash-report service, which can't be had here: a report is logged with its
// extras instead of being sent.
package v6;

import android.util.Log;

import java.util.Map;

public class a_2 {
  public static void a(Throwable throwable, Map<String, String> extras) {
    Log.e("CrashReport", "Reported " + extras, throwable);
  }
}
