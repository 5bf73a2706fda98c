/*
 * Encrypts a K1 private key under a password byte array and keeps the result as a level byte, a
 * 4-byte checksum and 32 ciphertext bytes. create runs scrypt with the password, salting it with a
 * checksum of the key's public key and taking costs from the level byte. It splits the 48 derived
 * bytes into an AES-CBC IV and key and encrypts the raw key without padding. decrypt repeats that
 * derivation from the stored level and checksum, then recomputes the checksum from the recovered
 * key to detect a wrong password. The 37-byte payload goes out through toString as SEC_ strings
 * read by parse, and through encode for EncryptedKeyFactory.
 */
package app.chain2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.SCrypt;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import app.chain.KeyType;
import app.chain.PrivateKey;
import encoding.Base58Check;

public class EncryptedPrivateKey implements AbiDecoder.Decodable, AbiEncoder.Encodable {
    /**
     * The constructor and parse accept only types listed here; create and decrypt separately
     * require K1.
     */
    private static final KeyType[] SUPPORTED_KEY_TYPES = {KeyType.K1};
    private final KeyType keyType;
    /**
     * Raw cost byte, kept as stored so decrypt rebuilds the same SecurityLevel even for bytes
     * other than the three named ones.
     */
    private final byte levelByte;
    /**
     * First four bytes of a double SHA-256 of the public key string; it is also the scrypt salt,
     * so decryption needs it unchanged.
     */
    private final byte[] checksum;
    private final byte[] ciphertext;

    /**
     * Scrypt cost parameters packed into one byte: bits 5-7 give N, bits 2-4 give r, bits 0-1 give p.
     */
    public static class SecurityLevel {
        public static final SecurityLevel LOW = new SecurityLevel((byte) 0x24);
        /**
         * By the getters below, 0x44 gives N = 2^16 = 65536, r = 16 and p = 1. LOW (0x24) and HIGH
         * (0x64) differ only in the N bits, giving 2^15 and 2^17.
         */
        public static final SecurityLevel MEDIUM = new SecurityLevel((byte) 0x44);
        public static final SecurityLevel HIGH = new SecurityLevel((byte) 0x64);
        public static final SecurityLevel DEFAULT = MEDIUM;

        private final byte value;

        private SecurityLevel(byte value) {
            this.value = value;
        }

        /**
         * Known bytes map to the shared constants; any other byte still yields a level whose costs
         * come from its bits.
         */
        public static SecurityLevel fromByte(byte value) {
            switch (value) {
                case 0x24:
                    return LOW;
                case 0x44:
                    return MEDIUM;
                case 0x64:
                    return HIGH;
                default:
                    return new SecurityLevel(value);
            }
        }

        public byte getValue() {
            return value;
        }

        public long getMemoryCost() {
            // The three top bits b give N = 2^(14+b), from 16384 at b = 0 to 2^21 at b = 7.
            int bits = (value & 0xE0) >> 5;
            return 1L << (14 + bits);
        }

        public int getParallelism() {
            // The two low bits give p = 1, 2, 4 or 8.
            int bits = value & 0x03;
            return 1 << bits;
        }

        public int getBlockSize() {
            // The middle three bits b give r = 2^(3+b), from 8 to 1024.
            int bits = (value & 0x1C) >> 2;
            return 1 << (3 + bits);
        }
    }

    /**
     * Copies both arrays so later changes by the caller cannot alter this key. Bad input throws
     * unchecked IllegalArgumentException, which parse avoids by checking the payload length first.
     */
    public EncryptedPrivateKey(KeyType keyType, byte levelByte, byte[] checksum, byte[] ciphertext) {
        if (!isSupportedKeyType(keyType)) {
            throw new IllegalArgumentException("Unsupported key type: " + keyType);
        }
        if (checksum == null || checksum.length != 4) {
            throw new IllegalArgumentException("Checksum must be 4 bytes");
        }
        if (ciphertext == null || ciphertext.length != 32) {
            throw new IllegalArgumentException("Ciphertext must be 32 bytes");
        }
        this.keyType = keyType;
        this.levelByte = levelByte;
        this.checksum = Arrays.copyOf(checksum, 4);
        this.ciphertext = Arrays.copyOf(ciphertext, 32);
    }

