// Stand-in for the platform runtime: the type lookup of the management targets.
package com.lanbeto.platform.typedescriptor;

/**
 * Looks up managed types only, never keys.
 */
public final class TypeDescriptor
{
    private TypeDescriptor()
    {
    }

    /**
     * The descriptor of the managed type of that name, or null when there is none.
     */
    public static com.lanbeto.platform.TypeDescriptor getType(final String name)
    {
        return name.contains("::") ? null : com.lanbeto.platform.TypeDescriptor.getDescriptor(name);
    }
}
