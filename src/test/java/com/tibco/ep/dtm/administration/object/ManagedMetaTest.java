/*
 * Checks two rules. The first is how ManagedMeta chooses a class's identity key from its @Key
 * annotations. The second is how ManagedFieldType maps a Java class to a field kind. Each nested
 * managed class declares keys that set up one ranking case. Only a unique key can be the identity.
 * Among unique keys an immutable one beats a mutable one, then fewer fields beats more, and on a
 * tie the earlier declaration wins. A class with no unique key has no identity key.
 */
package com.tibco.ep.dtm.administration.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;

import org.junit.jupiter.api.Test;

/**
 * The rules the porters rest on: which key identifies a record, and how a field's class maps to
 * a field type.
 */
class ManagedMetaTest
{
    /**
     * Immutability outranks field count here: the one-field mutable key must lose to the two-field
     * key left at the default mutability.
     */
    @Key(name = "Mutable", fields = "a", mutable = true)
    @Key(name = "Immutable", fields = {"a", "b"})
    static class ImmutableWins extends ManagedObject
    {
        int a;
        int b;
    }

    /**
     * All three keys keep the default mutability, so field count decides. Narrow and AlsoNarrow
     * tie at one field, and Narrow, declared first, must win.
     */
    @Key(name = "Wide", fields = {"a", "b"})
    @Key(name = "Narrow", fields = "b")
    @Key(name = "AlsoNarrow", fields = "a")
    static class FewerFieldsWinTieKeepsEarlier extends ManagedObject
    {
        int a;
        int b;
    }

    @Key(name = "NotUnique", fields = "a", unique = false)
    static class NoUniqueKey extends ManagedObject
    {
        int a;
        int b;
    }

    /**
     * A unique but mutable key must still beat a key that is not unique. The updatability test
     * below also uses this class.
     */
    @Key(name = "NotUnique", fields = "a", unique = false)
    @Key(name = "Unique", fields = "b", mutable = true)
    static class UniqueBeatsNone extends ManagedObject
    {
        int a;
        int b;
    }

    private static ManagedMeta meta(final Class<?> type)
    {
        return ManagedMeta.getManagedMeta(type.getName());
    }

    @Test
    void identityKeyIsTheBestUniqueKey()
    {
        assertEquals("Immutable", meta(ImmutableWins.class).getIdentityKeyName());
        assertEquals("Narrow", meta(FewerFieldsWinTieKeepsEarlier.class).getIdentityKeyName());
        assertNull(meta(NoUniqueKey.class).getIdentityKeyName());
        assertEquals("Unique", meta(UniqueBeatsNone.class).getIdentityKeyName());
    }

    @Test
    void fieldsOfImmutableKeysAreNotUpdatable()
    {
        // a is in the immutable NotUnique key, so it is not updatable even though that key is not
        // the identity. b is in the mutable identity key, so it stays updatable.
        final ManagedMeta meta = meta(UniqueBeatsNone.class);
        assertFalse(meta.getField("a").isUpdateable());
        assertTrue(meta.getField("b").isUpdateable());
        assertTrue(meta.getField("b").isIdentityField());
    }

    @Test
    void fieldTypeOfAClass()
    {
        // Primitive and boxed forms map to the same kind. A class with no kind of its own, such as
        // Object, maps to IGNORED, or to IGNORED_ARRAY for its array.
        assertEquals(ManagedFieldType.INTEGER, ManagedFieldType.getFieldType(int.class));
        assertEquals(ManagedFieldType.INTEGER, ManagedFieldType.getFieldType(Integer.class));
        assertEquals(ManagedFieldType.ENUM, ManagedFieldType.getFieldType(Format.class));
        assertEquals(ManagedFieldType.ENUM_ARRAY, ManagedFieldType.getFieldType(Format[].class));
        assertEquals(ManagedFieldType.IGNORED, ManagedFieldType.getFieldType(Object.class));
        assertEquals(ManagedFieldType.IGNORED_ARRAY, ManagedFieldType.getFieldType(Object[].class));
    }
}