    /**
     * The checksum is computed before encryption because it doubles as the scrypt salt. decrypt
     * later derives the same key from the stored checksum and level byte.
     */
    public static EncryptedPrivateKey create(PrivateKey privateKey, byte[] password, SecurityLevel securityLevel) throws EncryptedKeyException {
        if (privateKey == null || privateKey.getKeyType() != KeyType.K1) {
            throw new EncryptedKeyException(
                    "Unsupported key type",
                    EncryptedKeyException.KeyErrorType.UNSUPPORTED_KEY_TYPE
            );
        }

        if (password == null) {
            throw new EncryptedKeyException(
                    "Invalid password",
                    EncryptedKeyException.KeyErrorType.INVALID_PASSWORD
            );
        }

        if (securityLevel == null) {
            throw new EncryptedKeyException(
                    "Invalid security level",
                    EncryptedKeyException.KeyErrorType.ENCRYPTION_FAILED
            );
        }

        byte[] plaintext = privateKey.getKeyData();
        byte[] checksum = checksum(privateKey);


        // Asks scrypt for 48 bytes: the first 16 become the CBC IV and the last 32 an AES-256 key.
        byte[] derived;
        try {
            derived = SCrypt.generate(
                    password,
                    checksum,
                    (int) securityLevel.getMemoryCost(),
                    securityLevel.getBlockSize(),
                    securityLevel.getParallelism(),
                    48
            );
        } catch (Exception e) {
            throw new EncryptedKeyException(
                    "SCrypt failed",
                    EncryptedKeyException.KeyErrorType.ENCRYPTION_FAILED,
                    e
            );
        }

        byte[] iv = Arrays.copyOfRange(derived, 0, 16);
        byte[] aesKey = Arrays.copyOfRange(derived, 16, 48);


        byte[] ciphertext;
        try {
            // NoPadding keeps the ciphertext the same length as the key data, which must be a
            // multiple of 16 bytes. The constructor then demands exactly 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(iv));
            ciphertext = cipher.doFinal(plaintext);
        } catch (Exception e) {
            throw new EncryptedKeyException(
                    "AES encryption failed",
                    EncryptedKeyException.KeyErrorType.ENCRYPTION_FAILED,
                    e
            );
        }

        return new EncryptedPrivateKey(
                privateKey.getKeyType(),
                securityLevel.getValue(),
                checksum,
                ciphertext
        );
    }

    public static EncryptedPrivateKey parse(String encryptedKeyString) throws EncryptedKeyException {
        // Expected form is SEC_, a key type name, an underscore and Base58 text: the shape
        // toString writes.
        if (encryptedKeyString == null || !encryptedKeyString.startsWith("SEC_")) {
            throw new EncryptedKeyException(
                    "Invalid encrypted private key string",
                    EncryptedKeyException.KeyErrorType.PARSING_FAILED
            );
        }

        // split drops trailing empty parts, so "SEC_K1_" gives two parts and is rejected here, as
        // is any string with an extra underscore.
        String[] parts = encryptedKeyString.split("_");
        if (parts.length != 3) {
            throw new EncryptedKeyException(
                    "Malformed key string: expected 3 parts",
                    EncryptedKeyException.KeyErrorType.PARSING_FAILED
            );
        }

        KeyType keyType;
        String keyTypePart = parts[1];
        try {
            // An unknown name makes valueOf throw, and an unsupported type throws just below. The
            // catch turns both into UNSUPPORTED_KEY_TYPE without a cause.
            keyType = KeyType.valueOf(keyTypePart);
            if (!isSupportedKeyType(keyType)) {
                throw new EncryptedKeyException(
                        "Unsupported key type: " + keyTypePart,
                        EncryptedKeyException.KeyErrorType.UNSUPPORTED_KEY_TYPE
                );
            }
        } catch (Exception e) {
            throw new EncryptedKeyException(
                    "Unsupported key type: " + keyTypePart,
                    EncryptedKeyException.KeyErrorType.UNSUPPORTED_KEY_TYPE
            );
        }

        byte[] payload;
        String b58 = parts[2];
        try {
            // The type name from the string goes to the Base58 check. Failures are sorted by
            // substrings of the exception message, and any unmatched message becomes
            // PARSING_FAILED.
            payload = Base58Check.decodeCheckRipemd(b58, null, keyTypePart);
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
            if (message.contains("Checksum mismatch")) {
                throw new EncryptedKeyException(
                        "Checksum mismatch",
                        EncryptedKeyException.KeyErrorType.INVALID_CHECKSUM,
                        e
                );
            } else if (message.contains("Invalid Base58 character")) {
                throw new EncryptedKeyException(
                        "Invalid Base58 string",
                        EncryptedKeyException.KeyErrorType.INVALID_FORMAT,
                        e
                );
            } else {
                throw new EncryptedKeyException(
                        "Failed to parse Base58: " + message,
                        EncryptedKeyException.KeyErrorType.PARSING_FAILED,
                        e
                );
            }
        }

        // 37 = 1 level byte + 4 checksum bytes + 32 ciphertext bytes, the layout toPayload writes.
        if (payload.length != 37) {
            throw new EncryptedKeyException(
                    "Invalid payload length: expected 37 bytes",
                    EncryptedKeyException.KeyErrorType.PARSING_FAILED
            );
        }

        byte levelByte = payload[0];
        byte[] checksum = Arrays.copyOfRange(payload, 1, 5);
        byte[] ciphertext = Arrays.copyOfRange(payload, 5, payload.length);

        return new EncryptedPrivateKey(keyType, levelByte, checksum, ciphertext);
    }

