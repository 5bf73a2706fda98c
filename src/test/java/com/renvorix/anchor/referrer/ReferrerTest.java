/*
 * Checks the getReferrer method of AnchorPlayInstallReferrer against a referrer service bound for
 * the Play Store package. It covers the details the method resolves with, a rejection when no
 * store is installed, a read error carried inside a resolved result, and a timeout after 15
 * seconds when the service never answers. The tests install the service through
 * AppDriver.installPlayStore. replacePlayStore then binds the same component to a custom
 * IGetInstallReferrerService.Stub whose overridden read decides the answer. The timeout test
 * starts the call without waiting for it, lets the service block on a latch, and advances the main
 * looper's clock.
 */
package com.renvorix.anchor.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.renvorix.anchor.AppDriver;

import device.PlayStoreReferrer;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AnchorPlayInstallReferrer.getReferrer against the Play Store stand-in, and without a Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
  /**
   * Returns the call's promise. Tests read getValue when it resolves and getMessage when it
   * rejects.
   */
  private static Promise getReferrer() {
    return AppDriver.call("AnchorPlayInstallReferrer", "getReferrer");
  }

  @Test
  public void detailsComeFromThePlayStore() {
    Application app = RuntimeEnvironment.getApplication();
    // The install time is set in milliseconds. Both expected begin timestamps equal this value in
    // whole seconds: 1_700_000_000_000 / 1000 = 1700000000.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1_700_000_000_000L;
    AppDriver.installPlayStore("utm_source=test");

    ReadableMap details = (ReadableMap) getReferrer().getValue();
    assertEquals("OK", details.getString("status"));
    assertEquals("utm_source=test", details.getString("installReferrer"));
    assertEquals("1700000000", details.getString("installBeginTimestampSeconds"));
    assertEquals("1700000000", details.getString("installBeginTimestampServerSeconds"));
    assertEquals("0", details.getString("referrerClickTimestampSeconds"));
    assertEquals(false, details.getBoolean("googlePlayInstantParam"));
  }

  @Test
  public void withoutAPlayStoreTheFeatureIsNotSupported() {
    // With nothing bound for the Play Store, the promise rejects with FEATURE_NOT_SUPPORTED
    // instead of resolving.
    assertEquals("FEATURE_NOT_SUPPORTED", getReferrer().getMessage());
  }

  private static void replacePlayStore(IGetInstallReferrerService.Stub service) {
    AppDriver.installPlayStore("utm_source=test");
    // Binding the store's package and service name to this stub makes bindService return it, in
    // place of the service installPlayStore registered.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(PlayStoreReferrer.PACKAGE, PlayStoreReferrer.SERVICE), service);
  }

  @Test
  public void failingReadStillResolvesWithTheError() {
    replacePlayStore(new IGetInstallReferrerService.Stub() {
      @Override
      public Bundle c(Bundle request) throws RemoteException {
        throw new RemoteException("store unreachable");
      }
    });

    // A failed read still resolves with status OK, and the exception's message appears in the
    // error field.
    ReadableMap details = (ReadableMap) getReferrer().getValue();
    assertEquals("OK", details.getString("status"));
    assertEquals("store unreachable", details.getString("error"));
  }

  @Test
  public void silentPlayStoreTimesOutAfterFifteenSeconds() throws Exception {
    // asked signals that the service was reached. answer holds the service blocked until the end
    // of the test, so it stays silent past the timeout.
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    replacePlayStore(new IGetInstallReferrerService.Stub() {
      @Override
      public Bundle c(Bundle request) {
        asked.countDown();
        try {
          answer.await();
        } catch (InterruptedException e) {
          // Restores the interrupt flag that catching InterruptedException cleared.
          Thread.currentThread().interrupt();
        }
        return new Bundle();
      }
    });

    // host().call only queues the method on the native-modules thread and returns the pending
    // promise, so the clock can move while the read is still running.
    Promise referrer = AppDriver.host().call("AnchorPlayInstallReferrer", "getReferrer");
    // Waits until the service has been entered, so the read is known to be in progress before time
    // moves.
    AppDriver.idleUntil(() -> asked.getCount() == 0);
    // As the expected message shows, advancing the main looper by 15 seconds is enough for the
    // module's timeout to fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertEquals("Timeout: getReferrerDetails took too long", AppDriver.await(referrer, null).getMessage());
    // Releases the blocked service call so its thread can return.
    answer.countDown();
  }
}
