package encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * Utilities for Base58 encoding and decoding, with variants using double SHA-256 or RIPEMD160 checksums.
 */
public abstract class Base58Check {
    /**
     * Shared UTF-8 charset for turning the magic string into checksum input bytes.
     */
    private static final Charset utf8 = StandardCharsets.UTF_8;

    /**
     * Checked before any table lookup: it admits only ASCII alphabet characters, so decodeTable's
     * 128 slots are never overrun.
     */
    private static final Pattern base58Pattern = Pattern.compile("^[1-9A-HJ-NP-Za-km-z]*$");
    private static final char[] alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    /**
     * Maps an ASCII character to its digit value 0..57, or -1 for characters outside the alphabet,
     * such as '0', 'O', 'I' and 'l'.
     */
    private static final byte[] decodeTable = new byte[128];

    static {
        Arrays.fill(decodeTable, (byte) -1);
        for (int i = 0; i < alphabet.length; i++) {
            char c = alphabet[i];
            if (c < 128) {
                decodeTable[c] = (byte) i;
            }
        }
    }

    /**
     * Decodes a base58 string to bytes
     *
     * @param base58 the String to decode
     * @return the decoded byte array
     */
    public static byte[] decode(String base58, Integer size) throws Base58Exception {
        // Null and empty both decode to an empty array, even when a size is given.
        if (base58 == null || base58.isEmpty()) {
            return new byte[0];
        }

        // This check must stay ahead of the loop, because decodeTable has only 128 entries and
        // would throw on higher characters.
        if (!base58Pattern.matcher(base58).matches()) {
            throw new Base58Exception("Invalid Base58 character in input", Base58Exception.ErrorCode.E_INVALID);
        }

        // Either we target specific size $size or just append whatever we need
        List<Byte> byteList = size != null
                ? new ArrayList<>(Collections.nCopies(size, (byte) 0))
                : new ArrayList<>();

        Map<String, Object> details = new HashMap<>();
        for (int i = 0; i < base58.length(); i++) {
            // Decode the Base58 character at position i to its integer value
            char c = base58.charAt(i);
            int carry = decodeTable[c];
            if (carry < 0) {
                details.put("char", c);
                throw new Base58Exception("Invalid Base58 character: " + c, Base58Exception.ErrorCode.E_INVALID, details);
            }
            // Multiply existing bytes by 58 and add carry
            for (int j = 0; j < byteList.size(); j++) {
                // byteList is little-endian, least significant byte at index 0, so this computes
                // value * 58 + digit byte by byte. For example, "21" gives 1 * 58 + 0 = 58, stored
                // as 0x3A.
                int x = (byteList.get(j) & 0xFF) * 58 + carry;
                byteList.set(j, (byte) (x & 0xFF));
                carry = x >> 8;
            }
            // Add any remaining carry
            if (carry > 0) {
                // Error if the decoded value is larger than the provided size
                if (size != null) {
                    // With a fixed size the list never grows, so any overflow past size bytes is
                    // rejected here.
                    details.put("char", c);
                    throw new Base58Exception("Base58 value is out of range", Base58Exception.ErrorCode.E_INVALID, details);
                }
                // A new high-order byte; the little-endian order means it goes at the end.
                byteList.add((byte) carry);
            }
        }

        // Count leading '1' characters to add leading zeros
        int i = 0;
        // A leading '1' is digit 0 and adds no byte to an empty list, so each one has to be
        // restored as a 0x00 byte. For example, "11" decodes to two zero bytes. A fixed-size list
        // already holds them as its leading zeros.
        for (char c : base58.toCharArray()) {
            if (c != '1' || size != null) {
                break;
            }
            i++;
        }

        // Convert the List<Byte> byteList to a fixed-size array
        byte[] r = new byte[byteList.size()];
        for (int v = 0; v < byteList.size(); v++) r[v] = byteList.get(v);
        // Turns the little-endian list into big-endian output.
        reverse(r);
        // The restored zero bytes go in front, so the result length is their count plus r.length.
        byte[] result = new byte[i + r.length];
        System.arraycopy(r, 0, result, i, r.length);
        // Wipes the intermediate copy; the returned array holds the same bytes.
        Arrays.fill(r, (byte) 0);
        return result;
    }