    /**
     * Hashes the UTF-8 bytes of the public key's string form with SHA-256, hashes that digest
     * again and keeps the first four bytes. digest resets after each call, so one instance serves
     * both passes. Failures surface as ENCRYPTION_FAILED even when called from decrypt.
     */
    public static byte[] checksum(PrivateKey privateKey) throws EncryptedKeyException {
        try {
            byte[] publicKeyBytes = privateKey.getPublicKey().toString().getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash1 = digest.digest(publicKeyBytes);
            byte[] hash2 = digest.digest(hash1);
            return Arrays.copyOfRange(hash2, 0, 4);
        } catch (Exception e) {
            throw new EncryptedKeyException("Failed to calculate checksum",
                    EncryptedKeyException.KeyErrorType.ENCRYPTION_FAILED, e);
        }
    }

    private static boolean isSupportedKeyType(KeyType keyType) {
        return keyType != null && Arrays.asList(SUPPORTED_KEY_TYPES).contains(keyType);
    }

    /**
     * Each derived setting must not exceed HIGH's: N at most 2^17, r at most 16, p at most 1. For
     * example, 0x84 gives N = 2^18 and 0x45 gives p = 2, so both are refused, while 0x40 (r = 8)
     * passes.
     */
    private static boolean isWithinSupportedCost(SecurityLevel level) {
        SecurityLevel max = SecurityLevel.HIGH;
        return level.getMemoryCost() <= max.getMemoryCost()
                && level.getBlockSize() <= max.getBlockSize()
                && level.getParallelism() <= max.getParallelism();
    }

    /**
     * Level byte at 0, checksum at 1-4, ciphertext at 5-36: the layout parse slices apart.
     */
    private byte[] toPayload() {
        byte[] payload = new byte[37];
        payload[0] = levelByte;
        System.arraycopy(checksum, 0, payload, 1, 4);
        System.arraycopy(ciphertext, 0, payload, 5, 32);
        return payload;
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        // Writes the key-type index ahead of the payload; EncryptedKeyFactory reads the same
        // fields back in this order.
        encoder.encode(keyType.getIndex());
        encoder.encodeFixedBytes(toPayload());
    }

