/*
 * Bridges the device keystore to React Native and keeps a per-alias record in KeyPrefsStorage
 * alongside the keys held by KeystoreManager. createKey generates a signing key and stores its
 * public key with type "public". importKey encrypts a caller's private key and stores the Base64
 * ciphertext with type "private". getKey, sign and removeKey read that record to decide what to
 * return, whether to prompt and what to delete. The EncryptedData record is reused so that data
 * holds the key text, iv the key type and tag the access control string. When that access control
 * is not "None", a biometric or device-credential prompt is built from the options and kept in
 * currAuthHandler so it can be recycled when the host is destroyed.
 */
package com.renvorix.anchor.keystore;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt.PromptInfo;

import org.jetbrains.annotations.NotNull;

import util.KeyPrefsStorage;
import util.SecurityCapabilities;

import auth.AuthPrompt;
import auth.AuthPromptFactory;

import errors.CipherException;
import errors.InvalidParamsException;
import errors.KeyInvalidatedException;
import errors.KeystoreAccessException;

import keystore.EncryptedData;
import keystore.KeystoreManager;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This module handles all keychain interactions for Android
 * For Android it will be using Keystore API.
 * <p>
 * Each stored alias keeps the key data, the key type ("private" or "public") and the access
 * control: [ "BiometryAny"| "DevicePasscode"| "BiometryAnyOrDevicePasscode"| "None"]
 **/