    /**
     * Decodes a byte array from Base58 with a 4-byte checksum corresponding to:
     * <p>
     * decoded[n + 4] = ((decoded[0 ... n] + sha256 + sha256).take(4))
     * <p>
     * and throws an exception on checksum mismatch
     *
     * @param base58 the Base58 encoded string
     * @param size   the expected size (plus 4-byte checksum) of the decoded value
     * @return the decoded payload
     * @throws Base58Exception
     */
    public static byte[] decodeCheck(String base58, Integer size) throws Base58Exception {
        if (base58 == null) {
            throw new Base58Exception("Encoded string is null", Base58Exception.ErrorCode.E_INVALID);
        }
        // The decoded value carries 4 checksum bytes after the payload, so the size bound is
        // widened by 4.
        byte[] decoded = decode(base58, size != null ? size + 4 : null);
        try {
            Map<String, Object> details = new HashMap<>();
            // Fewer than 4 bytes cannot hold a checksum, and this also covers empty input.
            if (decoded.length < 4) {
                throw new Base58Exception("Decoded data too short for checksum", Base58Exception.ErrorCode.E_INVALID);
            }

            int length = decoded.length - 4;
            byte[] data = new byte[length];
            System.arraycopy(decoded, 0, data, 0, length);

            // The exact payload length is enforced only when size is given.
            if (size != null && length != size) {
                details.put("decodedLength", length);
                details.put("expectedSize", size);
                throw new Base58Exception("Decoded data length " + length + " does not match expected size " + size,
                        Base58Exception.ErrorCode.E_INVALID, details);
            }
            // The checksum covers the payload only, not the trailing 4 bytes.
            byte[] checkSum = doubleSha256Checksum(data);
            byte[] expectedChecksum = Arrays.copyOfRange(decoded, decoded.length - 4, decoded.length);
            details.put("actual", checkSum);
            details.put("expected", expectedChecksum);
            details.put("data", data);
            details.put("hash", "double_sha256");
            // Check the checksum
            for (int i = 0; i < 4; i++) {
                // Any single differing byte of the 4 fails the whole check with E_CHECKSUM, not
                // E_INVALID.
                if (decoded[decoded.length - 4 + i] != checkSum[i]) {
                    throw new Base58Exception("Checksum mismatch", Base58Exception.ErrorCode.E_CHECKSUM, details);
                } // if
            } // for
            // data is a separate copy, so wiping decoded in finally does not affect the returned
            // payload.
            return data;
        } finally {
            // Clear decoded array to remove sensitive data from memory
            Arrays.fill(decoded, (byte) 0); // replace with zeros
        }
    }

    /**
     * Same as above, but uses a ripemd160 checksum
     * decoded[n + 4] = (ripemd160(decoded[0 ... n]).take(4))
     *
     * @param base58      the base58 encoded string
     * @param size        the expected size (plus 4-byte checksum) of the decoded value
     * @param magicString Optional magic string to add after data for the checksum
     * @return the decoded payload
     * @throws Base58Exception
     */
    public static byte[] decodeCheckRipemd(String base58, Integer size, String magicString) throws Base58Exception {
        if (base58 == null) {
            throw new Base58Exception("Encoded string is null", Base58Exception.ErrorCode.E_INVALID);
        }
        byte[] decoded = decode(base58, size != null ? size + 4 : null);
        try {
            if (decoded.length < 4) {
                throw new Base58Exception("Decoded data too short for checksum", Base58Exception.ErrorCode.E_INVALID);
            }

            int length = decoded.length - 4;
            byte[] data = new byte[length];
            System.arraycopy(decoded, 0, data, 0, length);

            // The magic string is hashed after the data, so encodeCheckRipemd must be given the
            // same string for the checksum to match.
            byte[] checkSum = ripemd160Checksum(data, magicString);
            byte[] expectedChecksum = Arrays.copyOfRange(decoded, decoded.length - 4, decoded.length);

            Map<String, Object> details = new HashMap<>();
            details.put("actual", checkSum);
            details.put("expected", expectedChecksum);
            details.put("data", data);
            details.put("hash", "ripemd160");
            // Check the checksum
            for (int i = 0; i < 4; i++) {
                if (decoded[decoded.length - 4 + i] != checkSum[i]) {
                    throw new Base58Exception("Checksum mismatch", Base58Exception.ErrorCode.E_CHECKSUM, details);
                } // if
            } // for
            return data;
        } finally {
            // Clear decoded array to remove sensitive data from memory
            Arrays.fill(decoded, (byte) 0); // replace with zeros
        }
    }

    /**
     * Runs a double SHA-256 on the given data
     *
     * @param data the input data to hash
     * @return the first four bytes of the second SHA-256
     */
    public static byte[] doubleSha256Checksum(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        // The first pass hashes the data; the second hashes the 32-byte digest of the first.
        digest.update(data, 0, data.length);
        byte[] hash1 = new byte[32];
        digest.doFinal(hash1, 0);
        SHA256Digest digest1 = new SHA256Digest();
        digest1.update(hash1, 0, hash1.length);
        byte[] hash2 = new byte[32];
        digest1.doFinal(hash2, 0);
        // The intermediate digest is wiped before return.
        Arrays.fill(hash1, (byte) 0);
        // Only the first 4 of the 32 bytes form the checksum.
        return Arrays.copyOfRange(hash2, 0, 4);
    }

