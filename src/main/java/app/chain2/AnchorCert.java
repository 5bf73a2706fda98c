/*
 * Builds and restores a portable certificate that ties an account permission on a chain to a
 * private key encrypted under six words from a word list. create either takes the caller's words
 * or derives them from the key. To derive them, it hashes the key, seeds a 32-bit generator with
 * the first 16 hash bytes and draws six distinct words. The words decode into the password bytes
 * for EncryptedPrivateKey, and toPrivateKey takes the same six words to decrypt. toString writes
 * the held KeyCertificateData as ABI bytes in base64url behind "anchorcert:", and the String
 * constructor reverses it.
 */
package app.chain2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import app.chain.Checksum256;
import app.chain.ChainId;
import app.chain.PermissionLevel;
import app.chain.PrivateKey;
import encoding.Hex;
import encoding.WordList;

public class AnchorCert {
    /**
     * The only state: equality, hashing and serialization all go through it, and the String
     * constructor fills it from decoded bytes.
     */
    private final KeyCertificateData keyCert;


    /**
     * Rejects nulls with IllegalArgumentException before KeyCertificateData would raise a
     * NullPointerException for the same case.
     */
    public AnchorCert(ChainConfig network, PermissionLevel account, EncryptedPrivateKey key) {
        if (network == null || account == null || key == null) {
            throw new IllegalArgumentException("Network, account, and key cannot be null");
        }
        this.keyCert = new KeyCertificateData(network, account, key);
    }

    /**
     * Result of create: the certificate plus the six words needed to decrypt it, which matters
     * when they were derived rather than passed in. The array is stored as passed, not copied.
     */
    public static class AnchorCertWords {
        public final AnchorCert anchorCert;
        public final String[] words;

        public AnchorCertWords(AnchorCert anchorCert, String[] words) {
            this.anchorCert = anchorCert;
            this.words = words;
        }
    }

    /**
     * The same key always yields the same six words, because the generator is seeded only from the
     * key's hash.
     */
    private static String[] deriveWords(PrivateKey privateKey) {
        byte[] privateKeyData = privateKey.getKeyData();

        Checksum256 hash = Checksum256.hash(privateKeyData);

        byte[] hashBytes = hash.getBytes();

        byte[] first16Bytes = Arrays.copyOf(hashBytes, 16);

        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(first16Bytes, 0, 16);
        ((Buffer) buffer).flip();
        // After flip, these four little-endian reads take hash bytes 0-3, 4-7, 8-11 and 12-15, so
        // bytes 01 00 00 00 read as 1.
        int s0 = buffer.getInt();
        int s1 = buffer.getInt();
        int s2 = buffer.getInt();
        int s3 = buffer.getInt();

        WordRandom wr = new WordRandom(s0, s1, s2, s3);
        return pickWords(wr);
    }

    /**
     * A null or empty words array means the words are derived from the key. Supplied words must be
     * exactly six entries of WordList.WORDS. The decoded words become the password for
     * EncryptedPrivateKey.create, and toPrivateKey needs the returned words later.
     */
    public static AnchorCertWords create(ChainConfig network, PermissionLevel account, PrivateKey privateKey, String[] words, EncryptedPrivateKey.SecurityLevel security) throws EncryptedKeyException {
        if (words == null || words.length == 0) {
            words = deriveWords(privateKey);
        }

        if (words.length != 6) {
            throw new EncryptedKeyException("Expected 6 encryption words, got " + words.length,
                    EncryptedKeyException.KeyErrorType.INVALID_PASSWORD);
        }

        for (String word : words) {
            if (!WordList.WORDS.contains(word)) {
                throw new EncryptedKeyException("Unknown word: " + word,
                        EncryptedKeyException.KeyErrorType.INVALID_PASSWORD);
            }
        }

        byte[] encryptionKey = WordList.decode(words);
        EncryptedPrivateKey encryptedKey = EncryptedPrivateKey.create(privateKey, encryptionKey, security);
        AnchorCert anchorCert = new AnchorCert(network, account, encryptedKey);

        return new AnchorCertWords(anchorCert, words);
    }

    /**
     * Deterministic 32-bit generator seeded from the key hash, used to pick the encryption words.
     */
    private static class WordRandom {
        private int s0;
        private int s1;
        private int s2;
        private int s3;

        public WordRandom(int s0, int s1, int s2, int s3) {
            this.s0 = s0;
            this.s1 = s1;
            this.s2 = s2;
            this.s3 = s3;
        }

