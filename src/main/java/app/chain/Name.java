/*
 * Converts between a 64-bit name value and its text of up to 13 characters from the 32-symbol
 * alphabet in CHARMAP. The string constructor packs characters into the value and decodeName
 * unpacks it. encode and NameDecoder move the value to and from 8 little-endian bytes, so the two
 * binary paths are inverses. Equality and hashing use the numeric value only.
 */
package app.chain;

import abi.AbiDecoder;
import abi.AbiEncoder;
import abi.AbiException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * Encodes and Decodes EOSIO Names. A Name is a 64-bit unsigned integer value in the Little-Endian format.
 * EOSIO Names represent blockchain entities.
 * <br><br>
 * A Name has a max string length of 13 characters and each character maps to an index
 * into the set of 'valid characters'.
 */
public class Name implements AbiDecoder.Decodable, AbiEncoder.Encodable {

    private static final char[] CHARMAP = ".12345abcdefghijklmnopqrstuvwxyz".toCharArray();
    /**
     * Maps an ASCII char to its 5-bit symbol index. Any unmapped char stays 0, the same index as
     * '.', which is why the constructor rejects a 0 unless the char is '.'.
     */
    private static final int[] CHAR_INDEX = new int[128];

    static {
        for (int i = 0; i < 32; i++) {
            char ch = CHARMAP[i];
            if (ch < 128)
                CHAR_INDEX[ch] = i;
        }

        for (char ch = '1'; ch <= '5'; ch++)
            CHAR_INDEX[ch] = ch - '1' + 1;
        for (char ch = 'a'; ch <= 'z'; ch++)
            CHAR_INDEX[ch] = ch - 'a' + 1 + 5;
    }

    private long value;

    public Name(long value) {
        this.value = value;
    }

    @Override
    public void encode(AbiEncoder encoder) throws AbiException {
        // Write the value as 8 little-endian bytes
        byte[] bytes = new byte[8];
        long v = this.value;
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (v & 0xFF);  // LSB first
            v >>>= 8;
        }
        encoder.encodeFixedBytes(bytes);
    }

    public String decodeName() {
        long v = value;
        if (v == 0)
            return "";

        // The low 4 bits hold character 12, and each further 5 bits, moving upward, hold
        // characters 11 down to 0, so 4 + 12 × 5 bits consume all 64.
        char[] str = new char[13];
        for (int i = 0; i < 13; i++) {
            int mask = (i == 0) ? 0xf : 0x1f;
            int idx = (int) (v & mask);
            str[12 - i] = CHARMAP[idx];
            v >>>= (i == 0) ? 4 : 5;
        }

        String name = new String(str);
        // Trailing dots are trimmed: "ab." and "ab" pack to the same value, and both decode as
        // "ab".
        while (!name.isEmpty() && name.charAt(name.length() - 1) == '.') {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Name other = (Name) obj;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return decodeName();
    }

    public Name(String str) {
        if (str == null || str.length() > 13) {
            throw new IllegalArgumentException("Invalid name length: " + (str == null ? "null" : str));
        }

        long v = 0;
        // Characters 0 to 11 fill 5-bit slots from the top. For example, "a" has index 6 and lands
        // at 6 << 59, while character 11 lands at shift 4, which leaves the low 4 bits for
        // character 12.
        for (int i = 0, n = Math.min(str.length(), 12); i < n; ++i) {
            char ch = str.charAt(i);
            int c = (ch < 128) ? CHAR_INDEX[ch] : 0;
            if (c == 0 && ch != '.') {
                throw new IllegalArgumentException("Invalid character at position " + i + ": " + ch);
            }
            v |= ((long) (c & 0x1f)) << (64 - 5 * (i + 1));
        }

        if (str.length() > 12) {
            char ch = str.charAt(12);
            int c = (ch < 128) ? CHAR_INDEX[ch] : 0;
            if (c == 0 && ch != '.') {
                throw new IllegalArgumentException("Invalid character at position 12: " + ch);
            }
            // The 13th character has only 4 bits, so its index must be 15 or less: '.', '1' to
            // '5', or 'a' to 'j'.
            if (c > 0xf) {
                throw new IllegalArgumentException("Invalid last character: " + ch);
            }
            v |= (c & 0x0F);
        }
        this.value = v;
    }


    public static class NameDecoder implements AbiDecoder.DecoderFactory {
        @Override
        public Name create(AbiDecoder decoder) throws AbiException {
            ByteBuffer buffer = ByteBuffer
                    .wrap(decoder.decodeBytes(8))
                    .order(ByteOrder.LITTLE_ENDIAN);
            return new Name(buffer.getLong());
        }
    }
}
