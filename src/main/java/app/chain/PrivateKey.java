package app.chain;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import encoding.Base58Check;

/**
 * Parses and Encodes EOSIO private keys in two formats:
 * <ul>
 * <li>PVT format: PVT_K1_ or PVT_R1_ prefix (based on EOSIO protocol, this is not a Bitcoin address string representation)</li>
 * <li>WIF format: (secp256k1 only) begins with "5" and uses Base58Check encoding with 0x80 prefix</li>
 * </ul>
 */
public class PrivateKey {
    // Lazily initialized curve parameters, volatile for thread safety
    private static volatile ECDomainParameters secp256k1Params;
    /**
     * Written only inside the synchronized initCurves. Volatile makes the finished object visible
     * to other threads.
     */
    private static volatile ECDomainParameters secp256r1Params;
    private final KeyType keyType;
    private final byte[] keyData;
    /**
     * The PVT string is built lazily from final fields. Threads that race here compute equal
     * strings.
     */
    private String cachedString = null;

    /**
     * Creates a new EOSIO private key with the given key type and raw data.
     *
     * @param keyType The type of the private key; must not be null
     * @param keyData The raw private key data, expected to be 32 bytes
     * @throws PrivateKeyException If key type is null, or key data is null, not 32 bytes, or all-zero
     */
    public PrivateKey(KeyType keyType, byte[] keyData) {
        if (keyType == null) {
            throw new PrivateKeyException("Invalid key type: null");
        }
        // Only 32-byte scalars are accepted. The all-zero key is rejected next.
        if (keyData == null || keyData.length != 32) {
            throw new PrivateKeyException("Invalid private key data length: expected 32 bytes.");
        }
        if (isAllZero(keyData)) {
            throw new PrivateKeyException("Invalid private key: All-zero private key is not allowed");
        }
        this.keyType = keyType;
        // A copy, so later changes to the caller's array have no effect.
        this.keyData = Arrays.copyOf(keyData, keyData.length);
    }

    /**
     * Alias for {@link #parse(String, boolean)} without checksum error recovery.
     *
     * @param keyString The private key string in WIF or PVT format.
     * @return A new PrivateKey instance.
     * @throws PrivateKeyException If the string is null or invalid.
     */
    public static PrivateKey fromString(String keyString) {
        return parse(keyString, false);
    }


    /**
     * Parses a private key from a string, supporting both WIF (secp256k1 only) and PVT formats.
     *
     * @param keyString            The private key string in WIF or PVT format.
     * @param acceptChecksumErrors Flag to try recover keyData on checksum errors
     * @return A new PrivateKey instance.
     * @throws PrivateKeyException If the string is invalid.
     */
    public static PrivateKey parse(String keyString, boolean acceptChecksumErrors) {
        if (keyString == null) {
            throw new PrivateKeyException("Key string cannot be null");
        }

        try {
            // Handle PVT format (e.g., PVT_K1_..., PVT_R1_...)
            if (keyString.startsWith("PVT_")) {
                // A limit of 3 keeps any further underscores inside parts[2]. For example,
                // "PVT_K1_abc" gives ["PVT","K1","abc"], while "PVT_K1" gives two parts and is
                // rejected.
                String[] parts = keyString.split("_", 3);
                if (parts.length != 3 || !parts[0].equals("PVT")) {
                    throw new PrivateKeyException("Invalid PVT format");
                }
                // Case-sensitive. An unknown label such as "k1" or "X1" throws
                // IllegalArgumentException, which is reported below as an invalid key type.
                KeyType keyType = KeyType.valueOf(parts[1]);
                byte[] keyData = Base58Check.decodeCheckRipemd(parts[2], 32, keyType.getLabel());
                return new PrivateKey(keyType, keyData);
            }

            // Handle WIF format (starts with '5' for uncompressed WIF)
            if (keyString.startsWith("5")) {
                // The expected payload is a 0x80 version byte plus the 32-byte key, 33 bytes in
                // all.
                byte[] wif = Base58Check.decodeCheck(keyString, 33);
                if (wif.length != 33 || wif[0] != (byte) 0x80) {
                    throw new PrivateKeyException("Invalid WIF format: incorrect prefix or length");
                }
                byte[] keyData = Arrays.copyOfRange(wif, 1, wif.length);
                // WIF carries no type, so it is always K1.
                return new PrivateKey(KeyType.K1, keyData);
            }

            throw new PrivateKeyException("Unknown private key format");
        } catch (Base58Check.Base58Exception e) {
            // Recovery applies only to checksum errors when the caller asks for it. Every other
            // Base58 error is rethrown.
            if (acceptChecksumErrors && e.getErrorType() == Base58Check.Base58Exception.ErrorCode.E_CHECKSUM) {
                // The type is guessed from the prefix. Only "PVT_R1" gives R1; WIF, PVT_K1 and
                // PVT_WA all become K1.
                KeyType keyType = keyString.startsWith("PVT_R1") ? KeyType.R1 : KeyType.K1 ;
                byte[] keyData = (byte[])e.getDetails().get("data");
                if (null == keyData) {
                    throw new PrivateKeyException("Invalid private key: no data available after checksum error", e);
                }
                // A 33-byte payload is treated as version byte plus key, so its first byte is
                // dropped.
                if (keyData.length == 33) {
                    keyData = Arrays.copyOfRange(keyData, 1, keyData.length);
                }
                // Short data is zero-padded at the end and long data is truncated to its first 32
                // bytes. For example, 30 bytes gain two trailing zeros.
                if (keyData.length != 32) {
                    byte []paddedKeyData = new byte[32];
                    System.arraycopy(keyData, 0, paddedKeyData, 0, Math.min(keyData.length, 32));
                    keyData= paddedKeyData;
                }
                if (isAllZero(keyData)) {
                    throw new PrivateKeyException("Invalid private key: All-zero private key is not allowed");
                }
                return new PrivateKey(keyType, keyData);
            }
            throw new PrivateKeyException("Invalid private key (" + e.getMessage() + ")", e);
        } catch (IllegalArgumentException e) {
            throw new PrivateKeyException("Invalid key type in PVT format", e);
        }
    }


