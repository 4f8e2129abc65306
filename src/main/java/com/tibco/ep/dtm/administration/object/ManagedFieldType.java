/*
 * Maps each Java class a managed field may have to a category, and writes values of that category
 * into a native object reference. getFieldType classifies a slot class, ManagedFieldMeta stores
 * the result, and ObjectImporter calls setValue for each field when building or updating an
 * object. Scalar categories override setValue with a type-specific NativeRuntime setter, and the
 * ignored categories write nothing. The rest store the value as a reference. Every non-ignored
 * category writes a null value with setNull.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.annotation.ByValue;

import java.util.Date;

/**
 * Supported ManagedObject field type information
 */
public enum ManagedFieldType {
    /**
     * Lists both the boxed and primitive class, so Byte.class and byte.class both classify as
     * BYTE; the value given to setValue must be a Byte or the cast throws ClassCastException.
     */
    BYTE(Byte.class, byte.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setByteRef((Byte) value, ref, slotIndex);
            }
        }
    },
    /**
     * Arrays of each element type, boxed and primitive, are separate categories that use the
     * reference-based default setValue.
     */
    BYTE_ARRAY(Byte[].class),
    BYTE_PRIMITIVE_ARRAY(byte[].class),
    SHORT(Short.class, short.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setShortRef((Short) value, ref, slotIndex);
            }
        }
    },
    SHORT_ARRAY(Short[].class),
    SHORT_PRIMITIVE_ARRAY(short[].class),
    INTEGER(Integer.class, int.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setIntegerRef((Integer) value, ref, slotIndex);
            }
        }
    },
    INTEGER_ARRAY(Integer[].class),
    INTEGER_PRIMITIVE_ARRAY(int[].class),
    LONG(Long.class, long.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setLongRef((Long) value, ref, slotIndex);
            }
        }
    },
    LONG_ARRAY(Long[].class),
    LONG_PRIMITIVE_ARRAY(long[].class),
    FLOAT(Float.class, float.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setFloatRef((Float) value, ref, slotIndex);
            }
        }
    },
    FLOAT_ARRAY(Float[].class),
    FLOAT_PRIMITIVE_ARRAY(float[].class),
    DOUBLE(Double.class, double.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setDoubleRef((Double) value, ref, slotIndex);
            }
        }
    },
    DOUBLE_ARRAY(Double[].class),
    DOUBLE_PRIMITIVE_ARRAY(double[].class),
    BOOLEAN(Boolean.class, boolean.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setBooleanRef((Boolean) value, ref, slotIndex);
            }
        }
    },
    BOOLEAN_ARRAY(Boolean[].class),
    BOOLEAN_PRIMITIVE_ARRAY(boolean[].class),
    CHARACTER(Character.class, char.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            if (value == null) {
                NativeRuntime.setNull(ref, slotIndex);
            } else {
                NativeRuntime.setCharacterRef((Character) value, ref, slotIndex);
            }
        }
    },
    CHARACTER_ARRAY(Character[].class),
    CHARACTER_PRIMITIVE_ARRAY(char[].class),
    STRING(String.class),
    STRING_ARRAY(String[].class),
    DATE(Date.class),
    DATE_ARRAY(Date[].class),
    /**
     * Matches only Enum.class itself; concrete enum classes reach ENUM through the isEnum check in
     * getFieldType.
     */
    ENUM(Enum.class),
    ENUM_ARRAY(Enum[].class),
    /**
     * ByValue, along with any class matching no other category, is ignored: setValue writes
     * nothing and ManagedFieldMeta marks such fields non-updateable.
     */
    IGNORED(ByValue.class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            //Intentionally blank
        }
    },
    IGNORED_ARRAY(ByValue[].class) {
        @Override
        void setValue(final Object value,
                      final byte[] ref,
                      final int slotIndex)
        {
            //Intentionally blank
        }
    };
    /**
     * Classes that classify to this constant; getFieldType compares with equals, so subclasses do
     * not match.
     */
    private final Class<?>[] types;
    /**
     * Taken from the first class only; every constant with two classes is a scalar, so both agree.
     */
    private final boolean isArray;

    ManagedFieldType(final Class<?> type)
    {
        types = new Class[1];
        types[0] = type;

        isArray = type.isArray();
    }

    ManagedFieldType(final Class<?> type,
                     final Class<?> alternateType)
    {
        types = new Class[2];
        types[0] = type;
        types[1] = alternateType;

        isArray = type.isArray();
    }

    public boolean isArray()
    {
        return isArray;
    }

    /**
     * Set the value in the managed object reference
     * @param ref managed object reference the value will be set
     * @param slotIndex The index in the managed object reference corresponding
     *                  to the memeber that will be set
     */
    void setValue(final Object value,
                  final byte[] ref,
                  final int slotIndex)
    {
        // A null clears the slot instead of storing a reference, for strings, dates, enums and
        // every array category.
        if (value == null) {
            NativeRuntime.setNull(ref, slotIndex);
        } else {
            NativeRuntime.setReference(value, ref, slotIndex);
        }
    }

    /**
     * Find the correct field type for the class.
     */
    public static ManagedFieldType getFieldType(final Class<?> type)
    {
        assert type != null : "ManagedFieldType.getFieldType(final Class<?> type) has null type";
        // Checks constants in declaration order and returns the first exact match, so int.class
        // becomes INTEGER and String[].class becomes STRING_ARRAY.
        for (final ManagedFieldType fieldType : ManagedFieldType.values()) {
            for (final Class<?> fType : fieldType.types) {
                if (type.equals(fType)) {
                    return fieldType;
                }
            }
        }

        // Unlisted classes fall back by shape: an array of enums gives ENUM_ARRAY, any other
        // unlisted array such as Object[] gives IGNORED_ARRAY, an enum gives ENUM, and anything
        // else gives IGNORED.
        if (type.isArray()) {
            final Class<?> componentType = type.getComponentType(); 
            if (componentType.isEnum()) {
                return ENUM_ARRAY;
            }
            return IGNORED_ARRAY;
        }

        if (type.isEnum()) {
            return ENUM;
        }
        return IGNORED;
    }
}
