// Stand-in for the platform runtime: describes managed classes and their keys by reflection.
package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The descriptor of a managed class, or of one of its keys, named "class name::key name". A
 * type's slots are its instance fields, superclass fields first.
 */
public class TypeDescriptor
{
    private static final Map<String, TypeDescriptor> DESCRIPTORS = new ConcurrentHashMap<String, TypeDescriptor>();

    /**
     * For a type, every slot; for a key, the slots of its fields.
     */
    private final ArrayList<FieldDescriptor> fields = new ArrayList<FieldDescriptor>();

    private final ArrayList<String> keys = new ArrayList<String>();

    private final Field[] slots;

    private final Key key;

    private TypeDescriptor(final Class<?> type, final Key key)
    {
        final ArrayList<Field> declared = new ArrayList<Field>();
        for (Class<?> c = type; c != ManagedObject.class; c = c.getSuperclass())
        {
            final ArrayList<Field> own = new ArrayList<Field>();
            for (final Field field : c.getDeclaredFields())
            {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
                {
                    field.setAccessible(true);
                    own.add(field);
                }
            }
            declared.addAll(0, own);
        }
        slots = declared.toArray(new Field[0]);
        this.key = key;

        if (key == null)
        {
            for (int slot = 0; slot < slots.length; slot++)
            {
                fields.add(new FieldDescriptor(slots[slot].getName(), slot));
            }
            for (final Key typeKey : type.getAnnotationsByType(Key.class))
            {
                keys.add(type.getName() + "::" + typeKey.name());
            }
        }
        else
        {
            for (final String fieldName : key.fields())
            {
                for (int slot = 0; slot < slots.length; slot++)
                {
                    if (slots[slot].getName().equals(fieldName))
                    {
                        fields.add(new FieldDescriptor(fieldName, slot));
                    }
                }
            }
        }
    }

    /**
     * The descriptor of a managed class or of a key, or null for any other name.
     */
    public static TypeDescriptor getDescriptor(final String name)
    {
        final TypeDescriptor known = DESCRIPTORS.get(name);
        if (known != null)
        {
            return known;
        }
        final int separator = name.indexOf("::");
        final Class<?> type = loadClass(separator < 0 ? name : name.substring(0, separator));
        if (type == null)
        {
            return null;
        }
        Key key = null;
        if (separator >= 0)
        {
            for (final Key typeKey : type.getAnnotationsByType(Key.class))
            {
                if (typeKey.name().equals(name.substring(separator + 2)))
                {
                    key = typeKey;
                }
            }
            if (key == null)
            {
                return null;
            }
        }
        final TypeDescriptor descriptor = new TypeDescriptor(type, key);
        DESCRIPTORS.put(name, descriptor);
        return descriptor;
    }

    /**
     * The managed class of that name, or null when there is none.
     */
    static Class<?> loadClass(final String typeName)
    {
        try
        {
            final Class<?> type = Class.forName(typeName);
            return ManagedObject.class.isAssignableFrom(type) && type != ManagedObject.class ? type : null;
        }
        catch (final ClassNotFoundException e)
        {
            return null;
        }
    }

    public ArrayList<FieldDescriptor> getFields()
    {
        return fields;
    }

    public Class<?> getSlotClass(final int slot)
    {
        return slots[slot].getType();
    }

    Field getSlot(final int slot)
    {
        return slots[slot];
    }

    public ArrayList<String> getKeys()
    {
        return keys;
    }

    public boolean isUniqueKey()
    {
        return key != null && key.unique();
    }

    public boolean isMutableKey()
    {
        return key != null && key.mutable();
    }

    public static class FieldDescriptor
    {
        private final String name;

        private final int slotIndex;

        FieldDescriptor(final String name, final int slotIndex)
        {
            this.name = name;
            this.slotIndex = slotIndex;
        }

        public String getName()
        {
            return name;
        }

        public int getSlotIndex()
        {
            return slotIndex;
        }
    }
}
