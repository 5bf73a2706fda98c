package com.renvorix.anchor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;

import device.AndroidKeyStoreProvider;
import device.PlayStoreReferrer;

import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Plays the device and JavaScript around the app under Robolectric: installs the device's
 * stand-ins, launches MainActivity, and calls native modules through the app's React Native host.
 */
public final class AppDriver {
  private AppDriver() {
  }

  /**
   * A device with the stand-in keystore (its operations first among the providers, no user
   * authenticated yet), a secure lock screen and an enrolled fingerprint.
   */
  public static void installDevice() {
    Security.removeProvider(AndroidKeyStoreProvider.NAME);
    Security.removeProvider(AndroidKeyStoreProvider.Operations.NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
    Security.insertProviderAt(new AndroidKeyStoreProvider.Operations(), 1);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
  }

  /** Installs the Play Store stand-in, answering with the given referrer. */
  public static void installPlayStore(String referrer) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = PlayStoreReferrer.PACKAGE;
    playStore.setLongVersionCode(PlayStoreReferrer.VERSION_CODE);
    shadowOf(app.getPackageManager()).installPackage(playStore);
    ComponentName service = new ComponentName(PlayStoreReferrer.PACKAGE, PlayStoreReferrer.SERVICE);
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(PlayStoreReferrer.ACTION));
    shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayStoreReferrer(app, referrer));
  }

  public static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static ReactNativeHost host() {
    return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
  }

  /** Calls module.method as JavaScript would and waits for its answer. */
  public static Promise call(String module, String method, Object... args) {
    return await(host().call(module, method, args), null);
  }

  /**
   * Idles the main looper until the promise settles; a prompt shown meanwhile is answered
   * "succeed" or "cancel" when biometric says so.
   */
  public static Promise await(Promise promise, String biometric) {
    idleUntil(() -> {
      if (biometric != null && ShadowBiometricPrompt.getCurrentPrompt() != null) {
        if (biometric.equals("succeed")) {
          AndroidKeyStoreProvider.userAuthenticated();
          ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
          ShadowBiometricPrompt.cancelCurrentSession();
        }
      }
      return promise.isSettled();
    });
    return promise;
  }

  /** Idles the main looper until the condition holds, while other threads work; fails after 60 s. */
  public static void idleUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("Timed out after 60 s");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
