package errors;

/**
 * A caller's argument, or an access control the device can't serve, is not acceptable.
 */
public class InvalidParamsException extends Exception {
  public InvalidParamsException(String message) {
    super(message);
  }
}
