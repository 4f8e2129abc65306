/*
 * Base for exporters of one managed type. run opens a read-locked iterator over the type's extent
 * inside its own transaction and lets the subclass write records through exportRecords. Unless the
 * export failed, it then reports how many records were pulled from the iterator.
 */
package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.ExtentHelper;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ObjectExporter
    extends ObjectPorter
{
    private static final Logger LOG = LoggerFactory.getLogger(ObjectExporter.class);

    protected final ObjectIterator iterator = new ObjectIterator();

    protected ObjectExporter(final String typeName,
                             final ObjectTarget commandTarget)
    {
        super(typeName, commandTarget);
    }

    public abstract void exportRecords();

    @Override
    public void run()
    {
        initializeIterator();
        exportRecords();
        if (!hasFailed) {
            // The count is the number of next() calls exportRecords made on the iterator.
            addInformation(iterator.getCount() + " records exported");
            markAsDone();
        }
    }

    private void initializeIterator()
    {
        new Transaction("ObjectExporter.initializeIterator")
        {
            @Override
            protected void run()
                throws Rollback
            {
                iterator.setIterator(ExtentHelper.getExtentIterator(typeName, LockMode.READLOCK));
            }
        }.execute();
    }
}
