package com.tibco.ep.dtm.administration.object;

import com.lanbeto.platform.Transaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object transfer <b>abstract</b> class.
 */
public abstract class ObjectPorter implements Runnable
{
    private final static Logger LOG = LoggerFactory.getLogger(ObjectPorter.class);

    /**
     * The Asynch command target for all messages and status.
     */
    private final ObjectTarget commandTarget;

    /**
     * Managed object class name we are working with.
     */
    protected final String typeName;

    /**
     * Whether the transfer has failed.
     */
    protected volatile boolean hasFailed = false;

    protected final List<ManagedFieldMeta> metaFields;

    protected final ManagedMeta managedMeta;

    /**
     * Texts already reported, per kind. A repeated text is dropped before logging, so each
     * distinct message reaches the log and the command only once.
     */
    private final Set<String> warnings = new HashSet<String>();
    private final Set<String> errors = new HashSet<String>();
    private final Set<String> informations = new HashSet<String>();

    /**
     * Worker Thread Constructor.
     */
    protected ObjectPorter(final String typeName,
                           final ObjectTarget commandTarget)
    {
        this.commandTarget = commandTarget;
        this.typeName = typeName;

        // Field metadata is looked up once, when the porter is built, and subclasses share it
        // through managedMeta and metaFields.
        managedMeta = ManagedMeta.getManagedMeta(typeName);
        metaFields = managedMeta.getFields();
    }

    /**
     * Adds an error to the command.
     *
     * @param mesg The message to add
     */
    protected void addError(final String mesg)
    {
        if (errors.contains(mesg))
        {
            return;
        }
        errors.add(mesg);
        LOG.error(mesg);
        // Joins the caller's transaction when one is active. Otherwise the call runs in its own
        // short transaction, so these methods work from either context.
        if (Transaction.isActive())
        {
            commandTarget.addError(mesg);
        }
        else
        {
            new Transaction("ObjectPorter.addError")
            {
                @Override
                protected void run() throws Rollback
                {
                    commandTarget.addError(mesg);
                }
            }.execute();
        }
    }

    /**
     * Adds a warning to the command.
     *
     * @param mesg The message to add
     */
    protected void addWarning(final String mesg)
    {
        if (warnings.contains(mesg))
        {
            return;
        }
        warnings.add(mesg);
        LOG.warn(mesg);
        if (Transaction.isActive())
        {
            commandTarget.addWarning(mesg);
        }
        else
        {
            new Transaction("ObjectPorter.addWarning")
            {
                @Override
                protected void run() throws Rollback
                {
                    commandTarget.addWarning(mesg);
                }
            }.execute();
        }
    }

    /**
     * Adds info to the command.
     *
     * @param mesg The message to add
     */
    protected void addInformation(final String mesg)
    {
        if (informations.contains(mesg))
        {
            return;
        }
        informations.add(mesg);
        LOG.info(mesg);
        if (Transaction.isActive())
        {
            commandTarget.addInformation(mesg);
        }
        else
        {
            new Transaction("ObjectPorter.addInformation")
            {
                @Override
                protected void run() throws Rollback
                {
                    commandTarget.addInformation(mesg);
                }
            }.execute();
        }
    }

    /**
     * Signals that the command has failed and stops the command.
     *
     * @param mesg Reason for the failure.
     */
    protected void markAsFailure(final String mesg)
    {
        // Set first, so the porter's loops and run() stop. The message goes through the duplicate
        // check and the log like any other error before the command is failed.
        hasFailed = true;
        addError(mesg);
        if (Transaction.isActive())
        {
            commandTarget.markAsFailure(mesg);
        }
        else
        {
            new Transaction("ObjectPorter.markAsFailure")
            {
                @Override
                protected void run() throws Rollback
                {
                    commandTarget.markAsFailure(mesg);
                }
            }.execute();
        }
    }

    /**
     * Signals that the command has completed successfully and stops the command.
     */
    protected void markAsDone()
    {
        // Ends the command successfully. It follows the same transaction rule as the message
        // methods, so it can be called in or out of a transaction.
        if (Transaction.isActive())
        {
            commandTarget.markAsDone();
        }
        else
        {
            new Transaction("ObjectPorter.markAsDone")
            {
                @Override
                protected void run() throws Rollback
                {
                    commandTarget.markAsDone();
                }
            }.execute();
        }
    }
}
