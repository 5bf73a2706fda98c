package errors;

/**
 * The keystore holds no key under the alias any more.
 */
public class KeyInvalidatedException extends Exception {
  public KeyInvalidatedException(String message) {
    super(message);
  }
}
