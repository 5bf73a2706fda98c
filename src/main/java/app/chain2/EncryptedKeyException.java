/*
 * Checked exception for encrypting, decrypting and parsing keys, carrying a KeyErrorType so
 * callers can branch on the kind of failure instead of the message text.
 */
package app.chain2;

public class EncryptedKeyException extends Exception {
    public enum KeyErrorType {
        INVALID_ANCHORCERT,
        PARSING_FAILED,
        INVALID_CHECKSUM,
        INVALID_FORMAT,
        UNSUPPORTED_KEY_TYPE,
        DECRYPTION_FAILED,
        INVALID_PRIVATE_KEY,
        INVALID_PASSWORD,
        ENCRYPTION_FAILED
    }

    private final KeyErrorType errorType;

    public EncryptedKeyException(String message, KeyErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public EncryptedKeyException(String message, KeyErrorType errorType, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public KeyErrorType getErrorType() {
        return errorType;
    }
}