        /**
         * Treats the output as unsigned before the remainder so the result lies in
         * 0..maxExclusive-1; output -1 with maxExclusive 2048 gives 4294967295 % 2048 = 2047.
         */
        public int nextBelow(int maxExclusive) {
            long mask = 0xFFFF_FFFFL;
            long r = (nextInt() & mask) % maxExclusive;
            return (int) r;
        }


        /**
         * Returns s0 + s1 + s3 modulo 2^32, then advances: s3 counts up by one, s0 mixes s1 with
         * s1 shifted right 9, s1 becomes s2 times 9, and s2 becomes s2 rotated left 21 plus the
         * result. The 0xFFFF_FFFF masks keep each widened sum to 32 bits.
         */
        public int nextInt() {
            long mask = 0xFFFF_FFFFL;

            long result = (s0 & mask) + (s1 & mask);
            result &= mask;
            result = (result + (s3 & mask)) & mask;
            s3 = (int) ((s3 + 1) & mask);
            s0 = s1 ^ (s1 >>> 9);
            s1 = (int) ((s2 + ((s2 & mask) << 3)) & mask);
            long rotated = ((s2 >>> 11) | (s2 << 21)) & mask;
            s2 = (int) ((rotated + result) & mask);

            return (int) result;
        }
    }

    /**
     * Draws indices 0..2047 until six distinct words are collected. A repeated word is skipped and
     * costs one more draw, so the result depends only on the generator state. WordList.WORDS needs
     * at least 2048 entries for every index to resolve.
     */
    private static String[] pickWords(WordRandom random) {
        List<String> wordList = new ArrayList<>();
        Set<String> wordSet = new HashSet<>();


        while (wordList.size() < 6) {
            int idx = random.nextBelow(2048);
            String w = WordList.WORDS.get(idx);

            if (wordSet.add(w)) {
                wordList.add(w);
            }
        }

        return wordList.toArray(new String[0]);
    }


    /**
     * A wrong word set surfaces from decrypt as INVALID_PASSWORD or another decryption error.
     */
    public PrivateKey toPrivateKey(String[] words) throws EncryptedKeyException {
        if (words == null || words.length != 6) {
            throw new EncryptedKeyException("Expected 6 encryption words, got " + (words == null ? 0 : words.length),
                    EncryptedKeyException.KeyErrorType.INVALID_PASSWORD);
        }

        for (String word : words) {
            if (!WordList.isValidWord(word)) {
                throw new EncryptedKeyException("Invalid encryption word: " + word,
                        EncryptedKeyException.KeyErrorType.INVALID_PASSWORD);
            }
        }

        byte[] encryptionKey;
        // A decoding failure reports DECRYPTION_FAILED, while the count and word checks above
        // report INVALID_PASSWORD.
        try {
            encryptionKey = WordList.decode(words);
        } catch (IllegalArgumentException e) {
            throw new EncryptedKeyException("Failed to decode encryption words: " + Arrays.toString(words),
                    EncryptedKeyException.KeyErrorType.DECRYPTION_FAILED, e);
        }

        // decrypt derives the AES key from these bytes and the stored checksum, then checks the
        // recovered key against that checksum.
        return keyCert.getKey().decrypt(encryptionKey);
    }

    public PermissionLevel getAccount() {
        return this.keyCert.getAccount();
    }

    public ChainId getChainId() {
        return this.keyCert.getNetwork().getChainId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnchorCert that = (AnchorCert) o;
        return Objects.equals(keyCert, that.keyCert);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyCert);
    }

    @Override
    public String toString() {
        try {
            byte[] ciphertext = AbiEncoder.encodeValue(keyCert);
            String base64uValue = Hex.encodeBase64Url(ciphertext);
            return "anchorcert:" + base64uValue;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks the prefix, base64url-decodes the rest and ABI-decodes a KeyCertificateData. Prefix
     * and base64 errors raise MnemonicException; ABI errors, including an unknown chain id,
     * propagate as AbiException.
     */
    public AnchorCert(String certString) throws AbiException, MnemonicException {
        if (certString == null || !certString.startsWith("anchorcert:")) {
            throw new MnemonicException("Invalid anchorcert format: missing 'anchorcert:' prefix",
                    MnemonicException.MnemonicErrorType.INVALID_ANCHORCERT);
        }

        String base64uPart = certString.substring("anchorcert:".length());

        byte[] ciphertext;
        try {
            ciphertext = Hex.decodeBase64Url(base64uPart);
        } catch (IllegalArgumentException e) {
            throw new MnemonicException("Failed to decode Base64u string: " + base64uPart,
                    MnemonicException.MnemonicErrorType.INVALID_ANCHORCERT, e);
        }

        AbiDecoder decoder = new AbiDecoder(ciphertext);

        this.keyCert = decoder.decode(KeyCertificateData.class);
    }
}
