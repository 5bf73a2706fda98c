/*
 * Creates and checks BIP-39 style word mnemonics and derives a secp256k1 key pair from one along a
 * BIP-32 path. generateMnemonic draws 128 bits of entropy, and entropyToMnemonic adds a SHA-256
 * checksum and maps 11-bit groups to words. isValidMnemonic reverses that mapping and recomputes
 * the checksum. fromMnemonic stretches the phrase into a 64-byte seed, makes a master key and
 * chain code with HMAC-SHA512, and walks five child steps through deriveChildKey before wrapping
 * the result.
 */
package wallet.mnemonic;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.ECPoint;

import app.chain.KeyType;
import app.chain.PrivateKey;
import app.chain.PublicKey;
import encoding.WordList;

public abstract class Bip39Keys {

    /**
     * Group order n: child keys are reduced modulo it, and an HMAC left half at or above it is
     * rejected.
     */
    private static final BigInteger SECP256K1_ORDER = new BigInteger(
            "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);

    /**
     * HMAC key that turns the seed into the master key and chain code.
     */
    private static final byte[] BITCOIN_SEED_KEY = "Bitcoin seed".getBytes(StandardCharsets.UTF_8);

    public static DerivedKeys fromMnemonic(String mnemonic, int index) throws MnemonicException {
        if (mnemonic == null || mnemonic.trim().isEmpty()) {
            throw new MnemonicException("Mnemonic cannot be null or empty");
        }

        // Only surrounding whitespace and letter case are normalized; inner spacing goes into the
        // seed unchanged, so the same words separated differently give a different key.
        mnemonic = mnemonic.trim().toLowerCase();

        try {
            byte[] seed = toSeed(mnemonic, "");
            byte[] i = hmacSha512(BITCOIN_SEED_KEY, seed);
            byte[] il = Arrays.copyOfRange(i, 0, 32);
            byte[] ir = Arrays.copyOfRange(i, 32, 64);

            // Derivation path m/44'/194'/0'/0/index
            int[] path = { 0x8000002C, 0x800000C2, 0x80000000, 0, index };

            // A set top bit marks a hardened step, so the first three steps (44, 194 and 0 plus
            // 0x80000000) use the private key and the last two use the public key; an index with
            // its top bit set, i.e. a negative int, is derived as hardened too.
            for (int child : path) {
                // Each step replaces both the key and the chain code, so the order of the path
                // entries matters.
                byte[] derived = deriveChildKey(il, ir, child);
                il = Arrays.copyOfRange(derived, 0, 32);
                ir = Arrays.copyOfRange(derived, 32, 64);
            }

            PrivateKey privateKey = new PrivateKey(KeyType.K1, il);
            
            PublicKey publicKey = privateKey.getPublicKey();

            return new DerivedKeys(privateKey, publicKey);

        } catch (PrivateKey.PrivateKeyException e) {
            throw new MnemonicException("Failed to create private key: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new MnemonicException("Failed to derive key from mnemonic: " + e.getMessage(), e);
        }
    }

    public static String generateMnemonic() {
        // 16 bytes give 128 + 4 checksum bits = 132 bits, which is always exactly 12 words.
        byte[] entropy = new byte[16];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(entropy);
        return entropyToMnemonic(entropy);
    }

    public static boolean isValidMnemonic(String mnemonic) {
        if (mnemonic == null || mnemonic.trim().isEmpty()) {
            return false;
        }

        try {
            String[] words = mnemonic.trim().toLowerCase().split("\\s+");

            if (words.length != 12 && words.length != 15 && words.length != 18 && words.length != 21
                    && words.length != 24) {
                return false;
            }

            String[] wordlist = WordList.WORDS.toArray(new String[0]);
            StringBuilder bits = new StringBuilder();

            for (String word : words) {
                // binarySearch needs WordList.WORDS in sorted order; a word missing from the list
                // gives a negative index and fails validation.
                int index = Arrays.binarySearch(wordlist, word);
                if (index < 0) {
                    return false;
                }
                // Each word contributes its index as exactly 11 bits, left-padded with zeros.
                bits.append(String.format("%11s", Integer.toBinaryString(index)).replace(' ', '0'));
            }

            // One checksum bit per three words: 12 words give 132 bits, 4 of them checksum and 128
            // entropy (16 bytes); 24 words give 264 bits, 8 checksum and 256 entropy.
            int checksumBits = words.length / 3;
            int entropyBits = bits.length() - checksumBits;

            String entropyStr = bits.substring(0, entropyBits);
            String checksumStr = bits.substring(entropyBits);

            byte[] entropy = new byte[entropyBits / 8];
            for (int i = 0; i < entropy.length; i++) {
                entropy[i] = (byte) Integer.parseInt(entropyStr.substring(i * 8, (i + 1) * 8), 2);
            }

            byte[] hash = sha256(entropy);
            // The checksum is the leading checksumBits bits of the first SHA-256 byte, at most 8
            // for 24 words.
            String expectedChecksum = String.format("%8s", Integer.toBinaryString(hash[0] & 0xFF))
                    .replace(' ', '0').substring(0, checksumBits);

            return checksumStr.equals(expectedChecksum);
        } catch (Exception e) {
            return false;
        }
    }

    public static class DerivedKeys {
        private final PrivateKey privateKey;
        private final PublicKey publicKey;

        public DerivedKeys(PrivateKey privateKey, PublicKey publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static class MnemonicException extends Exception {
        public MnemonicException(String message) {
            super(message);
        }

        public MnemonicException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    private static byte[] deriveChildKey(byte[] parentKey, byte[] chainCode, int index) throws MnemonicException {
        // The buffer holds 37 bytes in both cases: 0x00 plus the 32-byte private key, or the
        // 33-byte compressed public key, followed by the 4-byte big-endian index.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 32 + 4);

        if ((index & 0x80000000) != 0) {
            buffer.put((byte) 0);
            buffer.put(parentKey);
        } else {
            byte[] publicKey = compressedPublicKey(parentKey);
            buffer.put(publicKey);
        }

        buffer.putInt(index);

        byte[] i = hmacSha512(chainCode, buffer.array());
        byte[] leftKey = Arrays.copyOfRange(i, 0, 32);
        byte[] rightKey = Arrays.copyOfRange(i, 32, 64);

        BigInteger il = new BigInteger(1, leftKey);
        BigInteger k = new BigInteger(1, parentKey);
        // The child key is (IL + parent) mod n; the check below rejects an IL not below n and a
        // zero child, and fromMnemonic rewraps that exception.
        BigInteger ki = il.add(k).mod(SECP256K1_ORDER);

        if (il.compareTo(SECP256K1_ORDER) >= 0 || ki.equals(BigInteger.ZERO)) {
            throw new MnemonicException("Invalid child key derived");
        }


        // toByteArray uses two's complement: a key with its top bit set comes back as 33 bytes
        // with a leading 0x00 that is dropped. A key below 2^248 comes back shorter and is
        // right-aligned with zero padding, e.g. 31 bytes land at offset 1.
        byte[] kiArray = ki.toByteArray();
        byte[] derivedKey = new byte[64];

        if (kiArray.length == 33 && kiArray[0] == 0) {
            System.arraycopy(kiArray, 1, derivedKey, 0, 32);
        } else if (kiArray.length < 32) {
            System.arraycopy(kiArray, 0, derivedKey, 32 - kiArray.length, kiArray.length);
        } else {
            System.arraycopy(kiArray, 0, derivedKey, 0, 32);
        }

        System.arraycopy(rightKey, 0, derivedKey, 32, 32);
        return derivedKey;
    }

    private static byte[] compressedPublicKey(byte[] privateKey) {
        try {
            org.bouncycastle.asn1.x9.X9ECParameters params = SECNamedCurves.getByName("secp256k1");
            // Produces the 33-byte compressed encoding: a parity prefix byte followed by the x
            // coordinate.
            ECPoint publicPoint = params.getG().multiply(new BigInteger(1, privateKey));
            return publicPoint.getEncoded(true);
        } catch (Exception e) {
            throw new RuntimeException("Failed to calculate public key", e);
        }
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] result = new byte[64];
        mac.doFinal(result, 0);
        return result;
    }

    private static String entropyToMnemonic(byte[] entropy) {
        byte[] hash = sha256(entropy);
        StringBuilder bits = new StringBuilder();

        for (byte b : entropy) {
            String byteBits = String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            bits.append(byteBits);
        }

        // One checksum bit per 4 entropy bytes: 16 bytes give 4 bits, and 32 bytes give 8.
        int checksumLength = entropy.length / 4;
        String hashBits = String.format("%8s", Integer.toBinaryString(hash[0] & 0xFF)).replace(' ', '0');
        bits.append(hashBits.substring(0, checksumLength));

        String[] wordlist = WordList.WORDS.toArray(new String[0]);
        List<String> words = new ArrayList<>();

        // When the total bit count is a multiple of 11, every chunk is a full 11 bits, so each
        // index lies in 0..2047 and the word list needs at least 2048 entries.
        for (int i = 0; i < bits.length(); i += 11) {
            int end = Math.min(i + 11, bits.length());
            String chunk = bits.substring(i, end);
            int index = Integer.parseInt(chunk, 2);
            words.add(wordlist[index]);
        }

        return String.join(" ", words);
    }

    private static byte[] toSeed(String mnemonic, String passphrase) {
        String salt = "mnemonic" + passphrase;

        // PBKDF2 with HMAC-SHA512 over the UTF-8 words, with 2048 iterations, produces a 512-bit
        // (64-byte) seed.
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA512Digest());
        gen.init(mnemonic.getBytes(StandardCharsets.UTF_8), salt.getBytes(StandardCharsets.UTF_8), 2048);

        KeyParameter key = (KeyParameter) gen.generateDerivedParameters(512);
        return key.getKey();
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must support SHA-256, so the catch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
