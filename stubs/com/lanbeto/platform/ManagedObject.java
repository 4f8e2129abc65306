// Stand-in for the platform runtime: keeps managed objects in an in-memory store.
package com.lanbeto.platform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class of managed types. Constructing an object stores it; delete takes it out. Both are
 * undone when the enclosing transaction rolls back.
 */
public class ManagedObject
{
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Live objects by id, so an extent walks them in creation order.
     */
    private static final ConcurrentSkipListMap<Long, ManagedObject> OBJECTS = new ConcurrentSkipListMap<Long, ManagedObject>();

    private final long objectId = NEXT_ID.incrementAndGet();

    protected ManagedObject()
    {
        OBJECTS.put(objectId, this);
        Transaction.onRollback(() -> OBJECTS.remove(objectId));
    }

    public static void delete(final Object object)
    {
        final ManagedObject managedObject = (ManagedObject) object;
        if (OBJECTS.remove(managedObject.objectId) != null)
        {
            Transaction.onRollback(() -> OBJECTS.put(managedObject.objectId, managedObject));
        }
    }

    public static byte[] getObjectReference(final Object object)
    {
        return ByteBuffer.allocate(Long.BYTES).putLong(((ManagedObject) object).objectId).array();
    }

    /**
     * The live object a reference names, or null once it is deleted.
     */
    static ManagedObject getObject(final byte[] ref)
    {
        return OBJECTS.get(ByteBuffer.wrap(ref).getLong());
    }

    /**
     * The live objects of a type and its subtypes.
     */
    public static class Extent
    {
        private final Class<?> type;

        public Extent(final String typeName, final LockMode objectLockMode)
        {
            type = TypeDescriptor.loadClass(typeName);
            if (type == null)
            {
                throw new ManagedClassError("unknown class " + typeName);
            }
        }

        /**
         * Walks a snapshot, so objects created or deleted meanwhile don't disturb the walk.
         */
        public Iterator<Object> iterator()
        {
            final List<Object> snapshot = new ArrayList<Object>();
            for (final ManagedObject object : OBJECTS.values())
            {
                if (type.isInstance(object))
                {
                    snapshot.add(object);
                }
            }
            return snapshot.iterator();
        }
    }
}
