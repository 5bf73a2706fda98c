package app.base;

/**
 * Checked base of the app's errors. A cause must be an Exception, so an Error cannot be wrapped.
 */
public class BaseException
    extends Exception
{
    public BaseException(String message)
    {
        super(message);
    }

    public BaseException(String message, Exception parent)
    {
        super(message, parent);
    }

    public BaseException(Exception parent)
    {
        super(parent);
    }
}
