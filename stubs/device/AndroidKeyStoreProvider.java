// Stand-in for the device's keystore, which Robolectric lacks: a JCA provider named AndroidKeyStore
// with a KeyStore and RSA and EC KeyPairGenerators. The generators honour KeyGenParameterSpec's alias
// and key parameters (secp256r1, RSA 2048 unless the spec sets a size) and keep the pairs in memory
// for the process; there is no secure hardware. Its private keys are opaque, as the device's are: only
// its own Signature (SHA256withECDSA) and Cipher (RSA/ECB/PKCS1Padding) services take them, and those
// refuse a key whose spec requires user authentication with UserNotAuthenticatedException unless the
// device side reported an authentication (userAuthenticated) within the key's validity; then they hand
// the key on to the platform's implementation. Register it with Security.addProvider and its
// Operations first (Security.insertProviderAt(..., 1)), as the device does.
package device;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Keeps generated key pairs in one static in-memory map shared by every provider instance, so they
 * last only as long as the process, unlike the device, which persists them. Generators fill the
 * map, and Store reads from it and deletes from it. Operations' services pass a StoredKey through
 * unlock, which checks the time since userAuthenticated, and then handOn gives the platform key to
 * the next provider that serves the algorithm. Constructing a provider resets the authentication
 * time.
 */
