package com.renvorix.anchor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.renvorix.anchor.prompt.PromptActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, with this class playing the device and JavaScript:
 * {@code mvn -q test -Dtest=AnchorStart -Dcalls=examples/calls.jsonl [-Dreferrer=TEXT]}.
 * It installs the device's stand-ins (the Play Store only with -Dreferrer), launches MainActivity,
 * then takes each line of the calls file: {"module", "method", "args", optional "biometric":
 * "succeed" or "cancel" answering a prompt}, or {"write": path, "text"} for a file JavaScript writes.
 * "$CACHE" in a line is the app's cache directory. For each call it prints the promise's answer and
 * the activities the app asked the system to start, and starts or closes the prompt screen as the
 * system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchorStart {
  @Test
  public void start() throws Exception {
    String calls = System.getProperty("calls");
    assertNotNull("Give the calls file: -Dcalls=FILE", calls);
    AppDriver.installDevice();
    if (System.getProperty("referrer") != null) {
      AppDriver.installPlayStore(System.getProperty("referrer"));
    }
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main = AppDriver.launch();
    ActivityController<PromptActivity> prompt = null;

    for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
      if (line.isBlank()) {
        continue;
      }
      JSONObject call = new JSONObject(line.replace("$CACHE", app.getCacheDir().getPath()));
      if (call.has("write")) {
        Files.write(Paths.get(call.getString("write")), call.getString("text").getBytes(StandardCharsets.UTF_8));
        System.out.println("wrote " + call.getString("write"));
        continue;
      }
      JSONArray args = call.optJSONArray("args");
      Object[] values = new Object[args == null ? 0 : args.length()];
      for (int i = 0; i < values.length; i++) {
        values[i] = args.get(i);
      }
      String module = call.getString("module");
      String method = call.getString("method");
      Promise answer = AppDriver.await(AppDriver.host().call(module, method, values), call.optString("biometric", null));
      System.out.println(module + "." + method + " -> " + answer);

      for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
           started = shadowOf(app).getNextStartedActivity()) {
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("started " + started + (target == null ? "" : " for " + target));
        if (started.getComponent() != null && started.getComponent().getClassName().equals(PromptActivity.class.getName())) {
          main.pause();
          prompt = Robolectric.buildActivity(PromptActivity.class, started).setup();
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (prompt != null && prompt.get().isFinishing()) {
        prompt.pause().stop().destroy();
        prompt = null;
        main.resume();
      }
    }
  }
}
