/*
 * A distinct failure type whose three constructors forward a message, a message with a cause, or
 * just a cause to BaseException.
 */
package app.error;

import app.base.BaseException;

public class ResponseException
    extends BaseException
{
    public ResponseException(String message)
    {
        super(message);
    }

    public ResponseException(String message, Exception parent)
    {
        super(message, parent);
    }

    public ResponseException(Exception parent)
    {
        super(parent);
    }
}
