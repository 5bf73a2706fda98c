package errors;

import auth.AuthPrompt;

/**
 * A keystore cipher or signing operation failed, or the user's authentication for it did not
 * succeed.
 */
public class CipherException extends Exception {
  public CipherException(String message) {
    super(message);
  }

  public CipherException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Throws the prompt's error when its authentication did not succeed.
   */
  public static void throwIfFailed(AuthPrompt.Result result) throws CipherException {
    if (result == null) {
      throw new CipherException("Authentication failed");
    }
    if (result.error != null) {
      throw result.error;
    }
  }
}
