package encoding;

import java.util.Arrays;

/**
 * Base64 encoding and decoding with the URL-safe alphabet, without padding
 *
 * alphabet = A-Z hex 41-5A, a-z hex 61-7A, 0-9 hex 30-39, plus (+) hex 2B, and slash (/) hex 2F.
 * Alternate alphabet = A-Z hex 41-5A, a-z hex 61-7A, 0-9 hex 30-39, minus -, and underline _
 * Both alphabets are accepted when decoding; encoding uses the alternate alphabet
 * Spaces and padding characters are not allowed
 */
public abstract class Base64Url {

  private static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
  /**
   * Covers all char values up to 0xFF; decode rejects anything higher before indexing.
   */
  private static final int[] decodeTable = new int[256];
  static {
    Arrays.fill(decodeTable, -1);
    for (int i = 0; i < 62; i++) {
      decodeTable["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(i)] = i;
    }
    // both common forms can be decoded: char(43)+ and char(45)- both map to 62
    decodeTable['-'] = 62;
    decodeTable['+'] = 62;
    // both common forms can be decoded: char(95)_ and char(47)/ both map to 63
    decodeTable['_'] = 63;
    decodeTable['/'] = 63;
  }

  // Decode: decodes a Base64url-encoded String to Binary, supporting both alphabets ('-_' and '+/')
  // Throws IllegalArgumentException for invalid lengths or characters
  public static byte[] decode(String value) {
    if (value == null || value.isEmpty()) {
      return new byte[0];
    }
    int length = value.length();
    int remainder = length % 4;
    // Lengths that leave a remainder of 2 or 3 are accepted as unpadded tails.
    if (remainder == 1) {
      // A single leftover character cannot encode a whole byte
      throw new IllegalArgumentException("Invalid Base64u string length: " + length);
    }
    for (int i = 0; i < length; i++) {
      char c = value.charAt(i);
      // The c > 0xFF test must come first, because decodeTable has only 256 entries.
      if (c > 0xFF || decodeTable[c] == -1) {
        throw new IllegalArgumentException("Invalid character in Base64u string at position " + i + ": " + c);
      }
    }
    // Directly calculate the final byte array size for maximum performance.
    int outputSize = (length * 3) / 4;
    if (remainder == 2) {
      outputSize = ((length / 4) * 3) + 1;
    } else if (remainder == 3) {
      outputSize = ((length / 4) * 3) + 2;
    }
    byte[] output = new byte[outputSize];
    int outIndex = 0;
    int inIndex = 0;
    // Runs while at least 4 characters remain, leaving a tail of 0, 2 or 3.
    while (inIndex < length - 3) {
      int val0 = decodeTable[value.charAt(inIndex++)];
      int val1 = decodeTable[value.charAt(inIndex++)];
      int val2 = decodeTable[value.charAt(inIndex++)];
      int val3 = decodeTable[value.charAt(inIndex++)];
      // 6 bits from val0 and the top 2 bits of val1.
      output[outIndex++] = (byte) ((val0 << 2) | (val1 >> 4));
      output[outIndex++] = (byte) (((val1 & 0xF) << 4) | (val2 >> 2));
      output[outIndex++] = (byte) (((val2 & 0x3) << 6) | val3);
    }
    if (inIndex == length - 2) { // Handle 2 remaining chars
      int val0 = decodeTable[value.charAt(inIndex++)];
      int val1 = decodeTable[value.charAt(inIndex++)];
      if (val0 == -1 || val1 == -1) {
        throw new IllegalArgumentException("Invalid Base64u character at position " + (inIndex - 2));
      }
      // The low 4 bits of val1 are padding and are dropped.
      output[outIndex++] = (byte) ((val0 << 2) | (val1 >> 4)); // Top 8 bits
    } else if (inIndex == length - 3) { // Handle 3 remaining chars
      int val0 = decodeTable[value.charAt(inIndex++)];
      int val1 = decodeTable[value.charAt(inIndex++)];
      int val2 = decodeTable[value.charAt(inIndex++)];
      if (val0 == -1 || val1 == -1 || val2 == -1) {
        throw new IllegalArgumentException("Invalid Base64u character at position " + (inIndex - 3));
      }
      output[outIndex++] = (byte) ((val0 << 2) | (val1 >> 4)); // Top 8 bits
      // The low 2 bits of val2 are padding and are dropped.
      output[outIndex++] = (byte) ((val2 >> 2) | ((val1 & 0xF) << 4)); // Bottom 8 bits
    } // Note: (length % 4) == 1 is already checked above, so we don't need to worry about it here.
    return output;
  }

  // Encode: encodes data to Base64url alphabet ('-_') without padding
  public static String encode(byte[] data) {
    if (data == null) throw new IllegalArgumentException("Input byte array cannot be null");
    if (data.length == 0) return "";
    int inLen = data.length;
    int remainder = inLen % 3;
    int chunkEnd = inLen - remainder;
    // This holds 4 characters per 3 bytes, without padding.
    StringBuilder output = new StringBuilder(1 + (inLen * 4 / 3)); // tight upper bound
    // Main loop: process full 3-byte groups
    for (int i = 0; i < chunkEnd; i += 3) {
      // Packs 3 bytes into 24 bits, which are read out as four 6-bit indices.
      int chunk = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
      output.append(alphabet[(chunk & 0xFC0000) >> 18]);
      output.append(alphabet[(chunk & 0x03F000) >> 12]);
      output.append(alphabet[(chunk & 0x000FC0) >> 6]);
      output.append(alphabet[(chunk & 0x00003F)]);
    }
    // Trailing bytes of a partial block, without '=' padding
    if (remainder == 1) {
      int chunk = data[chunkEnd] & 0xFF;
      output.append(alphabet[(chunk & 0xFC) >> 2]);
      // The low 2 bits become the top of a 6-bit index and the rest is zero. For example, 0xFF
      // encodes to "_w".
      output.append(alphabet[(chunk & 0x03) << 4]);
    } else if (remainder == 2) {
      int chunk = ((data[chunkEnd] & 0xFF) << 8) | (data[chunkEnd + 1] & 0xFF);
      output.append(alphabet[(chunk & 0xFC00) >> 10]);
      output.append(alphabet[(chunk & 0x03F0) >> 4]);
      // The low 4 bits become the top of a 6-bit index, with 2 zero padding bits.
      output.append(alphabet[(chunk & 0x000F) << 2]);
    }
    return output.toString();
  }
} // class Base64Url
