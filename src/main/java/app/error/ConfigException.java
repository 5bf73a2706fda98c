/*
 * A distinct failure type whose two constructors forward a message, optionally with a cause, to
 * BaseException.
 */
package app.error;

import app.base.BaseException;

public class ConfigException
    extends BaseException
{
    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(String message, Exception parent)
    {
        super(message, parent);
    }
}
