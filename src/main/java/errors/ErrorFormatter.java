package errors;

/**
 * One-line descriptions of errors for messages.
 */
public abstract class ErrorFormatter {
  /**
   * The throwable's class and message, and its cause's, as "Type: message (cause: Type: message)".
   */
  public static String describe(Throwable throwable) {
    Throwable cause = throwable.getCause();
    String text = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    return cause == null || cause == throwable ? text
        : text + " (cause: " + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")";
  }
}
