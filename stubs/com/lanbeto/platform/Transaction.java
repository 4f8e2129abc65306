// Stand-in for the platform runtime: transactions over the in-memory store.
package com.lanbeto.platform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level transactions take one shared lock in turn; execute inside an active transaction joins
 * it. A Rollback or a runtime exception from run puts back the objects created and deleted since
 * that execute began.
 */
public abstract class Transaction
{
    private static final Logger LOG = LoggerFactory.getLogger(Transaction.class);

    private static final ReentrantLock LOCK = new ReentrantLock();

    /**
     * The undo actions of this thread's active transaction, newest first; null when none is
     * active.
     */
    private static final ThreadLocal<Deque<Runnable>> UNDO = new ThreadLocal<Deque<Runnable>>();

    public enum Result
    {
        COMMITTED,
        ROLLED_BACK
    }

    public static class Rollback extends Exception
    {
        private static final long serialVersionUID = 1L;

        public Rollback(final Throwable cause)
        {
            super(cause);
        }
    }

    private final String name;

    public Transaction(final String name)
    {
        this.name = name;
    }

    protected abstract void run() throws Rollback;

    public static boolean isActive()
    {
        return UNDO.get() != null;
    }

    /**
     * Records how to undo a change made in the active transaction; outside one there is nothing
     * to undo.
     */
    static void onRollback(final Runnable undo)
    {
        final Deque<Runnable> log = UNDO.get();
        if (log != null)
        {
            log.push(undo);
        }
    }

    public Result execute()
    {
        final boolean topLevel = !isActive();
        if (topLevel)
        {
            LOCK.lock();
            UNDO.set(new ArrayDeque<Runnable>());
        }
        final Deque<Runnable> log = UNDO.get();
        final int mark = log.size();
        try
        {
            run();
            return Result.COMMITTED;
        }
        catch (final Rollback rollback)
        {
            undo(log, mark);
            return Result.ROLLED_BACK;
        }
        catch (final RuntimeException e)
        {
            undo(log, mark);
            throw e;
        }
        finally
        {
            if (topLevel)
            {
                UNDO.remove();
                LOCK.unlock();
            }
        }
    }

    private void undo(final Deque<Runnable> log, final int mark)
    {
        LOG.debug("Transaction {} rolled back", name);
        while (log.size() > mark)
        {
            log.pop().run();
        }
    }
}
