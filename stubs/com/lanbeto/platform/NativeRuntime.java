// Stand-in for the platform runtime: slot access to managed objects through reflection.
package com.lanbeto.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reads and writes the field of a slot of the object a reference names. A primitive field is
 * never null.
 */
public final class NativeRuntime
{
    private NativeRuntime()
    {
    }

    public static byte[] createSMObject(final String typeName)
    {
        final Class<?> type = TypeDescriptor.loadClass(typeName);
        if (type == null)
        {
            throw new ManagedClassError("unknown class " + typeName);
        }
        try
        {
            final Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return ManagedObject.getObjectReference(constructor.newInstance());
        }
        catch (final ReflectiveOperationException e)
        {
            throw new ManagedClassError("cannot create " + typeName + ": " + e);
        }
    }

    /**
     * The object is stored when it is constructed; the stand-in keeps no indexes to build.
     */
    public static void completeSMObject(final byte[] ref)
    {
    }

    public static boolean isNull(final byte[] ref, final int slotIndex)
    {
        return getReference(ref, slotIndex) == null;
    }

    public static void setNull(final byte[] ref, final int slotIndex)
    {
        if (!slot(ref, slotIndex).getType().isPrimitive())
        {
            setReference(null, ref, slotIndex);
        }
    }

    public static Object getReference(final byte[] ref, final int slotIndex)
    {
        try
        {
            return slot(ref, slotIndex).get(ManagedObject.getObject(ref));
        }
        catch (final IllegalAccessException e)
        {
            throw new ManagedClassError(e.toString());
        }
    }

    public static void setReference(final Object value, final byte[] ref, final int slotIndex)
    {
        try
        {
            slot(ref, slotIndex).set(ManagedObject.getObject(ref), value);
        }
        catch (final IllegalAccessException e)
        {
            throw new ManagedClassError(e.toString());
        }
    }

    public static Boolean getBooleanRef(final byte[] ref, final int slotIndex)
    {
        return (Boolean) getReference(ref, slotIndex);
    }

    public static void setBooleanRef(final Boolean value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Byte getByteRef(final byte[] ref, final int slotIndex)
    {
        return (Byte) getReference(ref, slotIndex);
    }

    public static void setByteRef(final Byte value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Character getCharacterRef(final byte[] ref, final int slotIndex)
    {
        return (Character) getReference(ref, slotIndex);
    }

    public static void setCharacterRef(final Character value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Double getDoubleRef(final byte[] ref, final int slotIndex)
    {
        return (Double) getReference(ref, slotIndex);
    }

    public static void setDoubleRef(final Double value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Float getFloatRef(final byte[] ref, final int slotIndex)
    {
        return (Float) getReference(ref, slotIndex);
    }

    public static void setFloatRef(final Float value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Integer getIntegerRef(final byte[] ref, final int slotIndex)
    {
        return (Integer) getReference(ref, slotIndex);
    }

    public static void setIntegerRef(final Integer value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Long getLongRef(final byte[] ref, final int slotIndex)
    {
        return (Long) getReference(ref, slotIndex);
    }

    public static void setLongRef(final Long value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    public static Short getShortRef(final byte[] ref, final int slotIndex)
    {
        return (Short) getReference(ref, slotIndex);
    }

    public static void setShortRef(final Short value, final byte[] ref, final int slotIndex)
    {
        setReference(value, ref, slotIndex);
    }

    /**
     * The field of that slot in the class of the object the reference names.
     */
    private static Field slot(final byte[] ref, final int slotIndex)
    {
        final ManagedObject object = ManagedObject.getObject(ref);
        if (object == null)
        {
            throw new ManagedClassError("object was deleted");
        }
        return TypeDescriptor.getDescriptor(object.getClass().getName()).getSlot(slotIndex);
    }
}
