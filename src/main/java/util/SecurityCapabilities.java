package util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.biometric.BiometricManager;

/**
 * What the device offers for user authentication.
 */
public abstract class SecurityCapabilities {
  /**
   * A PIN, pattern or password secures the lock screen.
   */
  public static boolean isPinAvailable(Context context) {
    KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    return keyguard != null && keyguard.isDeviceSecure();
  }

  /**
   * Strong (class 3) biometrics are enrolled and can authenticate.
   */
  public static boolean isBiometryAvailable(Context context) {
    return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * Android 10's form of the check: its BiometricManager takes no authenticator types.
   */
  @SuppressWarnings("deprecation")
  public static boolean isBiometryAvailableForAndroid10(Context context) {
    return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
  }

  public static boolean isFingerprintAvailable(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
  }

  public static boolean isFaceAvailable(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
  }

  public static boolean isIrisAvailable(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS);
  }
}
