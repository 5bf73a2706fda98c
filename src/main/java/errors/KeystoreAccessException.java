package errors;

/**
 * The device keystore could not be opened or read.
 */
public class KeystoreAccessException extends Exception {
  public KeystoreAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
