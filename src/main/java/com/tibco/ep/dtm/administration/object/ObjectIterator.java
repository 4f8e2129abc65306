/*
 * Wraps an iterator, caching whether another element remains and counting elements handed out.
 * setIterator must come first, and replacing the iterator keeps the count.
 */
package com.tibco.ep.dtm.administration.object;

import java.util.Iterator;

public class ObjectIterator {
    private Iterator<?> iterator = null;

    private boolean next = false;

    private int count = 0;

    public void setIterator(final Iterator<?> iterator)
    {
        this.iterator = iterator;
        this.next = iterator.hasNext();
    }

    public boolean hasNext()
    {
        return next;
    }

    public Object next()
    {

        final Object retVal = iterator.next();
        next = iterator.hasNext();
        count++;
        return retVal;
    }

    public int getCount()
    {
        return count;
    }
}
