package encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text forms of the keystore's output, a public key PEM and a DER signature: Base64, or the URL-safe
 * alphabet of Base64Url.
 */
public abstract class EncodingUtil {

    /**
     * The text's UTF-8 bytes as Base64; urlSafe picks Base64Url.
     */
    public static String encodeText(String text, boolean urlSafe) {
        return encode(text.getBytes(StandardCharsets.UTF_8), urlSafe);
    }

    /**
     * Whether a sign type asks for URL-safe output: only "Base64Url" does. Any other string, such as
     * a stored access control, gives Base64.
     */
    public static boolean parseSignType(String signType) {
        return "Base64Url".equalsIgnoreCase(signType);
    }

    /**
     * The DER signature as text. The signed data is not part of either format.
     */
    public static String encodeSignature(byte[] der, byte[] data, boolean urlSafe) {
        return encode(der, urlSafe);
    }

    private static String encode(byte[] bytes, boolean urlSafe) {
        return urlSafe ? Base64Url.encode(bytes) : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
