/*
 * Keeps at most one transaction per thread in a ThreadLocal and moves it through the JTA status
 * values. begin creates a ServerTransaction for the calling thread. commit and rollback detach it
 * from the thread before finishing it, so the thread can begin again even when finishing throws.
 * suspend and resume move the same object from one thread to another. Each ServerTransaction holds
 * only its status, guarded by its own lock.
 */
package com.dorbevel.server;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * The server's JTA transaction manager, in its plainest form: a transaction belongs to the thread
 * that began it (or resumed it) and has a status. It takes no resources or synchronizations, has no
 * timeout and logs nothing for recovery.
 */
public class ServerTransactionManager implements TransactionManager
{
  /**
   * The calling thread's ServerTransaction, or null when the thread has none.
   */
  private final ThreadLocal current = new ThreadLocal();

  public void begin() throws NotSupportedException, SystemException
  {
    if (current.get() != null)
      throw new NotSupportedException("The thread already has a transaction");
    current.set(new ServerTransaction());
  }

  public void commit()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
           IllegalStateException, SystemException
  {
    ServerTransaction transaction = getCurrent();
    // Cleared before commit, so a RollbackException or IllegalStateException from commit still
    // leaves the thread free for a new begin.
    current.set(null);
    transaction.commit();
  }

  public void rollback() throws IllegalStateException, SecurityException, SystemException
  {
    ServerTransaction transaction = getCurrent();
    current.set(null);
    transaction.rollback();
  }

  public void setRollbackOnly() throws IllegalStateException, SystemException
  {
    getCurrent().setRollbackOnly();
  }

  public int getStatus() throws SystemException
  {
    // Unlike commit and rollback, asking for the status with no transaction does not throw; it
    // answers STATUS_NO_TRANSACTION.
    ServerTransaction transaction = (ServerTransaction)current.get();
    return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.getStatus();
  }

  public Transaction getTransaction() throws SystemException
  {
    return (Transaction)current.get();
  }

  /**
   * Transactions have no timeout here.
   */
  public void setTransactionTimeout(int seconds) throws SystemException
  {
  }

  public Transaction suspend() throws SystemException
  {
    // Returns null when the thread has no transaction; the thread is left without one either way.
    Transaction transaction = (Transaction)current.get();
    current.set(null);
    return transaction;
  }

  public void resume(Transaction transaction)
    throws InvalidTransactionException, IllegalStateException, SystemException
  {
    // Only objects made by begin are accepted; null fails this instanceof test too, so
    // resume(null) throws InvalidTransactionException.
    if (!(transaction instanceof ServerTransaction))
      throw new InvalidTransactionException("Not a transaction of this server: " + transaction);
    if (current.get() != null)
      throw new IllegalStateException("The thread already has a transaction");
    current.set(transaction);
  }

  private ServerTransaction getCurrent()
  {
    ServerTransaction transaction = (ServerTransaction)current.get();
    if (transaction == null)
      throw new IllegalStateException("No transaction");
    return transaction;
  }

  static class ServerTransaction implements Transaction
  {
    private int status = Status.STATUS_ACTIVE;

    public synchronized int getStatus()
    {
      return status;
    }

    public synchronized void setRollbackOnly()
    {
      checkActive();
      status = Status.STATUS_MARKED_ROLLBACK;
    }

    public boolean enlistResource(XAResource resource) throws SystemException
    {
      throw new SystemException("This server's transactions take no resources");
    }

    public boolean delistResource(XAResource resource, int flag)
    {
      return false;
    }

    public void registerSynchronization(Synchronization synchronization) throws SystemException
    {
      throw new SystemException("This server's transactions take no synchronizations");
    }

    /**
     * A transaction marked for rollback is rolled back and RollbackException thrown.
     */
    public synchronized void commit() throws RollbackException
    {
      checkActive();
      // Example: begin, then setRollbackOnly sets MARKED_ROLLBACK; commit then sets ROLLEDBACK and
      // throws, and a second commit on the same object fails checkActive.
      if (status == Status.STATUS_MARKED_ROLLBACK) {
        status = Status.STATUS_ROLLEDBACK;
        throw new RollbackException("The transaction was marked for rollback");
      }
      status = Status.STATUS_COMMITTED;
    }

    public synchronized void rollback()
    {
      checkActive();
      status = Status.STATUS_ROLLEDBACK;
    }

    private void checkActive()
    {
      // Only ACTIVE and MARKED_ROLLBACK may still change; once committed or rolled back the object
      // is finished, and setRollbackOnly on an already marked one keeps it marked.
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("The transaction is not active");
    }
  }
}