    /**
     * Encodes a byte array to Base58
     *
     * @param data the binary data to encode
     * @return the encoded string
     */
    public static String encode(byte[] data) {
        if (data == null || data.length == 0) {
            return ""; // Handle null or empty input
        }

        // Pre-size StringBuilder to avoid resizing (Base58 expansion ratio ~1.37)
        StringBuilder encoded = new StringBuilder((int) (data.length * 1.37));

        // Process each byte in the input
        for (byte b : data) {
            // encoded holds Base58 digits least significant first, stored as alphabet characters.
            int carry = (b & 0xFF); // ensure unsigned byte
            for (int i = 0; i < encoded.length(); i++) {
                // Each digit goes back to its value through decodeTable and is multiplied by 256
                // for the new byte. For example, {0x01, 0x00} first yields "2", then 256 = 4 * 58
                // + 24, which gives "R5", reversed to "5R".
                carry += (decodeTable[encoded.charAt(i)] << 8);
                encoded.setCharAt(i, alphabet[carry % 58]);
                carry /= 58;
            }
            // Remaining carry becomes new high-order digits.
            while (carry > 0) {
                encoded.append(alphabet[(carry % 58)]);
                carry /= 58;
            }
        }

        // Add leading '1's for leading zero bytes in the input
        for (byte b : data) {
            // Leading zero bytes produce no digits in the loop above, so each is written as '1';
            // it is appended here and moved to the front by the reverse.
            if (b != 0) break; // Only count leading zeros
            encoded.append('1');
        }

        // Reverses from least significant first to most significant first.
        return encoded.reverse().toString();
    }

    /**
     * Encodes to base58 with an appended 4-byte RIPEMD160 checksum
     *
     * @param data        the data to encode
     * @param magicString the magic string to add to data before computing checksum. Null does not add magic string
     * @return the encoded string with checksum
     */
    public static String encodeCheckRipemd(byte[] data, String magicString) throws Base58Exception {
        if (data == null) {
            throw new Base58Exception("Input data is null", Base58Exception.ErrorCode.E_INVALID);
        }
        // The checksum is appended after the data, which is the layout decodeCheckRipemd expects.
        byte[] byteChecksum = ripemd160Checksum(data, magicString);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length + 4);
        try {
            outputStream.write(data);
            outputStream.write(byteChecksum);
            return encode(outputStream.toByteArray());
        } catch (Exception e) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, so it is wrapped as
            // E_INVALID.
            throw new Base58Exception("Error encoding Base58 with RIPEMD160 checksum", Base58Exception.ErrorCode.E_INVALID, e);
        } finally {
            // No need to close a ByteArrayOutputStream
            Arrays.fill(byteChecksum, (byte) 0);
        }
    }

    /**
     * Reverses a byte array in place
     */
    private static void reverse(byte[] data) {
        if (data == null) {
            return;
        }
        int left = 0;
        int right = data.length - 1;
        // With an odd length the middle element stays in place.
        while (right > left) {
            byte swap = data[right];
            data[right] = data[left];
            data[left] = swap;
            right--;
            left++;
        }
    }

    /**
     * Computes a RIPEMD160 checksum (first four bytes)
     *
     * @param data               the data to hash
     * @param additionalIdentity additional data to hash
     * @return the first 4 bytes of the RIPEMD160 hash
     */
    public static byte[] ripemd160Checksum(byte[] data, String additionalIdentity) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(data, 0, data.length);
        // A null magic string adds no bytes, so it gives the same checksum as an empty string.
        byte[] companion = additionalIdentity != null ? additionalIdentity.getBytes(utf8) : new byte[0];
        digest.update(companion, 0, companion.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        // The first 4 of the 20 RIPEMD160 bytes.
        return Arrays.copyOfRange(hash, 0, 4);
    }

    public static class Base58Exception extends Exception {
        private final Base58Exception.ErrorCode _errorType;
        private final Map _details;

        // Constructor with message and error type
        public Base58Exception(String message, Base58Exception.ErrorCode errorType) {
            this(message, errorType, new HashMap<>());
        }

        // Constructor with message, error type and details
        public Base58Exception(String message, Base58Exception.ErrorCode errorType, Map details) {
            super(message);
            this._errorType = errorType;
            // A shallow copy, so later changes to the caller's map are not seen; array values are
            // shared.
            _details = details != null ? new HashMap<>(details) : new HashMap<>();
        }

        // Constructor with message, error type and cause
        public Base58Exception(String message, Base58Exception.ErrorCode errorType, Throwable cause) {
            this(message, errorType, new HashMap(), cause);
        }

        // Constructor with message, error type, context, and cause
        public Base58Exception(String message, Base58Exception.ErrorCode errorType, Map details, Throwable cause) {
            super(message, cause);
            this._errorType = errorType;
            _details = details != null ? new HashMap<>(details) : new HashMap<>();
        }

        // Getter for errorCode
        public Base58Exception.ErrorCode getErrorType() {
            return _errorType;
        }

        // Getter for context
        public Map getDetails() {
            return new HashMap<>(_details); // Return a copy to prevent modification
        }

        /**
         * Error codes for Crypto-related failures.
         */
        public enum ErrorCode {
            /**
             * Used for checksum mismatches; every other failure uses E_INVALID.
             */
            E_CHECKSUM,
            E_INVALID
        }
    }
} // class Base58Check
