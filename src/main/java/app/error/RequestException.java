/*
 * A distinct failure type whose three constructors forward a message, a message with a cause, or
 * just a cause to BaseException.
 */
package app.error;

import app.base.BaseException;

public class RequestException
    extends BaseException
{
    public RequestException(String message)
    {
        super(message);
    }

    public RequestException(String message, Exception parent)
    {
        super(message, parent);
    }

    public RequestException(Exception parent)
    {
        super(parent);
    }
}
