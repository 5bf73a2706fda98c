// Stand-in for the device's keystore, which Robolectric lacks: a JCA provider named AndroidKeyStore
// with a KeyStore and RSA and EC KeyPairGenerators. The generators honour KeyGenParameterSpec's alias
// and key parameters (secp256r1, RSA 2048 unless the spec sets a size) and keep the pairs in memory
// for the process; there is no secure hardware and no user-authentication binding. Register it with
// Security.addProvider, as the device does.
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends java.security.Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Device keystore stand-in");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.RSA", Rsa.class.getName());
    put("KeyPairGenerator.EC", Ec.class.getName());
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
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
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

    Generator(String algorithm) {
      mAlgorithm = algorithm;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new IllegalArgumentException("A KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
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
      mAlias = spec.getKeystoreAlias();
    }

    @Override
    public KeyPair generateKeyPair() {
      KeyPair pair = mGenerator.generateKeyPair();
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