public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();
  /** When the user last authenticated, on SystemClock.elapsedRealtime(); -1 when not yet. */
  private static volatile long sAuthenticatedAt = -1;

  /** A new device: no user has authenticated yet. */
  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Device keystore stand-in");
    sAuthenticatedAt = -1;
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.RSA", Rsa.class.getName());
    put("KeyPairGenerator.EC", Ec.class.getName());
  }

  /** The device side reports that the user has just authenticated (biometric or lock screen). */
  public static void userAuthenticated() {
    sAuthenticatedAt = SystemClock.elapsedRealtime();
  }

  public static class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = ENTRIES.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      KeyPair pair = ENTRIES.get(alias);
      return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = ENTRIES.get(alias);
      // The device gives a self-signed X.509 certificate; this one is no X509Certificate, carries
      // no signature and encodes as just the public key.
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // The device keystore gives the entry's creation date; this stub always gives null.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      // The device keystore also takes imported keys and certificates; this stub refuses every set
      // call, so keys only come from its generators.
      throw new KeyStoreException("Keys are only generated here");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Keys are only generated here");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Keys are only generated here");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      // The device looks the certificate up among its entries; this stub finds none.
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
  }

  /** Generates a pair with the platform's provider and keeps it under the spec's alias. */
  public abstract static class Generator extends KeyPairGeneratorSpi {
    private final String mAlgorithm;
    private KeyPairGenerator mGenerator;
    private String mAlias;
    private int mValiditySeconds;

    Generator(String algorithm) {
      mAlgorithm = algorithm;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new IllegalArgumentException("A KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      // The device also accepts the older KeyPairGeneratorSpec here; this stub takes only a
      // KeyGenParameterSpec.
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      try {
        mGenerator = KeyPairGenerator.getInstance(mAlgorithm);
      } catch (NoSuchAlgorithmException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
      SecureRandom source = random != null ? random : new SecureRandom();
      if (spec.getAlgorithmParameterSpec() != null) {
        mGenerator.initialize(spec.getAlgorithmParameterSpec(), source);
      } else if (spec.getKeySize() > 0) {
        mGenerator.initialize(spec.getKeySize(), source);
      } else if (mAlgorithm.equals("EC")) {
        mGenerator.initialize(new ECGenParameterSpec("secp256r1"), source);
      } else {
        mGenerator.initialize(2048, source);
      }
      // Only the alias and the authentication rule are kept; the spec's purposes, digests and
      // paddings are not enforced as the device would enforce them.
      mAlias = spec.getKeystoreAlias();
      mValiditySeconds = spec.isUserAuthenticationRequired() ? spec.getUserAuthenticationValidityDurationSeconds() : -1;
    }

    @Override
    public KeyPair generateKeyPair() {
      KeyPair generated = mGenerator.generateKeyPair();
      KeyPair pair = new KeyPair(generated.getPublic(), new StoredKey(generated.getPrivate(), mValiditySeconds));
      ENTRIES.put(mAlias, pair);
      return pair;
    }
  }

  public static final class Rsa extends Generator {
    public Rsa() {
      super("RSA");
    }
  }

  public static final class Ec extends Generator {
    public Ec() {
      super("EC");
    }
  }

  /** A private key in the keystore: its material can't be read, only used through Operations. */
  static final class StoredKey implements PrivateKey {
    private final PrivateKey mKey;
    /** How long an authentication unlocks the key; -1 when the key needs no user. */
    private final int mValiditySeconds;

    StoredKey(PrivateKey key, int validitySeconds) {
      mKey = key;
      mValiditySeconds = validitySeconds;
    }

    @Override
    public String getAlgorithm() {
      return mKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }

  /** The platform's key behind a keystore key, if the user authenticated within its validity. */
  static Key unlock(Key key) throws UserNotAuthenticatedException {
    if (!(key instanceof StoredKey)) {
      return key;
    }
    StoredKey stored = (StoredKey) key;
    long at = sAuthenticatedAt;
    if (stored.mValiditySeconds >= 0
        && (at < 0 || SystemClock.elapsedRealtime() - at > stored.mValiditySeconds * 1000L)) {
      throw new UserNotAuthenticatedException("User not authenticated");
    }
    return stored.mKey;
  }

  /** Opens a platform implementation from one provider. */
  interface Opener<T> {
    T open(Provider provider) throws GeneralSecurityException;
  }

  /** The first provider besides Operations that opens it; else the first one's failure. */
  static <T> T handOn(Opener<T> opener) throws InvalidKeyException {
    GeneralSecurityException failure = null;
    for (Provider provider : Security.getProviders()) {
      if (provider instanceof Operations) {
        continue;
      }
      try {
        return opener.open(provider);
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        // the provider doesn't serve the algorithm
      } catch (GeneralSecurityException e) {
        failure = failure == null ? e : failure;
      }
    }
    throw failure instanceof InvalidKeyException ? (InvalidKeyException) failure
        : new InvalidKeyException("No provider takes this key", failure);
  }

  /**
   * The keystore's Signature and Cipher services, which the device puts first among the providers.
   * The Signature is picked at getInstance, the Cipher at its first init, and both take every key.
   */
  public static final class Operations extends Provider {
    public static final String NAME = "AndroidKeyStoreOperations";

    public Operations() {
      super(NAME, "1.0", "Device keystore operations stand-in");
      // Only these two algorithms are served; the device keystore has further signature digests
      // and cipher paddings.
      put("Signature.SHA256withECDSA", EcdsaSignature.class.getName());
      put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
    }
  }

  public static final class EcdsaSignature extends Signature {
    private static final String ALGORITHM = "SHA256withECDSA";
    private Signature mPlatform;

    public EcdsaSignature() {
      super(ALGORITHM);
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      mPlatform = handOn(provider -> {
        Signature signature = Signature.getInstance(ALGORITHM, provider);
        signature.initVerify(key);
        return signature;
      });
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      PrivateKey platformKey = (PrivateKey) unlock(key);
      mPlatform = handOn(provider -> {
        Signature signature = Signature.getInstance(ALGORITHM, provider);
        signature.initSign(platformKey);
        return signature;
      });
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
      mPlatform.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      mPlatform.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
      return mPlatform.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      return mPlatform.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
      throw new InvalidParameterException(param);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
      throw new InvalidParameterException(param);
    }
  }

  public static final class RsaCipher extends CipherSpi {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** doFinal with no more input hands the SPI null, which Cipher refuses. */
    private static final byte[] NOTHING = new byte[0];
    private Cipher mPlatform;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      throw new NoSuchAlgorithmException("The mode is fixed: " + TRANSFORMATION);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      throw new NoSuchPaddingException("The padding is fixed: " + TRANSFORMATION);
    }

    @Override
    protected int engineGetBlockSize() {
      return mPlatform.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
      return mPlatform.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
      return mPlatform.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return mPlatform.getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      Key platformKey = unlock(key);
      mPlatform = handOn(provider -> {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, provider);
        cipher.init(opmode, platformKey, random);
        return cipher;
      });
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (params != null) {
        throw new InvalidAlgorithmParameterException(TRANSFORMATION + " takes no parameters");
      }
      engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (params != null) {
        throw new InvalidAlgorithmParameterException(TRANSFORMATION + " takes no parameters");
      }
      engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return mPlatform.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
      return mPlatform.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
      return mPlatform.doFinal(input == null ? NOTHING : input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return mPlatform.doFinal(input == null ? NOTHING : input, inputOffset, inputLen, output, outputOffset);
    }
  }

  /** The keystore's certificate for a pair: it carries the public key and no signature. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey mKey;

    PublicKeyCertificate(PublicKey key) {
      super(NAME);
      mKey = key;
    }

    @Override
    public byte[] getEncoded() {
      return mKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws SignatureException {
      throw new SignatureException("This certificate carries no signature");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
      throw new SignatureException("This certificate carries no signature");
    }

    @Override
    public String toString() {
      return "Certificate for " + mKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return mKey;
    }
  }
}
