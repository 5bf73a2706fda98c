package encoding;

/**
 * Utilities for Hexadecimal, Binary, and Base 64 Encoding
 */
public abstract class Hex {
    /**
     * Output is always lower case; fromHex accepts either case.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Converts bytes to a lower-case ASCII hex string
     * <p>
     * Uses a pre-computed array of hex characters and bitwise operations for fast byte-to-hex conversion.
     * No dependency on Apache commons wheel.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("Input bytes cannot be null");
        }
        if (bytes.length == 0) {
            return "";
        }

        // Use a StringBuilder for efficient string concatenation
        StringBuilder builder = new StringBuilder(bytes.length * 2);

        // Process each byte in the input
        for (byte b : bytes) {
            // Extract the high nibble (4 bits) using right shift (0-15) and map to hex character
            // Ensure positive index for arrays using bitwise AND with 0xFF and unsigned right shift
            builder.append(hexDigits[(b & 0xFF) >>> 4]);
            // Extract the low nibble (4 bits) using mask (0-15) and map to hex character
            builder.append(hexDigits[b & 0x0F]);
        }

        return builder.toString();
    }

    /**
     * Decodes a base64u string to bytes
     *
     * @param base64u The Base64u string to decode
     * @return The decoded byte array
     * @throws IllegalArgumentException If the input string is null
     * @throws IllegalArgumentException If the input string length leaves a remainder of 1 when divided by 4
     * @throws IllegalArgumentException If the input string contains invalid base64u characters
     */
    public static byte[] decodeBase64Url(String base64u) {
        if (base64u == null) {
            throw new IllegalArgumentException("Base64u string cannot be null");
        }
        // An empty string returns an empty array, and bad lengths or characters throw
        // IllegalArgumentException.
        return Base64Url.decode(base64u);
    }

    /**
     * Encodes bytes to a base64u string
     *
     * @param data The byte array to encode
     * @return The Base64u encoded string, discarding trailing '='
     * @throws IllegalArgumentException If the input array is null
     */
    public static String encodeBase64Url(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Input data cannot be null");
        }
        return Base64Url.encode(data);
    }

    /**
     * Converts a hex string to bytes. Input string is case-insensitive.
     *
     * @param hexString The hex string to convert (case-insensitive, even length)
     * @return The byte array
     * @throws IllegalArgumentException If the hex string is null
     * @throws IllegalArgumentException If the hex string length is odd
     * @throws IllegalArgumentException If the hex string contains invalid characters
     */

    public static byte[] fromHex(String hexString) {
        if (hexString == null) {
            throw new IllegalArgumentException("Hex string cannot be null");
        }
        if (hexString.isEmpty()) {
            return new byte[0];
        }
        // Ensure the length is even
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even number of characters: " + hexString);
        }

        byte[] data = new byte[hexString.length() / 2];
        try {
            // Iterate over the hex string in pairs of two characters
            for (int i = 0; i < hexString.length(); i += 2) {
                // Extract the two characters as a substring
                String byteStr = hexString.substring(i, i + 2);
                // Parse the substring as a hex number
                int byteVal = Integer.parseInt(byteStr, 16);
                // A pair such as "-f" or "+f" starts with a sign, not a hex digit; this rejects it.
                if (Character.digit(byteStr.charAt(0), 16) < 0 || byteVal > 255) {
                    throw new IllegalArgumentException("Invalid hex value at position " + i + ": " + byteStr);
                }
                // Store the byte value at the corresponding index in the output array
                data[i / 2] = (byte) byteVal;
            }

            return data;
        } catch (NumberFormatException e) {
            // A parse failure is rethrown as IllegalArgumentException, with the whole input in the
            // message.
            throw new IllegalArgumentException("Invalid hex character in string: " + hexString, e);
        }
    }
}
