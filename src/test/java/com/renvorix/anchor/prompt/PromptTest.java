/*
 * Drives PromptModule through the React host and checks how PromptActivity is started, shown and
 * closed over MainActivity, and that an assertion thrown by a lifecycle listener while the prompt
 * pauses ends up in the CrashReport log rather than failing the test. Each test launches
 * MainActivity through AppDriver first. launchPrompt then takes the intent PromptModule started
 * and builds the prompt from it after pausing the main activity, so isMainActive follows which
 * activity holds the foreground. After closePrompt the tests idle the main looper before they
 * check isFinishing.
 */
package com.renvorix.anchor.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.LifecycleEventListener;
import com.renvorix.anchor.AppDriver;
import com.renvorix.anchor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The prompt screen and PromptModule, with MainActivity launched as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
  /**
   * Calls a PromptModule method that takes no arguments and returns the value its promise settled
   * with, for example true from isMainActive while MainActivity is resumed.
   */
  private static Object call(String method) {
    return AppDriver.call("PromptModule", method).getValue();
  }

  /** Launches the prompt through PromptModule and starts the activity as the system would. */
  private static ActivityController<PromptActivity> launchPrompt(ActivityController<MainActivity> main) {
    call("launchPrompt");
    // Robolectric records startActivity calls instead of running them, so this picks up the intent
    // PromptModule just sent and lets the test launch it itself.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PromptActivity.class.getName(), started.getComponent().getClassName());
    // The flag is tested bitwise because other flags may be set alongside FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // Pausing main before the prompt resumes follows the order Android uses, so isMainActive sees
    // main leave the foreground.
    main.pause();
    // setup runs create, start, post-create, resume and visible, which leaves the prompt resumed.
    return Robolectric.buildActivity(PromptActivity.class, started).setup();
  }

  @Test
  public void promptOpensOverMainAndClosesWhenCurrent() {
    ActivityController<MainActivity> main = AppDriver.launch();
    assertEquals(true, call("isMainActive"));
    // Not the current activity: nothing to close.
    call("closePrompt");
    // Idling runs whatever closePrompt queued on the main thread, so a finish would already be
    // visible here.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(main.get().isFinishing());

    ActivityController<PromptActivity> prompt = launchPrompt(main);
    // The prompt's window draws edge to edge rather than fitting inside the system bars.
    assertFalse(prompt.get().getWindow().decorFitsSystemWindows());
    assertEquals(false, call("isMainActive"));

    call("closePrompt");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prompt.get().isFinishing());
    // Finishing does not advance the lifecycle under Robolectric, so the test pauses the prompt
    // and resumes main itself before isMainActive can report true again.
    prompt.pause();
    main.resume();
    assertEquals(true, call("isMainActive"));
  }

  @Test
  public void assertionOnPauseIsReportedNotThrown() {
    ActivityController<PromptActivity> prompt = launchPrompt(AppDriver.launch());
    AppDriver.host().getReactApplicationContext().addLifecycleEventListener(new LifecycleEventListener() {
      @Override
      public void onHostResume() {
      }

      @Override
      public void onHostPause() {
        throw new AssertionError("paused twice");
      }

      @Override
      public void onHostDestroy() {
      }
    });
    // The test passes only if the listener's AssertionError was caught and logged under the
    // CrashReport tag with the activity's name.
    prompt.pause();
    assertTrue(ShadowLog.getLogsForTag("CrashReport").stream()
        .anyMatch(log -> log.throwable.getMessage().equals("paused twice") && log.msg.contains("activity_name=PromptActivity")));
  }
}
