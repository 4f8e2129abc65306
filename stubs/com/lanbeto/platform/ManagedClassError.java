// Stand-in for the platform runtime.
package com.lanbeto.platform;

/**
 * A name or object that is not of a usable managed class.
 */
public class ManagedClassError extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ManagedClassError(final String message)
    {
        super(message);
    }
}