    /**
     * Fails early on a null password or on a level byte costing more than HIGH, so a stored
     * certificate cannot demand a heavier scrypt run than any named level.
     */
    public PrivateKey decrypt(byte[] password) throws EncryptedKeyException {
        if (keyType != KeyType.K1) {
            throw new EncryptedKeyException(
                    "Unsupported key type: " + keyType,
                    EncryptedKeyException.KeyErrorType.UNSUPPORTED_KEY_TYPE
            );
        }

        if (password == null) {
            throw new EncryptedKeyException(
                    "Invalid password",
                    EncryptedKeyException.KeyErrorType.INVALID_PASSWORD
            );
        }


        SecurityLevel securityLevel = SecurityLevel.fromByte(levelByte);
        if (!isWithinSupportedCost(securityLevel)) {
            throw new EncryptedKeyException(
                    "Unsupported security level: " + (levelByte & 0xFF),
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED
            );
        }


        // Must match create exactly: same password bytes, stored checksum as salt, costs from the
        // stored level and 48 bytes split 16/32.
        byte[] derived;
        try {
            derived = SCrypt.generate(
                    password,
                    checksum,
                    (int) securityLevel.getMemoryCost(),
                    securityLevel.getBlockSize(),
                    securityLevel.getParallelism(),
                    48
            );
        } catch (Exception e) {
            throw new EncryptedKeyException(
                    "SCrypt failed",
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED,
                    e
            );
        }


        byte[] iv = Arrays.copyOfRange(derived, 0, 16);
        byte[] aesKey = Arrays.copyOfRange(derived, 16, 48);


        byte[] privateKeyBytes;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(iv));
            privateKeyBytes = cipher.doFinal(ciphertext);
        } catch (Exception e) {
            throw new EncryptedKeyException(
                    "AES decryption failed",
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED,
                    e
            );
        }


        if (privateKeyBytes.length != 32) {
            throw new EncryptedKeyException(
                    "Invalid decrypted data length",
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED
            );
        }


        PrivateKey privateKey;
        if (PrivateKey.isAllZero(privateKeyBytes)) {
            throw new EncryptedKeyException(
                    "Invalid private key: all-zero key",
                    EncryptedKeyException.KeyErrorType.INVALID_PRIVATE_KEY
            );
        } else try {
            privateKey = new PrivateKey(keyType, privateKeyBytes);
        } catch (Exception e) {
            throw new EncryptedKeyException("Failed to create private key",
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED, e);
        }


        // A wrong password yields a key whose public-key checksum does not match
        byte[] actualChecksum = checksum(privateKey);
        if (!Arrays.equals(checksum, actualChecksum)) {
            throw new EncryptedKeyException(
                    "Invalid password",
                    EncryptedKeyException.KeyErrorType.INVALID_PASSWORD
            );
        }

        return privateKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EncryptedPrivateKey that = (EncryptedPrivateKey) o;
        // Arrays compare by content, matching hashCode, which hashes their contents.
        return levelByte == that.levelByte &&
                keyType.equals(that.keyType) &&
                Arrays.equals(checksum, that.checksum) &&
                Arrays.equals(ciphertext, that.ciphertext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyType, levelByte, Arrays.hashCode(checksum), Arrays.hashCode(ciphertext));
    }

    @Override
    public String toString() {
        try {
            byte[] payload = toPayload();
            // Writes the payload parse expects, Base58Check-encoded with the key type's label,
            // behind SEC_ and the type.
            return "SEC_" + keyType + "_" + Base58Check.encodeCheckRipemd(payload, keyType.getLabel());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the ABI form written by encode. An unknown type byte raises UNKNOWN_VARIANT, and a
     * known type other than K1 makes the constructor throw IllegalArgumentException.
     */
    public static class EncryptedKeyFactory implements AbiDecoder.DecoderFactory {
        @Override
        public EncryptedPrivateKey create(AbiDecoder decoder) throws AbiException {
            byte index = decoder.decodeByte();
            KeyType keyType = KeyType.fromByte(index);
            if (keyType == null) {
                throw new AbiException(
                        AbiException.ErrorType.UNKNOWN_VARIANT,
                        "Unsupported key type: " + (index & 0xFF)
                );
            }
            byte levelByte = decoder.decodeByte();
            byte[] checksum = decoder.decodeBytes(4);
            byte[] ciphertext = decoder.decodeBytes(32);
            return new EncryptedPrivateKey(keyType, levelByte, checksum, ciphertext);
        }
    }
}
