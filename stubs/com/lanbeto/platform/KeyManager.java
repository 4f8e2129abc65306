// Stand-in for the platform runtime: key queries over the in-memory store.
package com.lanbeto.platform;

/**
 * Makes queries on a key of a managed class.
 */
public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(final String typeName, final String keyName)
    {
        final TypeDescriptor key = TypeDescriptor.getDescriptor(typeName + "::" + keyName);
        if (key == null)
        {
            throw new ManagedClassError("unknown key " + keyName + " of " + typeName);
        }
        return new KeyQuery<T>(typeName, key);
    }

    /**
     * Queries scan the live objects, so the stand-in keeps no indexes to bring up to date.
     */
    public static void updateIndexes(final Object object)
    {
    }
}
