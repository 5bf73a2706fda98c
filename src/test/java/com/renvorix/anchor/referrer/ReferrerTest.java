package com.renvorix.anchor.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.renvorix.anchor.AppDriver;

import device.PlayStoreReferrer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AnchorPlayInstallReferrer.getReferrer against the Play Store stand-in, and without a Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {
  private static Promise getReferrer() {
    return AppDriver.call("AnchorPlayInstallReferrer", "getReferrer");
  }

  @Test
  public void detailsComeFromThePlayStore() {
    Application app = RuntimeEnvironment.getApplication();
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
    assertEquals("FEATURE_NOT_SUPPORTED", getReferrer().getMessage());
  }

  @Test
  public void failingReadStillResolvesWithTheError() {
    AppDriver.installPlayStore("utm_source=test");
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(PlayStoreReferrer.PACKAGE, PlayStoreReferrer.SERVICE), new IGetInstallReferrerService.Stub() {
          @Override
          public Bundle c(Bundle request) throws RemoteException {
            throw new RemoteException("store unreachable");
          }
        });

    ReadableMap details = (ReadableMap) getReferrer().getValue();
    assertEquals("OK", details.getString("status"));
    assertEquals("store unreachable", details.getString("error"));
  }
}