    /**
     * Initializes the secp256k1 and secp256r1 elliptic curve parameters.
     *
     * @throws PrivateKeyException If either curve is unavailable.
     */
    private static synchronized void initCurves() {
        // Each curve is checked inside the lock, so it is built only once even when threads race.
        if (secp256k1Params == null) {
            X9ECParameters x9ECParameters = SECNamedCurves.getByName("secp256k1");
            if (x9ECParameters == null) {
                throw new PrivateKeyException("secp256k1 curve not available");
            }
            secp256k1Params = new ECDomainParameters(
                    x9ECParameters.getCurve(), x9ECParameters.getG(),
                    x9ECParameters.getN(), x9ECParameters.getH());
        }
        if (secp256r1Params == null) {
            X9ECParameters x9ECParameters = SECNamedCurves.getByName("secp256r1");
            if (x9ECParameters == null) {
                throw new PrivateKeyException("secp256r1 curve not available");
            }
            secp256r1Params = new ECDomainParameters(
                    x9ECParameters.getCurve(), x9ECParameters.getG(),
                    x9ECParameters.getN(), x9ECParameters.getH());
        }
    }

    /**
     * Null or empty counts as all zero. OR-ing every byte means the loop reads the whole array
     * whatever its content.
     */
    public static boolean isAllZero(byte[] data) {
        if (data == null || data.length == 0) return true;
        int result = 0;
        for (byte b : data) {
            result |= b;
        }
        return result == 0;
    }

    /**
     * Derives the public key from this private key.
     *
     * @return The corresponding public key.
     * @throws PrivateKeyException If the key type is unsupported or derivation fails.
     */
    public PublicKey getPublicKey() {
        // Runs on every call, so each derivation takes the class lock briefly.
        initCurves();
        // Signum 1 keeps a key with its top bit set from being read as negative.
        BigInteger privateKeyBigInt = new BigInteger(1, keyData);
        // WA has no curve here, so it ends in the exception below.
        ECDomainParameters params = keyType == KeyType.R1 ? secp256r1Params : (keyType == KeyType.K1 ? secp256k1Params : null);
        if (params != null) {
            // Compressed encoding is 33 bytes starting with 0x02 or 0x03, which PublicKey accepts.
            byte[] compressedPubKey = params.getG().multiply(privateKeyBigInt).getEncoded(true);
            return new PublicKey(keyType, compressedPubKey);
        }
        throw new PrivateKeyException("Unsupported key type: " + keyType);
    }

    /**
     * Returns a copy of the raw private key data.
     *
     * @return A defensive copy of the 32-byte private key.
     */
    public byte[] getKeyData() {
        return this.keyData.clone();
    }

    public KeyType getKeyType() {
       return this.keyType;
    }

    /**
     * Converts the private key to a string representation in PVT format
     *
     * @return The PVT string
     */
    @Override
    public String toString() {
        if (null == cachedString) {
            try {
                // Cached after the first success. A failed encoding is not cached and will be
                // retried.
                cachedString = "PVT_" + keyType.getLabel() + "_" + Base58Check.encodeCheckRipemd(keyData, keyType.getLabel());
            } catch (Base58Check.Base58Exception e) {
                throw new RuntimeException("Failed to encode private key to PVT format", e);
            }
        }
        return cachedString;
    }

    // Custom exception for private key errors
    public static class PrivateKeyException extends RuntimeException {
        public PrivateKeyException(String message) {
            super(message);
        }

        public PrivateKeyException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
