/*
 * A distinct failure type whose two constructors forward a message, optionally with a wrapped
 * cause, to BaseException.
 */
package app.error;

import app.base.BaseException;

public class ValidationException
    extends BaseException
{
    public ValidationException(String message)
    {
        super(message);
    }

    public ValidationException(String message, Exception parent)
    {
        super(message, parent);
    }
}
