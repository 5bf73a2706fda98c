/*
 * Shows the React Native component "Prompt" in its own activity, drawn edge to edge, and closes
 * itself on request from any thread. Assertion errors thrown while pausing are caught and passed
 * to CrashReporter, tagged with the activity name.
 */
package com.renvorix.anchor.prompt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

import androidx.core.view.WindowCompat;

import crash.CrashReporter;

import java.util.HashMap;
import java.util.Map;

public class PromptActivity extends ReactActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Saved state is deliberately not restored.
    super.onCreate(null);
    // Lets the content draw behind the system bars.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
  }

  @Override
  protected void onPause() {
    try {
      super.onPause();
    } catch (AssertionError e) {
      // Report the assertion instead of crashing.
      Map<String, String> extra = new HashMap<>();
      extra.put("activity_name", "PromptActivity");
      CrashReporter.report(e, extra);
    }
  }

  protected String getMainComponentName() {
    return "Prompt";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  public void closeActivity() {
    // Posting to the main looper lets callers on other threads close the activity, and
    // finishAndRemoveTask removes its task as well.
    new Handler(Looper.getMainLooper()).post(this::finishAndRemoveTask);
  }
}
