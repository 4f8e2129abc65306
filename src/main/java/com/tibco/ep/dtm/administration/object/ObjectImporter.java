/*
 * Loads records of one managed type from a file and applies them as objects according to the
 * chosen ImportAction. getImporter picks the format-specific subclass. For replace, run deletes
 * every existing object and loads inside one transaction; for other actions it loads directly.
 * loadObjects fills the shared values map per record and calls performImportAction, which builds,
 * adds or updates an object. Each add or update runs in its own transaction, and run then reports
 * the counters.
 */
package com.tibco.ep.dtm.administration.object;

import com.fasterxml.jackson.core.JsonParseException;
import com.lanbeto.platform.ExtentHelper;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ObjectImporter
    extends ObjectPorter
{
    private static final Logger LOG = LoggerFactory.getLogger(ObjectImporter.class);

    public static ObjectImporter getImporter(final String typeName,
                                             final File file,
                                             final ImportAction action,
                                             final Format format,
                                             final ObjectTarget commandTarget)
        throws JsonParseException,
            IOException
    {
        switch (format) {
            case json: {
                return new JsonImporter(typeName, action, file, commandTarget);
            }
            case csv: {
                return new CsvImporter(typeName, action, file, commandTarget);
            }
            case xml: {
                return new XmlImporter(typeName, action, file, commandTarget);
            }
        }
        // An unknown format reaches this assert and returns null when assertions are disabled.
        assert false : "Unknown format : " + format;
        return null;
    }

    /**
     * Field name to parsed value for the current record, filled by loadObjects; a field missing
     * from the map is written as null.
     */
    protected final HashMap<String, Object> values;

    protected final ImportAction action;

    /**
     * True when ManagedMeta found a unique key; without one, add and update always create new
     * objects.
     */
    protected final boolean hasIdentityKey;

    /**
     * Built lazily by initializeIdentityQuery and reused for every record.
     */
    protected KeyManager<?> keyManager = null;

    protected KeyQuery<?> keyQuery = null;

    protected KeyFieldValueList keyFields = null;

    protected boolean queryInitialized = false;

    protected volatile int objectsCreated = 0;

    protected volatile int objectsUpdated = 0;

    protected volatile int objectsDeleted = 0;

    protected volatile int objectsSkipped = 0;

    protected ObjectImporter(final String typeName,
                             final ImportAction action,
                             final ObjectTarget commandTarget)
    {
        super(typeName, commandTarget);
        this.action = action;
        hasIdentityKey = managedMeta.getIdentityKeyName() != null;
        values = new HashMap<String, Object>(metaFields.size());
    }

    private void purgeRecords()
    {
        final Iterator<Object> iterator = ExtentHelper.getExtentIterator(typeName, LockMode.READLOCK);
        while (iterator.hasNext()) {
            final Object value = iterator.next();
            ManagedObject.delete(value);
            objectsDeleted++;
        }
    }

    protected void loadObjectsForAction()
    {
        switch (action) {
            case replace: {
                new Transaction("ObjectImporter replacing " + typeName)
                {

                    @Override
                    protected void run()
                        throws Rollback
                    {
                        // Purge and load share this transaction, so an IOException rethrown as
                        // Rollback rolls back the deletions together with any records created.
                        purgeRecords();
                        try {
                            loadObjects();
                        } catch (final IOException e) {
                            markAsFailure(e.getMessage());
                            LOG.error(e.getMessage(), e);
                            throw new Rollback(e);
                        }
                    }
                }.execute();
                break;
            }
            default: {
                // For add and update, each record commits in its own transaction, so records
                // imported before an IOException stay in place.
                try {
                    loadObjects();
                } catch (final IOException e) {
                    markAsFailure(e.getMessage());
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    protected abstract void loadObjects()
        throws IOException;

    protected void performImportAction()
    {
        switch (action) {
            case replace: {
                // No lookup is made here, since the purge removed every existing object of the
                // type.
                buildObject();
                break;
            }
            case update: {
                updateObject();
                break;
            }
            case add: {
                addObject();
                break;
            }
        }
    }

    private Transaction.Result addObject()
    {
        return new Transaction("ObjectImporter purging " + typeName)
        {
            @Override
            protected void run()
                throws Rollback
            {
                if (hasIdentityKey) {
                    initializeIdentityQuery();
                    keyFields.clear();
                    // Takes key values from the current record in identity field order; for a key
                    // over id and region this adds values.get("id"), then values.get("region").
                    for (final String fieldName : managedMeta.getIdentityFieldNames()) {
                        keyFields.add(fieldName, values.get(fieldName));
                    }
                    keyQuery.defineQuery(keyFields);
                    // The match is read with a write lock; if one exists, the record is counted as
                    // skipped and the existing object is left unchanged.
                    final Object value = keyQuery.getSingleResult(LockMode.WRITELOCK);
                    if (value == null) {
                        buildObject();
                    } else {
                        objectsSkipped++;
                    }
                } else {
                    buildObject();
                }
            }
        }.execute();
    }

    private Transaction.Result updateObject()
    {
        return new Transaction("ObjectImporter.updateObject")
        {

            @Override
            protected void run()
                throws Rollback
            {
                if (hasIdentityKey) {
                    initializeIdentityQuery();
                    keyFields.clear();
                    for (final String fieldName : managedMeta.getIdentityFieldNames()) {
                        keyFields.add(fieldName, values.get(fieldName));
                    }
                    keyQuery.defineQuery(keyFields);
                    final Object value = keyQuery.getSingleResult(LockMode.WRITELOCK);
                    if (value == null) {
                        buildObject();
                    } else {
                        // Overwrites the matched object in place instead of creating a second one.
                        updateObject(value);
                    }
                } else {
                    buildObject();
                }
            }
        }.execute();
    }

    private void initializeIdentityQuery()
    {
        if (queryInitialized) {
            return;
        }
        // Created once per importer; later records only clear keyFields and redefine the query.
        keyManager = new KeyManager<Object>();
        keyQuery = keyManager.createKeyQuery(typeName, managedMeta.getIdentityKeyName());
        keyFields = new KeyFieldValueList();
        queryInitialized = true;
    }

    private final void buildObject()
    {
        final byte[] objRef = NativeRuntime.createSMObject(typeName);
        assert objRef != null;
        // Every field of the type is written, including fields absent from the record, which
        // receive null; ignored fields write nothing.
        for (final ManagedFieldMeta fieldMeta : metaFields) {
            fieldMeta.getFieldType().setValue(values.get(fieldMeta.getName()), objRef, fieldMeta.getSlotIndex());
        }
        NativeRuntime.completeSMObject(objRef);
        objectsCreated++;
    }

    private final void updateObject(final Object value)
        throws Transaction.Rollback
    {
        final byte[] objRef = ManagedObject.getObjectReference(value);
        assert objRef != null;

        for (final ManagedFieldMeta fieldMeta : metaFields) {
            final String fieldName = fieldMeta.getName();
            if (fieldMeta.isUpdateable()) {
                LOG.trace("Updating field {}", fieldName);
                // Fields absent from the record are cleared to null; only fields marked
                // non-updateable keep their stored values.
                fieldMeta.getFieldType().setValue(values.get(fieldName), objRef, fieldMeta.getSlotIndex());
            } else {
                LOG.trace("Skipping updating immutable field {}", fieldName);
            }
        }
        KeyManager.updateIndexes(value);
        objectsUpdated++;
    }

    @Override
    public void run()
    {
        loadObjectsForAction();
        if (!hasFailed) {
            if (ImportAction.replace.equals(action)) {
                addInformation(objectsDeleted + " " + typeName + " deleted");
            }
            if (ImportAction.update.equals(action)) {
                addInformation(objectsUpdated + " " + typeName + " updated");
            }
            if (ImportAction.add.equals(action)) {
                addInformation(objectsSkipped + " " + typeName + " skipped");
            }
            // Created is reported for every action, because add and update can also create
            // objects.
            addInformation(objectsCreated + " " + typeName + " created");
            markAsDone();
        }
    }
}