public class AnchorKeyStore extends ReactContextBaseJavaModule implements
        LifecycleEventListener {
    /**
     * Returned by getName; JavaScript finds the module under this name.
     */
    private static final String MODULE_NAME = "AnchorKeyStore";
    /**
     * Together with the two constants below, these are the only non-null values
     * getSupportedBiometryType can resolve.
     */
    private static final String FINGERPRINT_SUPPORTED_NAME = "Fingerprint";
    private static final String FACE_SUPPORTED_NAME = "Face";
    private static final String IRIS_SUPPORTED_NAME = "Iris";
    private static final String LOG_TAG = AnchorKeyStore.class.getSimpleName();
    /**
     * Alias of the throwaway key pair created by internalWarming; getAllAlias leaves it out of its
     * result.
     */
    private static final String WARMING_UP_ALIAS = "warmingUp";
    /**
     * Holds the per-alias EncryptedData records that say whether an alias is public or private and
     * which access control it needs.
     */
    private final KeyPrefsStorage prefsStorage;
    private final KeystoreManager keyManager;
    /**
     * Last prompt created by sign, getKey or requestPermission. Each call overwrites it; sign and
     * getKey set it to null when the alias needs no prompt. onHostDestroy recycles whatever is
     * left.
     */
    private AuthPrompt currAuthHandler;

    public AnchorKeyStore(ReactApplicationContext reactContext) {
        super(reactContext);
        prefsStorage = new KeyPrefsStorage(reactContext);
        keyManager = new KeystoreManager(reactContext);
        // Registering as a lifecycle listener is what makes onHostDestroy run, so a pending prompt
        // gets released.
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    /**
     * Creates the module and warms up the keystore on a background daemon thread.
     *
     * @param ctx Context
     * @return an instance of the @AnchorKeyStore
     */
    public static AnchorKeyStore withWarming(ReactApplicationContext ctx) {
        // The module is returned at once while the warm-up runs on its own thread.
        AnchorKeyStore instance = new AnchorKeyStore(ctx);
        Thread thread = new Thread(instance::internalWarming, "keychain-warming-up");
        // As a daemon, the warm-up thread does not keep the process alive if it is still running
        // at shutdown.
        thread.setDaemon(true);
        thread.start();
        return instance;
    }

    /**
     * No version check for Android
     */
    public static void throwIfInvalidVersion() {
    }

    /**
     * Convert the hex string to a byte array.
     *
     * @param hex the hexString
     * @return a byte array
     */
    public static byte[] hexStringToByteArray(@NotNull String hex)
            throws InvalidParamsException {
        // Example: "0aff" has length 4 and gives the two bytes 0x0A and 0xFF, the latter stored as
        // -1 by byteValue. An odd length is rejected first, so i + 1 is always in range. A non-hex
        // pair makes Integer.decode throw NumberFormatException, which is not an
        // InvalidParamsException.
        int len = hex.length();
        if (len % 2 != 0) {
            throw new InvalidParamsException("Invalid hex string");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            Integer num = Integer.decode("0x" + hex.charAt(i) + hex.charAt(i + 1));
            data[i / 2] = num.byteValue();
        }
        return data;
    }

    /**
     * Function that will throw an error if The parameters are empty
     *
     * @param str   value that cannot be empty
     * @param error message of the thrown error
     * @throws InvalidParamsException the expected error
     */
    public static void throwIfEmptyParams(String str, String error)
            throws InvalidParamsException {
        // TextUtils.isEmpty is true for both null and "", so either one throws with the given
        // message.
        if (TextUtils.isEmpty(str)) {
            throw new InvalidParamsException(error);
        }
    }

    /**
     * Reads "accessControl" from the options and checks that the device can support the requested
     * mode.
     */
    private String getAccessControlOrDefault(@Nullable ReadableMap options)
            throws InvalidParamsException {
        String accessControl = null;

        if (options != null && options.hasKey("accessControl")) {
            accessControl = options.getString("accessControl");
        }

        // Example: null options, or options without the key, give "None", and no device checks
        // run.
        if (accessControl == null) {
            accessControl = "None";
        } else {
            // Each check covers only its own mode, so "None" and any unrecognised string are
            // returned unchanged. "BiometryAnyOrDevicePasscode" is rejected only when both
            // biometrics and PIN are unavailable.
            if (!isBiometrySupported() && accessControl.equals("BiometryAny")) {
                throw new InvalidParamsException("Biometric not supported on this device");
            }
            if (!isPinSupported() && accessControl.equals("DevicePasscode")) {
                throw new InvalidParamsException("Pin not supported on this device");
            }
            if (!isPinSupported() && !isBiometrySupported()
                    && accessControl.equals("BiometryAnyOrDevicePasscode")) {
                throw new InvalidParamsException(
                        "Both biometric and pin are not supported on this device");
            }
        }

        return accessControl;
    }

    /**
     * A missing option or null options mean false.
     */
    private static boolean getInvalidateOnEnrollment(@Nullable ReadableMap options) {
        // getBoolean is only reached once the key is known to be present.
        return options != null && options.hasKey("invalidateOnEnrollment")
                && options.getBoolean("invalidateOnEnrollment");
    }

    @NotNull
    private AuthPrompt getAuthHandler(@NotNull KeystoreManager keyStore,
                                      @NotNull PromptInfo promptInfo) {
        // Each call builds a new prompt bound to the keystore manager; the caller stores it in
        // currAuthHandler.
        return AuthPromptFactory.create(getReactApplicationContext(), keyStore, promptInfo);
    }

    /**
     * get Prompt info from given options
     *
     * @param options RN argument options (Promt info and accessControl are optional)
     * @return a PromptInfo that might be used for prompting
     */
    @NotNull
    private static PromptInfo getPromptInfo(@Nullable ReadableMap options,
                                            @NotNull String accessControl) {
        // The title, subtitle, description and cancel text are all optional and are read from the
        // nested "authenticationPrompt" map.
        ReadableMap promptArgs = null;
        if (options != null && options.hasKey("authenticationPrompt")) {
            promptArgs = options.getMap("authenticationPrompt");
        }

        final PromptInfo.Builder builder = new PromptInfo.Builder();

        if (promptArgs != null && promptArgs.hasKey("title")) {
            builder.setTitle(promptArgs.getString("title"));
        }

        if (promptArgs != null && promptArgs.hasKey("subtitle")) {
            builder.setSubtitle(promptArgs.getString("subtitle"));
        }

        if (promptArgs != null && promptArgs.hasKey("description")) {
            builder.setDescription(promptArgs.getString("description"));
        }

        // The allowed authenticators depend on the access control. "None", and any string not
        // matched below, leaves them at the builder's default.
        if (accessControl.equals("DevicePasscode")) {
            // Before Android 11 (R), the device credential is enabled through the legacy flag
            // rather than the authenticator mask.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.setDeviceCredentialAllowed(true);
            } else {
                builder.setAllowedAuthenticators(DEVICE_CREDENTIAL);
            }
        } else if (accessControl.equals("BiometryAny")) {
            builder.setAllowedAuthenticators(BIOMETRIC_STRONG);

            // biometric-only prompts get a negative button, "Cancel" unless a text is given
            String cancelText = null;
            if (promptArgs != null && promptArgs.hasKey("cancel")) {
                cancelText = promptArgs.getString("cancel");
            }
            // trim makes a blank text such as "  " fall back to "Cancel", as well as a missing
            // one.
            if (cancelText == null || cancelText.trim().isEmpty()) {
                cancelText = "Cancel";
            }
            builder.setNegativeButtonText(cancelText);
        } else if (accessControl.equals("BiometryAnyOrDevicePasscode")) {
            // From Android 11 the combined mask allows strong biometrics or the device credential
            // in one prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                        BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
            } else {
                // up to Android 10 the device credential is allowed through the legacy flag
                builder.setDeviceCredentialAllowed(true);
            }
        }

        // no explicit confirmation after a successful authentication
        builder.setConfirmationRequired(false);

        return builder.build();
    }

    /**
     * Warms the private keychain up.
     */
    private void internalWarming() {
        // Creating an RSA pair under the warm-up alias and then loading the keystore runs the
        // keystore code once ahead of real requests. The elapsed time is only logged.
        try {
            long start = System.nanoTime();
            Log.v(LOG_TAG, "warming up started at " + start);
            keyManager.generateRsaKeyPair(WARMING_UP_ALIAS,
                    "BiometryAnyOrDevicePasscode", false);
            keyManager.getKeyStore();

            long elapsed = System.nanoTime() - start;
            long elapsedMs = TimeUnit.NANOSECONDS.toMillis(elapsed);
            Log.v(LOG_TAG, "warming up takes: " + elapsedMs + " ms");
        } catch (Throwable e) {
            Log.e(LOG_TAG, "warming up failed!", e);
        }
    }

    /**
     * This bridge method and the two that follow just resolve the result of their private overload
     * of the same name.
     */
    @ReactMethod
    public void isPinSupported(Promise promise) {
        promise.resolve(isPinSupported());
    }

    /**
     * This is to determine if a PIN can be supported on the device
     *
     * @return a boolean
     */
    private boolean isPinSupported() {
        // getAccessControlOrDefault uses the same check to reject "DevicePasscode" on devices
        // without a PIN.
        return SecurityCapabilities.isPinAvailable(getReactApplicationContext());
    }

    @ReactMethod
    public void isBiometrySupported(final Promise promise) {
        promise.resolve(isBiometrySupported());
    }

    /**
     * This is to determine if a biometrics can be supported on the device.
     *
     * @return a boolean
     */
    private boolean isBiometrySupported() {
        return SecurityCapabilities.isBiometryAvailable(getReactApplicationContext());
    }

    @ReactMethod
    public void isBiometrySupportedForAndroid10(final Promise promise) {
        promise.resolve(isBiometrySupportedForAndroid10());
    }

    /**
     * This is to determine if a biometrics can be supported on the device for Android 10
     *
     * @return a boolean
     */
    private boolean isBiometrySupportedForAndroid10() {
        return SecurityCapabilities.isBiometryAvailableForAndroid10(
                getReactApplicationContext());
    }

    @ReactMethod
    public void getSupportedBiometryType(final Promise promise) {
        try {
            String type = null;

            // Resolves null when biometry is unsupported, or when none of the three specific
            // checks passes.
            if (isBiometrySupported()) {
                // The checks are ordered, so a device with both fingerprint and face resolves
                // "Fingerprint".
                if (isFingerprintAuthAvailable()) {
                    type = FINGERPRINT_SUPPORTED_NAME;
                } else if (isFaceAuthAvailable()) {
                    type = FACE_SUPPORTED_NAME;
                } else if (isIrisAuthAvailable()) {
                    type = IRIS_SUPPORTED_NAME;
                }
            }

            promise.resolve(type);
        } catch (Throwable e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    /**
     * Activity lifecycle methods
     */

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        // Releases the last prompt and drops the reference, so it is not recycled twice if destroy
        // is called again.
        if (currAuthHandler != null) {
            currAuthHandler.recycle();
            currAuthHandler = null;
        }
    }

    /**
     * Native interface methods
     */

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * This finds if the device has fingerprint scanner
     *
     * @return a boolean
     */
    private boolean isFingerprintAuthAvailable() {
        // This check and the face and iris checks below each require general biometric
        // availability as well as their own sensor.
        return SecurityCapabilities.isBiometryAvailable(getReactApplicationContext())
                && SecurityCapabilities.isFingerprintAvailable(getReactApplicationContext());
    }

    /**
     * This finds if device has Face Scanner
     *
     * @return a boolean
     */
    private boolean isFaceAuthAvailable() {
        return SecurityCapabilities.isBiometryAvailable(getReactApplicationContext())
                && SecurityCapabilities.isFaceAvailable(getReactApplicationContext());
    }

    /**
     * This finds if device has iris scanner
     *
     * @return a boolean
     */
    private boolean isIrisAuthAvailable() {
        return SecurityCapabilities.isBiometryAvailable(getReactApplicationContext())
                && SecurityCapabilities.isIrisAvailable(getReactApplicationContext());
    }

    @ReactMethod
    public void sign(@NotNull String alias, @NotNull String hexString,
                     @Nullable ReadableMap options, @NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            throwIfEmptyParams(alias, "alias empty");
            throwIfEmptyParams(hexString, "data empty");

            // The stored record, not the keystore, decides whether the alias exists and which
            // access control applies.
            final EncryptedData prefs = prefsStorage.get(alias);
            if (prefs == null) {
                throw new InvalidParamsException("Alias " + alias + " doesn't exist.");
            }

            // only public key entries can sign
            if (!prefs.iv.equals("public")) {
                throw new InvalidParamsException("Alias " + alias + " is not a public key");
            }

            AuthPrompt authHandler = null;
            // The hex is decoded before any prompt is built, so malformed data fails without
            // prompting the user.
            byte[] byteToSign = hexStringToByteArray(hexString);

            // With access control "None", authHandler stays null and keyManager.sign is called
            // without a prompt.
            if (!prefs.tag.equals("None")) {
                PromptInfo promptInfo = getPromptInfo(options, prefs.tag);
                authHandler = getAuthHandler(keyManager, promptInfo);
            }

            // Stored even when null, replacing any earlier handler.
            this.currAuthHandler = authHandler;

            // The stored public key text and access control are passed along with the alias and
            // the bytes to sign.
            String signature = keyManager.sign(
                    authHandler,
                    alias,
                    prefs.data,
                    byteToSign,
                    prefs.tag
            );

            WritableMap map = Arguments.createMap();
            map.putString("alias", alias);
            // The public key is returned next to the signature, so the caller can check the
            // signature without another lookup.
            map.putString("publicKey", prefs.data);
            map.putString("signature", signature);

            promise.resolve(map);
        } catch (KeyInvalidatedException e) {
            // A key invalidated in the keystore gets its own code, distinct from general crypto
            // failures.
            promise.reject("E_INVALIDATED_KEY", e);
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (CipherException e) {
            if (e.getMessage() == "Authentication was cancelled"
                    || e.getMessage() == "Sensor busy") {
                promise.reject("E_AUTH_CANCELED", e);
            } else {
                e.printStackTrace();
                promise.reject("E_CRYPTO_FAILED", e);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    @ReactMethod
    public void createKey(@NotNull String alias, @Nullable ReadableMap options,
                          @NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            throwIfEmptyParams(alias, "alias empty");
            // The access control is validated before the key is generated, so an unsupported mode
            // fails without touching the keystore.
            String accessControl = getAccessControlOrDefault(options);
            String publicKey = keyManager.generateSigningKey(alias,
                    accessControl,
                    getInvalidateOnEnrollment(options));
            // The record stores the returned public key as data, "public" as the key type and the
            // access control as tag, which is what sign and getKey later read.
            EncryptedData cipher = new EncryptedData(publicKey, "public",
                    accessControl);
            //directly override existing key
            prefsStorage.put(alias, cipher);
            final WritableMap map = Arguments.createMap();
            map.putString("alias", alias);
            map.putString("key", cipher.data);
            map.putString("keyType", cipher.iv);
            map.putString("accessControl", cipher.tag);
            promise.resolve(map);
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (CipherException e) {
            e.printStackTrace();
            promise.reject("E_CRYPTO_FAILED", e);
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    @ReactMethod
    public void importKey(@NotNull String alias, @NotNull String privateKey,
                          @Nullable ReadableMap options, @NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            throwIfEmptyParams(alias, "alias empty");
            throwIfEmptyParams(privateKey, "privateKey empty");
            String accessControl = getAccessControlOrDefault(options);

            // The private key is encrypted under this alias with the chosen access control. The
            // ciphertext is stored as Base64 with DEFAULT flags, the same flags getKey uses to
            // decode it.
            byte[] rawPrivateKeyEncoded = keyManager.encrypt(alias, privateKey, accessControl
                    , getInvalidateOnEnrollment(options));
            String data = Base64.encodeToString(rawPrivateKeyEncoded, Base64.DEFAULT);
            //directly override existing key
            prefsStorage.put(alias,
                    new EncryptedData(data, "private", accessControl));
            final WritableMap map = Arguments.createMap();
            map.putString("alias", alias);
            // The result carries the plaintext key the caller passed in, not the stored
            // ciphertext.
            map.putString("key", privateKey);
            map.putString("keyType", "private");
            map.putString("accessControl", accessControl);
            promise.resolve(map);
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (CipherException e) {
            e.printStackTrace();
            promise.reject("E_CRYPTO_FAILED", e);
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    @ReactMethod
    public void removeKey(@NotNull String alias, @NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            throwIfEmptyParams(alias, "alias empty");

            // Only the stored record is checked. With no record, the call resolves false and
            // deleteKey is never called, even if the keystore still holds that alias.
            EncryptedData data = prefsStorage.get(alias);

            if (data == null) {
                promise.resolve(false);
                return;
            }

            // The record is removed before the keystore entry, so if deleteKey throws, the record
            // is already gone and a later removeKey resolves false.
            prefsStorage.remove(alias);
            keyManager.deleteKey(alias); // delete from keystore
            promise.resolve(true);
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (CipherException e) {
            e.printStackTrace();
            promise.reject("E_CRYPTO_FAILED", e);
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    @ReactMethod
    public void getAllAlias(@NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            // A HashSet gives no order, so JavaScript must not depend on the order of the aliases.
            final Set<String> aliases = new HashSet<>();
            final Set<String> keystoreAliases = keyManager.listAliases();
            // filter out the warming up alias
            for (final String alias : keystoreAliases) {
                if (!alias.equals(WARMING_UP_ALIAS)) {
                    aliases.add(alias);
                }
            }
            final WritableArray array = Arguments.makeNativeArray(aliases.toArray());
            promise.resolve(array);
        } catch (KeystoreAccessException e) {
            promise.reject("E_CRYPTO_FAILED", e);
        }
    }

    @ReactMethod
    public void getKey(@NotNull String alias, @Nullable ReadableMap options,
                       @NotNull Promise promise) {
        try {
            throwIfInvalidVersion();
            throwIfEmptyParams(alias, "alias empty");
            EncryptedData saved = prefsStorage.get(alias);
            if (saved != null) {
                final WritableMap map = Arguments.createMap();

                // A public record returns its stored key directly, with no prompt and no
                // decryption.
                if (saved.iv.equals("public")) {
                    map.putString("alias", alias);
                    map.putString("key", saved.data);
                    map.putString("keyType", saved.iv);
                    map.putString("accessControl", saved.tag);
                } else { // is private
                    // A private record holds Base64 ciphertext; it is decoded, a prompt is built
                    // if the access control needs one, and then it is decrypted under the same
                    // alias.
                    byte[] encodedPrivateKey
                            = Base64.decode(saved.data, Base64.DEFAULT);
                    AuthPrompt authHandler = null;
                    if (!saved.tag.equals("None")) {
                        PromptInfo info = getPromptInfo(options, saved.tag);
                        authHandler = getAuthHandler(keyManager, info);
                    }

                    this.currAuthHandler = authHandler;

                    String rawPrivateKey = keyManager.decrypt(authHandler,
                            alias,
                            encodedPrivateKey);
                    map.putString("alias", alias);
                    map.putString("key", rawPrivateKey);
                    map.putString("keyType", saved.iv);
                    map.putString("accessControl", saved.tag);
                }

                promise.resolve(map);
            } else {
                // A missing alias rejects with E_INVALID_PARAMS here, while removeKey resolves
                // false in the same case.
                throw new InvalidParamsException("No such alias");
            }
        } catch (KeyInvalidatedException e) {
            promise.reject("E_INVALIDATED_KEY", e);
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (CipherException e) {
            if (e.getMessage() == "Authentication was cancelled"
                    || e.getMessage() == "Sensor busy") {
                promise.reject("E_AUTH_CANCELED", e);
            } else {
                e.printStackTrace();
                promise.reject("E_CRYPTO_FAILED", e);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }

    @ReactMethod
    public void requestPermission(@Nullable ReadableMap options, @NotNull Promise promise) {
        try {
            String accessControl = getAccessControlOrDefault(options);

            // "None", including the default when no access control is given, resolves true without
            // showing a prompt.
            if (accessControl.equals("None")) {
                promise.resolve(true);
                return;
            }

            PromptInfo info = getPromptInfo(options, accessControl);
            AuthPrompt authHandler = getAuthHandler(keyManager, info);
            this.currAuthHandler = authHandler;
            // authenticate is called with null, and the outcome is then read from getError instead
            // of from a return value.
            authHandler.authenticate(null);

            Throwable error = authHandler.getError();

            // A null error resolves true. A CipherException rejects as cancelled or as a crypto
            // failure, and any other error rejects with E_AUTH_ERROR.
            if (error != null) {
                if (error instanceof CipherException) {
                    if (error.getMessage() == "Authentication was cancelled"
                            || error.getMessage() == "Sensor busy") {
                        promise.reject("E_AUTH_CANCELED", error);
                    } else {
                        promise.reject("E_CRYPTO_FAILED", error);
                    }
                } else {
                    promise.reject("E_AUTH_ERROR", error);
                }
            } else {
                promise.resolve(true);
            }
        } catch (InvalidParamsException e) {
            promise.reject("E_INVALID_PARAMS", e);
        } catch (Throwable e) {
            e.printStackTrace();
            promise.reject("E_UNKNOWN_ERROR", e);
        }
    }
}
