/*
 * Checked exception for encoding and decoding failures, carrying an ErrorType category along with
 * the message and an optional cause.
 */
package abi;

public class AbiException extends Exception {

  private final ErrorType type;

  public AbiException(ErrorType type, String message) {
    super(message);
    this.type = type;
  }

  public AbiException(ErrorType type, String message, Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  public enum ErrorType {
    IO_ERROR, PREMATURE_END_OF_DATA, TYPE_NOT_CONFORMING_TO_ABI_DECODABLE, TYPE_NOT_CONFORMING_TO_ABI_ENCODABLE,
    INT_OUT_OF_RANGE, UINT_OUT_OF_RANGE, BOOL_OUT_OF_RANGE, INVALID_UTF8, UNKNOWN_VARIANT
  }
}
