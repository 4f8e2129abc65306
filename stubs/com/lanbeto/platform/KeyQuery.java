// Stand-in for the platform runtime: a query on the fields of one key.
package com.lanbeto.platform;

import java.util.Iterator;
import java.util.Objects;

/**
 * Finds the live object of the type whose key fields equal the defined values.
 */
public class KeyQuery<T>
{
    private final String typeName;

    private final TypeDescriptor key;

    private KeyFieldValueList values = new KeyFieldValueList();

    KeyQuery(final String typeName, final TypeDescriptor key)
    {
        this.typeName = typeName;
        this.key = key;
    }

    public void defineQuery(final KeyFieldValueList values)
    {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public T getSingleResult(final LockMode objectLockMode)
    {
        final Iterator<Object> extent = new ManagedObject.Extent(typeName, objectLockMode).iterator();
        while (extent.hasNext())
        {
            final Object object = extent.next();
            final byte[] ref = ManagedObject.getObjectReference(object);
            boolean matches = true;
            for (final TypeDescriptor.FieldDescriptor field : key.getFields())
            {
                matches &= Objects.deepEquals(values.getValues().get(field.getName()),
                                              NativeRuntime.getReference(ref, field.getSlotIndex()));
            }
            if (matches)
            {
                return (T) object;
            }
        }
        return null;
    }
}
