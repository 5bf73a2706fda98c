/*
 * Drives the AnchorKeyStore native module as JavaScript would, covering key creation and signing,
 * import and retrieval, removal, permission prompts and the device capability checks. Before each
 * test the device is set up with a secure lock screen and an enrolled fingerprint, and then
 * MainActivity is launched. Calls go through call, which never answers a prompt, or through
 * answered, which answers any prompt shown with "succeed" or "cancel". Prompt-shape tests instead
 * open a requestPermission prompt and drive ShadowBiometricPrompt directly. Every check reads the
 * settled Promise's value or its error code.
 */
package com.renvorix.anchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import androidx.biometric.BiometricPrompt.PromptInfo;

import auth.AuthPrompt;
import auth.AuthPromptFactory;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import errors.CipherException;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * AnchorKeyStore's jobs through the module MainApplication registers, on the stand-in keystore.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchorKeyStoreTest {
  /**
   * Keys made with these options sign and open with no prompt, as the tests that use call with no
   * biometric answer rely on.
   */
  private static final String NONE = "{accessControl:'None', invalidateOnEnrollment:false}";
  /**
   * Biometric access with a titled prompt; requestPermission refuses a controlled access without a
   * title.
   */
  private static final String UNLOCK = "{accessControl:'BiometryAny', authenticationPrompt:{title:'Unlock'}}";
  /**
   * Kept so that hostDestroyCancelsTheOpenPrompt can take the host activity through pause, stop
   * and destroy.
   */
  private ActivityController<MainActivity> main;

  @Before
  public void startApp() {
    // Device setup comes before launch, so the app starts with the keystore providers and
    // lock-screen state already in place.
    AppDriver.installDevice();
    main = AppDriver.launch();
  }

  private static Promise call(String method, Object... args) {
    // No prompt is answered here, so a call that opens a prompt would keep waiting until
    // AppDriver's 60 s timeout fails the test.
    return AppDriver.call("AnchorKeyStore", method, args);
  }

  /** Calls the method and answers the prompt it shows "succeed" or "cancel". */
  private static Promise answered(String biometric, String method, Object... args) {
    // The pending promise from host().call goes to AppDriver.await, so the biometric answer can be
    // given while idling.
    return AppDriver.await(AppDriver.host().call("AnchorKeyStore", method, args), biometric);
  }

  private static JSONObject json(String text) throws Exception {
    // The option strings use single quotes and unquoted keys, which org.json's lenient parser
    // accepts.
    return new JSONObject(text);
  }

  private static List<String> aliases() {
    // getAllAlias resolves a ReadableArray, which is copied into a List so that contains can be
    // used on it.
    ReadableArray array = (ReadableArray) call("getAllAlias").getValue();
    List<String> aliases = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      aliases.add(array.getString(i));
    }
    return aliases;
  }

  @Test
  public void createdKeySignsVerifiably() throws Exception {
    // The public key comes back as Base64 of PEM text, not as Base64 of the raw key bytes.
    ReadableMap created = (ReadableMap) call("createKey", "signer", json(NONE)).getValue();
    assertEquals("public", created.getString("keyType"));
    assertEquals("None", created.getString("accessControl"));
    String pem = new String(Base64.decode(created.getString("key"), Base64.DEFAULT));
    assertTrue(pem, pem.startsWith("-----BEGIN PUBLIC KEY-----"));

    // The data is hex: "00ff10" is bytes 0, 255 and 16, which are 0, -1 and 16 as signed Java
    // bytes, the array verified below. JSONObject.NULL gives no options.
    ReadableMap signed = (ReadableMap) call("sign", "signer", "00ff10", JSONObject.NULL).getValue();
    // sign returns the signer's public key in the same encoding that createKey gave.
    assertEquals(created.getString("key"), signed.getString("publicKey"));
    assertTrue(verifies(signed, new byte[] {0, -1, 16}));
  }

  /** Whether a sign answer's signature verifies over data with its public key. */
  private static boolean verifies(ReadableMap signed, byte[] data) throws Exception {
    String pem = new String(Base64.decode(signed.getString("publicKey"), Base64.DEFAULT));
    // The regex removes both the BEGIN and END armour lines, and removing whitespace joins the
    // Base64 lines into one DER body.
    String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    // The DER body is an X.509 SubjectPublicKeyInfo, so an EC KeyFactory can rebuild the key from
    // it.
    PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(publicKey);
    verifier.update(data);
    // The signature is decoded from Base64 and checked as SHA256withECDSA's ASN.1 DER sequence of
    // r and s.
    return verifier.verify(Base64.decode(signed.getString("signature"), Base64.DEFAULT));
  }

  @Test
  public void protectedKeysAskTheUser() throws Exception {
    call("createKey", "bio", json("{accessControl:'BiometryAny', invalidateOnEnrollment:true}"));
    String sign = "{authenticationPrompt:{title:'Sign the transfer'}}";
    // A cancelled prompt rejects with E_AUTH_CANCELED. The same key then signs once a prompt
    // succeeds, so cancelling leaves the key usable.
    assertEquals("E_AUTH_CANCELED", answered("cancel", "sign", "bio", "c0ffee", json(sign)).getCode());
    Promise signed = answered("succeed", "sign", "bio", "c0ffee", json(sign));
    // "c0ffee" is 192, 255 and 238, which are -64, -1 and -18 as signed bytes.
    assertTrue(verifies((ReadableMap) signed.getValue(), new byte[] {-64, -1, -18}));
  }

  @Test
  public void protectedStoredKeyAsksTheUser() throws Exception {
    // Imported text under DevicePasscode is guarded by a prompt on every getKey.
    call("importKey", "pin", "PVT_K1_secret", json("{accessControl:'DevicePasscode', invalidateOnEnrollment:false}"));
    String unlock = "{authenticationPrompt:{title:'Unlock'}}";
    assertEquals("E_AUTH_CANCELED", answered("cancel", "getKey", "pin", json(unlock)).getCode());
    Promise stored = answered("succeed", "getKey", "pin", json(unlock));
    assertEquals("PVT_K1_secret", ((ReadableMap) stored.getValue()).getString("key"));
  }

  @Test
  public void signRefusesWhatItCannotSign() throws Exception {
    call("importKey", "secret", "PVT_K1_text", json(NONE));
    call("createKey", "signer", json(NONE));
    // An alias with no key is refused as a parameter error.
    assertEquals("E_INVALID_PARAMS", call("sign", "unknown", "00", JSONObject.NULL).getCode());
    // An alias that holds imported text, not a signing key, is also refused as a parameter error.
    assertEquals("E_INVALID_PARAMS", call("sign", "secret", "00", JSONObject.NULL).getCode());
    // Empty data is refused as a parameter error.
    assertEquals("E_INVALID_PARAMS", call("sign", "signer", "", JSONObject.NULL).getCode());
    // "abc" has an odd number of hex digits and is refused as a parameter error.
    assertEquals("E_INVALID_PARAMS", call("sign", "signer", "abc", JSONObject.NULL).getCode());
    // "zz" has an even length but is not hex, and it ends in E_UNKNOWN_ERROR rather than
    // E_INVALID_PARAMS.
    assertEquals("E_UNKNOWN_ERROR", call("sign", "signer", "zz", JSONObject.NULL).getCode());
  }

  @Test
  public void importedKeyComesBackFromGetKey() throws Exception {
    call("importKey", "imported", "PVT_K1_secret", json(NONE));
    ReadableMap stored = (ReadableMap) call("getKey", "imported", JSONObject.NULL).getValue();
    assertEquals("PVT_K1_secret", stored.getString("key"));
    // Imported keys report the type "private", while created keys report "public".
    assertEquals("private", stored.getString("keyType"));
    assertEquals("E_INVALID_PARAMS", call("getKey", "missing", JSONObject.NULL).getCode());
  }

  @Test
  public void keysNeedNoOptions() throws Exception {
    // With null options, createKey falls back to the access control "None".
    assertEquals("None", ((ReadableMap) call("createKey", "plain", JSONObject.NULL).getValue()).getString("accessControl"));
    // invalidateOnEnrollment may be left out of the options.
    call("importKey", "stored", "text", json("{accessControl:'None'}"));
    assertEquals("text", ((ReadableMap) call("getKey", "stored", JSONObject.NULL).getValue()).getString("key"));
  }

  @Test
  public void removeKeyAndAliases() throws Exception {
    call("createKey", "first", json(NONE));
    call("importKey", "second", "text", json(NONE));
    List<String> before = aliases();
    assertTrue(before.toString(), before.contains("first") && before.contains("second"));

    // removeKey resolves true when it removes the key and false when the alias is already gone.
    assertEquals(true, call("removeKey", "first").getValue());
    assertEquals(false, call("removeKey", "first").getValue());
    assertFalse(aliases().contains("first"));
  }

  @Test
  public void warmUpKeyIsMadeAndHidden() throws Exception {
    // The keystore is read directly rather than through the module, to see the key the app makes
    // by itself after launch. The test idles until that key appears, then checks that getAllAlias
    // leaves it out.
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    AppDriver.idleUntil(() -> {
      try {
        return keyStore.containsAlias("warmingUp");
      } catch (KeyStoreException e) {
        throw new AssertionError(e);
      }
    });
    assertFalse(aliases().contains("warmingUp"));
  }

  @Test
  public void requestPermissionAsksOnlyWhenAccessIsControlled() throws Exception {
    // With access control "None", the call resolves true and no prompt is involved.
    assertEquals(true, call("requestPermission", json("{accessControl:'None'}")).getValue());
    assertEquals(true, AppDriver.await(openPrompt(UNLOCK), "succeed").getValue());
    assertEquals("E_AUTH_CANCELED", AppDriver.await(openPrompt(UNLOCK), "cancel").getCode());
    // A prompt needs a title.
    assertEquals("E_UNKNOWN_ERROR", call("requestPermission", json("{accessControl:'BiometryAny'}")).getCode());
  }

  /** Calls requestPermission and waits until its prompt is shown. */
  private static Promise openPrompt(String options) throws Exception {
    // The promise is not awaited here, so it stays pending while the prompt is open.
    Promise permission = AppDriver.host().call("AnchorKeyStore", "requestPermission", json(options));
    waitForPrompt();
    return permission;
  }

  /** Opens a prompt for the options and returns it, still open. */
  private static BiometricPrompt promptFor(String options) throws Exception {
    openPrompt(options);
    return ShadowBiometricPrompt.getCurrentPrompt();
  }

  @Test
  public void promptFollowsTheAccessControl() throws Exception {
    BiometricPrompt biometric = promptFor("{accessControl:'BiometryAny', authenticationPrompt:{title:'Unlock', subtitle:'Key'}}");
    // BiometryAny allows strong biometrics only, so the prompt carries a "Cancel" negative button.
    assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG, biometric.getAllowedAuthenticators());
    assertEquals("Cancel", biometric.getNegativeButtonText().toString());
    assertEquals("Key", biometric.getSubtitle().toString());
    ShadowBiometricPrompt.cancelCurrentSession();

    BiometricPrompt either = promptFor("{accessControl:'BiometryAnyOrDevicePasscode', authenticationPrompt:{title:'Unlock'}}");
    // When the device credential is also allowed, the prompt has no negative button.
    assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        either.getAllowedAuthenticators());
    assertNull(either.getNegativeButtonText());
    ShadowBiometricPrompt.cancelCurrentSession();

    BiometricPrompt passcode = promptFor("{accessControl:'DevicePasscode', authenticationPrompt:{title:'Unlock'}}");
    assertEquals(BiometricManager.Authenticators.DEVICE_CREDENTIAL, passcode.getAllowedAuthenticators());
    ShadowBiometricPrompt.cancelCurrentSession();
  }

  @Test
  public void promptErrorsMapToCodes() throws Exception {
    assertEquals("E_AUTH_CANCELED", permissionEndingWith(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE).getCode());
    assertEquals("E_CRYPTO_FAILED", permissionEndingWith(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT).getCode());

    // What the keystore's sign and decrypt throw after a prompt, through CipherException.throwIfFailed.
    PromptInfo info = new PromptInfo.Builder().setTitle("Unlock").setNegativeButtonText("No").build();
    // assertSame compares the message strings by identity, so each message must be the same
    // interned constant. The prompt's own "error N" text is not carried over into it.
    assertSame("Authentication was cancelled", outcome(info, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED).getMessage());
    // HW_UNAVAILABLE gives "Sensor busy" here, while requestPermission maps the same error to
    // E_AUTH_CANCELED.
    assertSame("Sensor busy", outcome(info, BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE).getMessage());
  }

  private static Promise permissionEndingWith(int code) throws Exception {
    Promise permission = openPrompt(UNLOCK);
    // The prompt ends with the given code and the message "error " followed by the code, for
    // example "error 7".
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "error " + code);
    // A null answer makes sure nothing but the injected error ends the prompt.
    return AppDriver.await(permission, null);
  }

  private static void waitForPrompt() {
    AppDriver.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
  }

  /** What CipherException.throwIfFailed throws for a prompt that ended with the error code. */
  private static CipherException outcome(PromptInfo info, int code) throws Exception {
    // The prompt is built through AuthPromptFactory directly, not through the module, so its
    // result and error can be read.
    AuthPrompt prompt = AuthPromptFactory.create(AppDriver.host().getReactApplicationContext(), null, info);
    // authenticate is called off the main looper, and its thread ends only after the prompt's
    // answer arrives. The main looper must keep idling meanwhile to show and end the prompt.
    Thread caller = new Thread(() -> prompt.authenticate(null));
    caller.start();
    waitForPrompt();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "error " + code);
    // getResult is read only after the calling thread has ended.
    AppDriver.idleUntil(() -> !caller.isAlive());
    try {
      CipherException.throwIfFailed(prompt.getResult());
    } catch (CipherException e) {
      // getError holds the same exception that throwIfFailed throws.
      assertSame(e, prompt.getError());
      return e;
    }
    throw new AssertionError("throwIfFailed passed a failed authentication");
  }

  @Test
  public void hostDestroyCancelsTheOpenPrompt() throws Exception {
    Promise permission = openPrompt(UNLOCK);
    // Destroying the host activity while a prompt is open rejects the pending promise, so the
    // caller is not left waiting.
    main.pause().stop().destroy();
    assertEquals("E_AUTH_CANCELED", AppDriver.await(permission, null).getCode());
  }

  @Test
  public void capabilitiesFollowTheDevice() throws Exception {
    assertEquals(true, call("isPinSupported").getValue());
    assertEquals(true, call("isBiometrySupported").getValue());
    assertEquals(true, call("isBiometrySupportedForAndroid10").getValue());
    // The fingerprint feature set by installDevice is reported as "Fingerprint".
    assertEquals("Fingerprint", call("getSupportedBiometryType").getValue());

    Context app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
    // With only the face feature present, the type reported becomes "Face".
    assertEquals("Face", call("getSupportedBiometryType").getValue());

    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
    ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    assertEquals(false, call("isPinSupported").getValue());
    assertEquals(false, call("isBiometrySupported").getValue());
    // The type is null even though the face feature is still set, so it follows canAuthenticate
    // and not the feature flags alone.
    assertNull(call("getSupportedBiometryType").getValue());
    // An access control the device can't serve is refused.
    assertEquals("E_INVALID_PARAMS", call("createKey", "bio", json("{accessControl:'BiometryAny', invalidateOnEnrollment:true}")).getCode());
    // DevicePasscode is refused once the lock screen is not secure.
    assertEquals("E_INVALID_PARAMS", call("createKey", "pin", json("{accessControl:'DevicePasscode', invalidateOnEnrollment:true}")).getCode());
    assertEquals("E_INVALID_PARAMS", call("requestPermission", json("{accessControl:'BiometryAnyOrDevicePasscode'}")).getCode());
  }
}
