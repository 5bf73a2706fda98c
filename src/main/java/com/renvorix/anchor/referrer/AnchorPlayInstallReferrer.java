/*
 * Gives JavaScript one promise-based call that connects to the Play install referrer service and
 * returns the referrer and its timestamps. The connection callback hands the read to
 * BackgroundTask and starts a 15-second timer on the main looper. Whichever finishes first settles
 * the promise, and the shared timedOut flag makes a late background result return silently. Only
 * an OK status resolves; the other known statuses reject with their name, as do timeouts,
 * background errors and failures while starting the connection.
 */
package com.renvorix.anchor.referrer;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import util.BackgroundTask;

public class AnchorPlayInstallReferrer extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  /**
   * These strings are sent to JavaScript in the "status" field and double as rejection messages.
   * Each names one InstallReferrerResponse code handled in getReferrerDetails.
   */
  private static final String STATUS_OK = "OK";
  private static final String STATUS_SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE";
  private static final String STATUS_FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";
  private static final String STATUS_DEVELOPER_ERROR = "DEVELOPER_ERROR";

  public AnchorPlayInstallReferrer(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AnchorPlayInstallReferrer";
  }

  /**
   * Turns a setup response code into a map with a "status" string. Only for OK does it read
   * details from the already connected client and then end the connection. Timestamps are stored
   * as strings of their long seconds values, so 1234 arrives in JavaScript as "1234", not as a
   * number.
   */
  private WritableMap getReferrerDetails(InstallReferrerClient client, int responseCode) {
    WritableMap data = new WritableNativeMap();
    // A code not listed here leaves the map empty.
    switch (responseCode) {
      case InstallReferrerResponse.OK:
        data.putString("status", STATUS_OK);

        try {
          ReferrerDetails response = client.getInstallReferrer();
          data.putString("installReferrer", response.getInstallReferrer());
          data.putString("referrerClickTimestampSeconds", String.valueOf(response.getReferrerClickTimestampSeconds()));
          data.putString("installBeginTimestampSeconds", String.valueOf(response.getInstallBeginTimestampSeconds()));
          data.putString("referrerClickTimestampServerSeconds", String.valueOf(response.getReferrerClickTimestampServerSeconds()));
          data.putString("installBeginTimestampServerSeconds", String.valueOf(response.getInstallBeginTimestampServerSeconds()));
          data.putString("installVersion", response.getInstallVersion());
          data.putBoolean("googlePlayInstantParam", response.getGooglePlayInstantParam());
        } catch (Exception error) {
          // A read failure keeps the status OK and adds an "error" message, so the promise still
          // resolves, with only the fields put before the failure.
          data.putString("error", error.getMessage());
          error.printStackTrace();
        } finally {
          // Ends the connection whether or not the read succeeded.
          client.endConnection();
        }
        break;
      case InstallReferrerResponse.SERVICE_UNAVAILABLE:
        data.putString("status", STATUS_SERVICE_UNAVAILABLE);
        break;
      case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
        data.putString("status", STATUS_FEATURE_NOT_SUPPORTED);
        break;
      case InstallReferrerResponse.DEVELOPER_ERROR:
        data.putString("status", STATUS_DEVELOPER_ERROR);
        break;
    }
    return data;
  }

  @ReactMethod
  public void getReferrer(Promise promise) {
    try {
      // Each call has its own client, and getReferrerDetails reads and ends that one.
      final InstallReferrerClient client = InstallReferrerClient.newBuilder(reactContext).build();
      // Setup reports its result asynchronously through this listener, and all further work
      // happens inside it.
      client.startConnection(
        new InstallReferrerStateListener() {
          @Override
          public void onInstallReferrerSetupFinished(int responseCode) {
            // Fetch the details in the background and reject if that takes too long.

            final Handler handler = new Handler(Looper.getMainLooper());
            // Shared by the timeout and the callbacks. Once it is set, results that arrive later
            // return early and do not settle the promise after the timeout has rejected it.
            final AtomicBoolean timedOut = new AtomicBoolean(false);

            final Runnable timeoutRunnable = new Runnable() {
              @Override
              public void run() {
                timedOut.set(true);
                promise.reject(new Error("Timeout: getReferrerDetails took too long"));
              }
            };

            // 15000 ms: if the background read has not reported by then, the promise is rejected.
            handler.postDelayed(timeoutRunnable, 15000);

            BackgroundTask.run(new Callable<WritableMap>() {
              @Override
              public WritableMap call() {
                // Runs off the main thread, using the client and responseCode captured from the
                // setup callback.
                return getReferrerDetails(client, responseCode);
              }
            }, new BackgroundTask.Callback() {
              @Override
              public void onComplete(Object result) {
                // Assumes the background result is the map that getReferrerDetails built.
                onResult((WritableMap) result);
              }

              @Override
              public void onError(Exception error) {
                if (timedOut.get()) return;

                // Cancels the pending timeout so it cannot reject after this outcome.
                handler.removeCallbacks(timeoutRunnable);

                promise.reject(new Error("Error fetching referrer details", error));
              }

              public void onResult(WritableMap result) {
                if (timedOut.get()) return;

                handler.removeCallbacks(timeoutRunnable);

                // Example: a SERVICE_UNAVAILABLE code yields {status: "SERVICE_UNAVAILABLE"},
                // which rejects with that string as the error message.
                if (STATUS_OK.equals(result.getString("status"))) {
                  promise.resolve(result);
                } else {
                  promise.reject(new Error(result.getString("status")));
                }
              }
            });
          }

          @Override
          public void onInstallReferrerServiceDisconnected() {
            // no-op
          }
        });
    } catch (Exception error) {
      // Covers failures while building the client or starting the connection. Errors inside the
      // later callback do not reach this catch.
      promise.reject(new Error("EXCEPTION", error));
    }
  }
}
