/*
 * Creates and uses keys in the Android keystore: RSA key pairs for encrypting text, and P-256 EC
 * key pairs for ECDSA signing whose public key is returned as PEM. The keystore and the RSA cipher
 * are each created lazily once and shared, and every init and use of the shared cipher happens
 * while holding this manager's lock. Before each encryption, a new RSA key pair is generated under
 * the alias. Decrypt and sign turn a missing user authentication into
 * UserNotAuthenticatedException. When a prompt is given, they authenticate through it and retry,
 * with up to four attempts in all.
 */
package keystore;

import errors.CipherException;
import errors.ErrorFormatter;
import errors.KeyInvalidatedException;
import errors.KeystoreAccessException;
import auth.AuthPrompt;
import encoding.EncodingUtil;
import app.error.RequestException;

import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class KeystoreManager {

  /**
   * Set once in the constructor; when true, both key spec builders request StrongBox backing for
   * new keys.
   */
  private boolean strongBoxAvailable;
  private final ReactApplicationContext reactContext;
  private static final Charset UTF8 = Charset.forName("UTF-8");

  private static final String LOG_TAG = KeystoreManager.class.getSimpleName();

  /**
   * Shared by rsaEncrypt and decrypt; the two users must not init it concurrently, so both hold
   * this object's lock around init and doFinal.
   */
  private volatile Cipher rsaCipher;
  /**
   * Loaded on first use by getKeyStore and reused afterwards.
   */
  private volatile KeyStore keyStore;

  public KeystoreManager(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    // The StrongBox feature constant and setIsStrongBoxBacked exist only from API 28, so older
    // devices always report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      strongBoxAvailable = false;
    } else {
      // Android 9+

      PackageManager pm = reactContext.getPackageManager();
      strongBoxAvailable = pm.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }
  }

  // Apply user authentication requirements to KeyGenParameterSpec Builder.
  private KeyGenParameterSpec.Builder applyUserAuth(
      KeyGenParameterSpec.Builder builder,
      String userAuthenticationRequirements,
      boolean invalidatedByBiometricEnrollment) {

    // does not require authentication
    if (userAuthenticationRequirements.equals("None")) {
      // The comparison is exact, so any other value, including an unrecognised one, leads to a key
      // that requires authentication.
      return builder.setUserAuthenticationRequired(false);
    }

    // Deprecated API supported up to Android 10
    builder.setUserAuthenticationRequired(true);
    builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
    // On API 29 and below, the non-"None" modes are not told apart: any user authentication
    // unlocks the key for 10 seconds.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      // Even for biometric access, add a grace period.
      return builder.setUserAuthenticationValidityDurationSeconds(10);
    }
    // Build.VERSION.SDK_INT > Build.VERSION_CODES.Q

    if (userAuthenticationRequirements.equals("BiometryAny")) {
      // From API 30, the first argument is the 10-second validity window and the second lists
      // which kinds of authentication may unlock the key.
      return builder.setUserAuthenticationParameters(10, KeyProperties.AUTH_BIOMETRIC_STRONG);
    } else if (userAuthenticationRequirements.equals("DevicePasscode")) {
      return builder.setUserAuthenticationParameters(10, KeyProperties.AUTH_DEVICE_CREDENTIAL);
    } // else: biometric, fallback lock screen
    // Any value other than "None", "BiometryAny" and "DevicePasscode" accepts either strong
    // biometrics or the device credential.
    return builder.setUserAuthenticationParameters(
        10, KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
  }

  /**
   * Accepts only EC keys on the P-256 curve and throws CipherException for any other algorithm or
   * curve; the PEM text is then passed through EncodingUtil.encodeText.
   */
  private String encodePublicKeyPem(ECPublicKey publicKey)
      throws CipherException, IOException, RequestException {
    ASN1Sequence seqPublicKey;
    PemWriter pemWriter;

    // getEncoded on a Java public key yields the X.509 SubjectPublicKeyInfo DER, whose first
    // element is the algorithm identifier sequence read below.
    seqPublicKey =
        (ASN1Sequence)
            new ASN1InputStream(new ByteArrayInputStream(publicKey.getEncoded()))
                .readObject()
                .toASN1Primitive();

    // algorithm identifier: key type OID followed by the named curve OID
    ASN1Encodable[] algorithm = ((ASN1Sequence) seqPublicKey.getObjectAt(0)).toArray();
    if (!X9ObjectIdentifiers.id_ecPublicKey.getId().equals(algorithm[0].toString())
        || !X9ObjectIdentifiers.prime256v1.getId().equals(algorithm[1].toString()))
      throw new CipherException("public key conversion failed");

    StringWriter sw = new StringWriter();
    pemWriter = new PemWriter(sw);
    // The PEM body is the whole SubjectPublicKeyInfo, not only the EC point, which is the standard
    // "PUBLIC KEY" form.
    pemWriter.writeObject(new PemObject("PUBLIC KEY", seqPublicKey.getEncoded()));
    pemWriter.flush();
    return EncodingUtil.encodeText(sw.toString(), false);
  }

  /**
   * Synchronized because it inits and runs the shared rsaCipher, just as decrypt does under the
   * same lock.
   */
  private synchronized byte[] rsaEncrypt(Key pubKey, String data)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher rsaCipher = getRsaCipher();

    try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
      bos.flush();

      try (CipherOutputStream cipherOutputStream = new CipherOutputStream(bos, rsaCipher)) {
        // CipherOutputStream buffers the plaintext; the RSA block is produced only when close
        // calls doFinal.
        cipherOutputStream.write(data.getBytes(UTF8));
        // .close() will be called by try-with-resources
      }

      // Read only after the inner try has closed the cipher stream, since before that the
      // ciphertext has not been written.
      return bos.toByteArray();
    } catch (Throwable e) {
      // Logs and rethrows the same exception, so callers still see the declared exception types.
      Log.e(LOG_TAG, e.getMessage(), e);
      throw e;
    }
  }

  private KeyGenParameterSpec.Builder rsaKeySpecBuilder(
      String alias, String userAuthRequirements, boolean invalidatedByBiometricEnrollment) {

    // The block mode and padding must match the "RSA/ECB/PKCS1Padding" transformation from
    // getRsaCipher. PKCS#1 v1.5 padding is randomized, which satisfies
    // setRandomizedEncryptionRequired.
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            .setRandomizedEncryptionRequired(true);

    if (this.strongBoxAvailable) {
      builder.setIsStrongBoxBacked(true);
    }

    return applyUserAuth(builder, userAuthRequirements, invalidatedByBiometricEnrollment);
  }

  private KeyGenParameterSpec.Builder ecKeySpecBuilder(
      String alias, String userAuthRequirements, boolean invalidatedByBiometricEnrollment) {

    // The secp256r1 curve matches the prime256v1 check in encodePublicKeyPem, and the SHA-256
    // digest matches the SHA256withECDSA signature used in sign.
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));

    if (this.strongBoxAvailable) {
      builder.setIsStrongBoxBacked(true);
    }

    return applyUserAuth(builder, userAuthRequirements, invalidatedByBiometricEnrollment);
  }

  /**
   * Returns the decrypted text. With a prompt, a UserNotAuthenticatedException triggers
   * authentication and another try. Example: attempts 0, 1 and 2 each fail, prompt and retry;
   * attempt 3 fails, prompts once more, and then throws.
   */
  public String decrypt(AuthPrompt authPrompt, String alias, byte[] encrypted)
      throws CipherException, KeyInvalidatedException {

    try {
      // The null password works for keystore entries; getKey returns null when the alias is
      // absent, which is reported as an invalidated key.
      Key key = getKeyStore().getKey(alias, null);
      if (key == null) {
        throw new KeyInvalidatedException("key " + alias + " invalidated.");
      }

      Cipher rsaCipher = getRsaCipher();

      if (authPrompt != null) {
        for (int authAttempts = 0; authAttempts <= 3; authAttempts++) {
          try {
            // init sits inside the loop so that a key needing authentication is initialised again
            // once the prompt succeeds. The cipher is shared, so one call at a time uses it.
            synchronized (this) {
              rsaCipher.init(Cipher.DECRYPT_MODE, key);
              // finishDecrypt raises UserNotAuthenticatedException when the keystore refuses the
              // key at doFinal time, and the catch below handles it.
              return finishDecrypt(rsaCipher, encrypted);
            }
          } catch (UserNotAuthenticatedException e) {
            authPrompt.authenticate(null);
            // The prompt's result is checked by throwIfFailed before another attempt is made.
            CipherException.throwIfFailed(authPrompt.getResult());
            if (authAttempts >= 3) {
              throw new CipherException(
                  "Authentication failed for "
                      + alias
                      + "(credentials may be invalidated.): "
                      + ErrorFormatter.describe(e),
                  e);
            }
          }
        }
      } else {
        // No authPrompt: It is expected the operation will fail if user credentials are needed
        synchronized (this) {
          rsaCipher.init(Cipher.DECRYPT_MODE, key);
          return finishDecrypt(rsaCipher, encrypted);
        }
      }
    } catch (UnrecoverableKeyException e) {
      throw new CipherException("Key corrupted for " + alias + ": " + ErrorFormatter.describe(e), e);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
      throw new CipherException("Decrypting failed: " + ErrorFormatter.describe(e), e);
    } catch (KeyStoreException | KeystoreAccessException e) {
      throw new CipherException("Keystore access for " + alias + ": " + ErrorFormatter.describe(e), e);
    }
    // unreachable
    throw new CipherException("Unknown error while decryption of " + alias);
  }

  public String finishDecrypt(Cipher rsaCipher, byte[] encrypted)
      throws CipherException, UserNotAuthenticatedException {
    try {
      byte[] decryptedBytes = rsaCipher.doFinal(encrypted);
      return new String(decryptedBytes);
    } catch (IllegalBlockSizeException e) {
      // A missing user authentication is only recognizable by the cause's message.
      if ((e.getCause() != null) && e.getCause().getMessage().contains("Key user not authenticated")) {
        throw new UserNotAuthenticatedException();
      } else {
        // Other block size errors, such as a ciphertext of the wrong length for the key, end here.
        throw new CipherException("Decrypting failed", e);
      }
    } catch (BadPaddingException e) {
      throw new CipherException("Decrypting failed", e);
    }
  }

  /**
   * Returns raw RSA ciphertext for the plaintext's UTF-8 bytes, made with the public key of a key
   * pair newly generated under this alias.
   */
  public byte[] encrypt(
      String alias,
      String plaintext,
      String userAuthRequirements,
      boolean invalidatedByBiometricEnrollment)
      throws CipherException {
    try {
      // Fetched before key generation so that the certificate of the new key can be read from the
      // same loaded keystore.
      KeyStore keyStore = getKeyStore();

      generateRsaKeyPair(alias, userAuthRequirements, invalidatedByBiometricEnrollment);

      PublicKey publicKey;

      // The certificate's public key is re-encoded through KeyFactory into an ordinary RSA public
      // key, and rsaEncrypt then uses that key object instead of the keystore's own.
      KeyFactory factory = KeyFactory.getInstance("RSA");
      // If the alias has no certificate, this returns null and the next line throws
      // NullPointerException, which the Throwable catch reports as "Unknown error".
      Certificate publicCert = keyStore.getCertificate(alias);
      Key pubKey = publicCert.getPublicKey();
      X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKey.getEncoded());
      publicKey = factory.generatePublic(spec);

      return rsaEncrypt(publicKey, plaintext);
    } catch (NoSuchAlgorithmException
        | InvalidKeySpecException
        | NoSuchPaddingException
        | InvalidKeyException e) {
      throw new CipherException("Encrypt failed for " + alias + ": " + ErrorFormatter.describe(e), e);
    } catch (KeyStoreException | KeystoreAccessException e) {
      throw new CipherException("Keystore access failed for " + alias + ": " + ErrorFormatter.describe(e), e);
    } catch (IOException e) {
      throw new CipherException("I/O error: " + ErrorFormatter.describe(e), e);
    } catch (Throwable e) {
      throw new CipherException("Unknown error: " + ErrorFormatter.describe(e), e);
    }
  }

  /**
   * Returns the keystore's private key handle; the key pair stays stored under the alias in
   * AndroidKeyStore.
   */
  public Key generateRsaKeyPair(
      String alias, String userAuthRequirements, boolean invalidatedByBiometricEnrollment)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
    AlgorithmParameterSpec kpSpec =
        rsaKeySpecBuilder(alias, userAuthRequirements, invalidatedByBiometricEnrollment).build();
    KeyPairGenerator kpg =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
    kpg.initialize(kpSpec);
    KeyPair keyPair = kpg.generateKeyPair();
    return keyPair.getPrivate();
  }

  /**
   * Generates the P-256 signing pair under the alias and returns its public key as PEM text; any
   * failure, including the curve check, becomes one CipherException.
   */
  public String generateSigningKey(
      String alias, String userAuthRequirements, boolean invalidatedByBiometricEnrollment)
      throws CipherException {

    try {
      AlgorithmParameterSpec kpSpec =
          ecKeySpecBuilder(alias, userAuthRequirements, invalidatedByBiometricEnrollment).build();
      KeyPairGenerator kpg =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      kpg.initialize(kpSpec);
      KeyPair keyPair = kpg.generateKeyPair();
      return encodePublicKeyPem((ECPublicKey) keyPair.getPublic());
    } catch (Throwable e) {
      throw new CipherException("Failed to generate signing key: " + ErrorFormatter.describe(e), e);
    }
  }

  /**
   * Returns a new set copied from the alias enumeration, so later keystore changes do not alter
   * it.
   */
  public Set listAliases() throws KeystoreAccessException {
    KeyStore ks = getKeyStore();
    try {
      Enumeration aliases = ks.aliases();
      return new HashSet(Collections.list(aliases));
    } catch (KeyStoreException e) {
      throw new KeystoreAccessException("Error accessing aliases: " + ErrorFormatter.describe(e), e);
    }
  }

  /**
   * Created lazily and shared. volatile plus the second null check inside the lock ensure only one
   * instance is published. Its users init and use it while holding this manager's lock.
   */
  public Cipher getRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Double-checked locking: the volatile field lets the unlocked first check see a fully created
    // cipher, and the locked second check stops two threads from both creating one.
    if (rsaCipher == null) {
      synchronized (this) {
        if (rsaCipher == null) // double check
        rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      }
    }
    return rsaCipher;
  }

  public KeyStore getKeyStore() throws KeystoreAccessException {
    if (keyStore == null) {
      synchronized (this) {
        if (keyStore == null) {
          try {
            // double check
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs no input stream, so loading with null only initialises it. On
            // any failure the field stays null, and the next call tries again.
            ks.load(null);
            keyStore = ks;
          } catch (Throwable e) {
            throw new KeystoreAccessException("Could not access Keystore", e);
          }
        }
      }
    }
    return keyStore;
  }

  public void deleteKey(String alias) throws KeystoreAccessException, KeyStoreException {
    KeyStore ks = getKeyStore();
    // Deleting an absent alias does nothing rather than failing.
    if (ks.containsAlias(alias)) {
      ks.deleteEntry(alias);
    }
  }

  /**
   * Returns the ECDSA signature over the data, encoded by EncodingUtil according to signType. The
   * retry with a prompt works as in decrypt, with up to four attempts.
   */
  public String sign(
      AuthPrompt authPrompt, String alias, String digest, byte[] data, String signType)
      throws CipherException, KeyInvalidatedException {
    try {
      KeyStore ks = getKeyStore();

      // An alias holding a different entry type makes this cast throw ClassCastException, which
      // none of the catches below handle.
      KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, null);
      if (entry == null) {
        throw new KeyInvalidatedException("key " + alias + " invalidated.");
      }
      PrivateKey key = entry.getPrivateKey();

      // A new Signature is made on each call, so unlike the shared RSA cipher it needs no lock.
      Signature signature = Signature.getInstance("SHA256withECDSA");

      if (authPrompt != null) {
        for (int authAttempts = 0; authAttempts <= 3; authAttempts++) {
          try {
            // initSign may throw UserNotAuthenticatedException directly; finishSign raises it when
            // the failure appears only at sign time.
            signature.initSign(key);
            return finishSign(signature, data, signType);
          } catch (UserNotAuthenticatedException e) {
            authPrompt.authenticate(null);
            CipherException.throwIfFailed(authPrompt.getResult());
            if (authAttempts >= 3) {
              throw new CipherException(
                  "Authentication failed after retries for "
                      + alias
                      + "(credentials may be invalidated.): "
                      + ErrorFormatter.describe(e),
                  e);
            }
          }
        }
      } else {
        // No authPrompt: It is expected the operation will fail if user credentials are needed
        signature.initSign(key);
        return finishSign(signature, data, signType);
      }
    } catch (KeystoreAccessException e) {
      throw new CipherException("Keystore access failed for " + alias + ": " + ErrorFormatter.describe(e), e);
    } catch (UnrecoverableEntryException e) {
      throw new CipherException("Key corrupted for " + alias + ": " + ErrorFormatter.describe(e), e);
    } catch (NoSuchAlgorithmException
        | SignatureException
        | RequestException
        | InvalidKeyException e) {
      throw new CipherException("Signing failed: " + ErrorFormatter.describe(e), e);
    } catch (KeyStoreException e) {
      throw new CipherException("Keystore access for " + alias + ": " + ErrorFormatter.describe(e), e);
    }
    // unreachable
    throw new CipherException("Unknown error while signing with " + alias);
  }

  public String finishSign(Signature signature, byte[] data, String signType)
      throws UserNotAuthenticatedException, SignatureException, RequestException {
    try {
      // The whole data is hashed with SHA-256 inside the signature; parseSignType is only called
      // after the signature has been computed.
      signature.update(data);
      byte[] signatureBytes = signature.sign();
      return EncodingUtil.encodeSignature(signatureBytes, data, EncodingUtil.parseSignType(signType));
    } catch (SignatureException e) {
      // A missing user authentication is only recognizable by the cause's message.
      if ((e.getCause() != null) && e.getCause().getMessage().contains("Key user not authenticated")) {
        throw new UserNotAuthenticatedException("Signing failed", e);
      } else {
        // Signature errors not caused by missing authentication are rethrown unchanged, and sign
        // reports them as "Signing failed".
        throw e;
      }
    }
  }
}
