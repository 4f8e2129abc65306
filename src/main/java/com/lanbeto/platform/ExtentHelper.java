package com.lanbeto.platform;

import java.util.Iterator;

public class ExtentHelper
{
    /**
     * Returns an iterator over the extent of all the managed objects of
     * the given type.
     *
     * The type must be a known managed type other than ManagedObject itself.
     *
     * @param typeName       the qualified name of the extent type.
     * @param objectLockMode the object lock mode to use on the extent.
     * @return an iterator over the extent of the given type.
     */
    public static Iterator<Object> getExtentIterator (String typeName,
                                                      LockMode objectLockMode)
    {
        // Make sure it's a valid class type, it can be a subclass of ManagedObject but
        // not ManagedObject for our purposes as that means everything and we don't want.

        if (ManagedObject.class.getName().equals(typeName))
            throw new ManagedClassError
                    ("extent class cannot be " + ManagedObject.class.getName() +".");

        // The unknown-type check comes after the ManagedObject check, so each case fails with its
        // own message before any extent is built.
        if (com.lanbeto.platform.typedescriptor.TypeDescriptor.getType(typeName)==null)
            throw new ManagedClassError
                    ("extent class cannot be unknown class" + typeName +".");

        // Each call builds a new extent, and the lock mode is passed to it unchanged.
        return (new ManagedObject.Extent(typeName, objectLockMode)).iterator();
    }
}
