/*
 * Describes one field of a managed type: its slot index, name, ManagedFieldType, the class used to
 * read its values, and whether importers may overwrite it or use it as identity. The constructor
 * derives type and class from the platform type descriptor. ManagedMeta later calls
 * makeIdentityField and preventUpdates while examining keys, so these flags are settled only once
 * ManagedMeta construction finishes.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.TypeDescriptor;

public class ManagedFieldMeta
    implements Comparable<ManagedFieldMeta>
{
    private final ManagedFieldType fieldType;

    private final int slotIndex;

    private final String name;

    /**
     * Set only through makeIdentityField, for fields of the key ManagedMeta chooses.
     */
    private boolean identityField = false;

    /**
     * Cleared for ignored fields and by preventUpdates for immutable key fields;
     * ObjectImporter.updateObject writes only fields where this is true.
     */
    private boolean updateable = true;

    private final Class<?> fieldClass;

    public ManagedFieldMeta(final TypeDescriptor typeDescriptor,
                            final TypeDescriptor.FieldDescriptor fieldDescriptor)
    {
        assert typeDescriptor != null;
        assert fieldDescriptor != null;

        slotIndex = fieldDescriptor.getSlotIndex();
        name = fieldDescriptor.getName();
        assert name != null : "Field Name for slotIndex " + slotIndex + " is null";

        final Class<?> actualFieldClass = typeDescriptor.getSlotClass(slotIndex);
        // A field without a slot class is treated as ignored and never updated, and its fieldClass
        // stays null.
        if (actualFieldClass == null) {
            updateable = false;
            fieldType = ManagedFieldType.IGNORED;
            fieldClass = actualFieldClass;
            return;
        }

        fieldType = ManagedFieldType.getFieldType(actualFieldClass);

        switch (fieldType) {
            // Primitive and boxed slot classes map to the same type and get the boxed class, so an
            // int slot gives INTEGER with Integer.class and parsed values match the casts in
            // ManagedFieldType.setValue.
            case BYTE: {
                updateable = true;
                fieldClass = Byte.class;
                break;
            }
            case BOOLEAN: {
                updateable = true;
                fieldClass = Boolean.class;
                break;
            }
            case CHARACTER: {
                updateable = true;
                fieldClass = Character.class;
                break;
            }
            case DOUBLE: {
                updateable = true;
                fieldClass = Double.class;
                break;
            }
            case FLOAT: {
                updateable = true;
                fieldClass = Float.class;
                break;
            }
            case INTEGER: {
                updateable = true;
                fieldClass = Integer.class;
                break;
            }
            case LONG: {
                updateable = true;
                fieldClass = Long.class;
                break;
            }
            case SHORT: {
                updateable = true;
                fieldClass = Short.class;
                break;
            }
            case IGNORED:
            case IGNORED_ARRAY: {
                updateable = false;
                fieldClass = actualFieldClass;
                break;
            }
            default: {
                updateable = true;
                fieldClass = actualFieldClass;
                break;
            }
        }
    }

    public ManagedFieldType getFieldType()
    {
        return fieldType;
    }

    public int getSlotIndex()
    {
        return slotIndex;
    }

    public String getName()
    {
        return name;
    }

    public Class<?> getFieldClass()
    {
        return fieldClass;
    }

    public boolean isIdentityField()
    {
        return identityField;
    }

    public boolean isUpdateable()
    {
        return updateable;
    }

    void makeIdentityField()
    {
        identityField = true;
    }

    void preventUpdates()
    {
        updateable = false;
    }

    @Override
    public int compareTo(final ManagedFieldMeta o)
    {
        // Orders ascending by slot index, which is the order ManagedMeta.getFields returns.
        return slotIndex - o.slotIndex;
    }
}
