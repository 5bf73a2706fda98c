/*
 * Checked exception for malformed mnemonic or anchorcert input, tagging each failure with a
 * MnemonicErrorType alongside the message and optional cause.
 */
package app.chain2;

public class MnemonicException extends Exception {
    public enum MnemonicErrorType {
        INVALID_MNEMONIC,
        INVALID_ANCHORCERT
    }

    private final MnemonicErrorType errorType;

    public MnemonicException(String message, MnemonicErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public MnemonicException(String message, MnemonicErrorType errorType, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }
}
