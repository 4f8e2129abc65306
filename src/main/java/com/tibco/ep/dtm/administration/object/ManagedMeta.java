/*
 * Caches per-type metadata built from the platform type descriptor: each field's ManagedFieldMeta
 * keyed by name, plus the key chosen to find existing objects during import. getManagedMeta
 * returns the cached instance or builds one. The constructor reads the fields first and then
 * examines the type's keys, marking immutable key fields non-updateable and the chosen key's
 * fields as identity fields.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.TypeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Meta inforamtion for a managed object type.
 */
public final class ManagedMeta
{
    /**
     * Filled only by the constructor after initializeFields completes, so a type whose
     * initialization throws is not cached.
     */
    private static Map<String, ManagedMeta> knownMetas = new HashMap<String, ManagedMeta>();

    public static ManagedMeta getManagedMeta(final String typeName)
    {
        ManagedMeta managedMeta = knownMetas.get(typeName);
        if (managedMeta == null) {
            managedMeta = new ManagedMeta(typeName);
        }
        return managedMeta;
    }

    private final String typeName;

    private final Map<String, ManagedFieldMeta> fieldsByName = new HashMap<String, ManagedFieldMeta>();

    /**
     * Names of the chosen key's fields in the key's field order; null when the type has no unique
     * key.
     */
    private String[] identityFields = null;

    private String identityKeyName = null;

    private ManagedMeta(final String typeName)
    {
        this.typeName = typeName;
        initializeFields();
        knownMetas.put(typeName, this);
    }

    public String getTypeName()
    {
        return typeName;
    }

    public ManagedFieldMeta getField(final String fieldName)
    {
        return fieldsByName.get(fieldName);
    }

    public List<ManagedFieldMeta> getFields()
    {
        // A new copy on each call, sorted by slot index through ManagedFieldMeta.compareTo.
        final List<ManagedFieldMeta> fields = new ArrayList<ManagedFieldMeta>(fieldsByName.values());
        Collections.sort(fields);
        return fields;
    }

    private final void initializeFields()
    {
        final TypeDescriptor typeDescriptor = TypeDescriptor.getDescriptor(typeName);

        final ArrayList<TypeDescriptor.FieldDescriptor> fieldDescriptors = typeDescriptor.getFields();
        for (final TypeDescriptor.FieldDescriptor fieldDescriptor : fieldDescriptors) {
            final ManagedFieldMeta fieldMeta = new ManagedFieldMeta(typeDescriptor, fieldDescriptor);
            fieldsByName.put(fieldMeta.getName(), fieldMeta);
        }

        // Fields must already be in fieldsByName here, because key fields are looked up by name.
        TypeDescriptor candidateKey = null;
        String candidateKeyName = null;
        for (final String keyFullName : typeDescriptor.getKeys()) {
            final TypeDescriptor keyTypeDescriptor = TypeDescriptor.getDescriptor(keyFullName);
            if (isBetterKey(candidateKey, keyTypeDescriptor)) {
                candidateKey = keyTypeDescriptor;
                // Keeps the text after the last ':', so "a::b::K" yields "K"; with no ':'
                // lastIndexOf returns -1 and the whole name is kept.
                candidateKeyName = keyFullName.substring(keyFullName.lastIndexOf(':') + 1);
            }

            // Every immutable key's fields become non-updateable, not only the chosen key's.
            if (!keyTypeDescriptor.isMutableKey()) {
                for (final TypeDescriptor.FieldDescriptor keyFieldDescriptor : keyTypeDescriptor.getFields()) {
                    final ManagedFieldMeta keyField = getField(keyFieldDescriptor.getName());
                    assert keyField != null : "Key field " + keyFieldDescriptor.getName() + " doesn't exist in " + getTypeName();
                    keyField.preventUpdates();
                }
            }
        }

        if (candidateKey != null) {
            final ArrayList<TypeDescriptor.FieldDescriptor> keyFieldDescriptors = candidateKey.getFields();
            identityFields = new String[keyFieldDescriptors.size()];
            for (int i = 0; i < keyFieldDescriptors.size(); i++) {
                identityFields[i] = keyFieldDescriptors.get(i).getName();
                final ManagedFieldMeta keyField = getField(identityFields[i]);
                assert keyField != null : "Key field " + identityFields[i] + " doesn't exist in " + getTypeName();
                keyField.makeIdentityField();
            }
            identityKeyName = candidateKeyName;
        } else {
            identityFields = null;
            identityKeyName = null;
        }
    }

    /**
     * Only unique keys qualify. The first beats none, an immutable key beats a mutable one, and at
     * equal mutability fewer fields win, with ties keeping the earlier key. For example, a mutable
     * 1-field key loses to an immutable 3-field key, and of two immutable keys with 3 and 2 fields
     * the 2-field one wins.
     */
    private static final boolean isBetterKey(final TypeDescriptor bestKey,
                                             final TypeDescriptor contender)
    {
        if ((contender != null) && contender.isUniqueKey()) {
            if (bestKey == null) {
                return true;
            }
            if (bestKey.isMutableKey() && (!contender.isMutableKey())) {
                return true;
            }
            if ((bestKey.isMutableKey() == contender.isMutableKey()) &&
                (bestKey.getFields().size() > contender.getFields().size())) {
                return true;
            }
        }
        return false;
    }

    public String[] getIdentityFieldNames()
    {
        // Returns the internal array, not a copy.
        return identityFields;
    }

    public String getIdentityKeyName()
    {
        return identityKeyName;
    }
}
