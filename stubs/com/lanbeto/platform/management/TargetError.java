// Stand-in for the platform's admin host: a command that cannot be run.
package com.lanbeto.platform.management;

public class TargetError extends Exception
{
    private static final long serialVersionUID = 1L;

    public TargetError(final String message)
    {
        super(message);
    }
}
