/*
 * Prints tagged debug lines to standard output and warnings to standard error, only while the
 * static enabled flag, initially false, is set.
 */
package encoding;

public abstract class CryptoLogger {

    private static boolean enabled = false;

    private static String prefix(String message) {
        // For example, tag "Hex" with debug prints "Crypto.Hex/D: " before the message.
        return "Crypto." + message;
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            System.out.println(prefix(tag) + "/D: " + message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            System.err.println(prefix(tag) + "/W: " + message);
        }
    }
}
