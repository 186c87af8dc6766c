package com.dorbevel.server;

import java.util.ArrayList;
import java.util.List;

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
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The server's JTA transaction manager, in its plainest form: a transaction belongs to the thread
 * that began it (or resumed it); its resources are committed in one phase when there is one, in
 * two phases when there are more, and its synchronizations are told before and after completion.
 * Nothing is logged for recovery.
 */
public class ServerTransactionManager implements TransactionManager
{
  private final ThreadLocal current = new ThreadLocal();
  private final ThreadLocal timeout = new ThreadLocal();
  private long lastId;

  public void begin() throws NotSupportedException, SystemException
  {
    if (current.get() != null)
      throw new NotSupportedException("The thread already has a transaction");
    Integer seconds = (Integer)timeout.get();
    long id;
    synchronized (this) {
      id = ++lastId;
    }
    current.set(new ServerTransaction(id, seconds == null ? 0 : seconds.intValue()));
  }

  public void commit()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
           IllegalStateException, SystemException
  {
    ServerTransaction transaction = getCurrent();
    try {
      transaction.commit();
    }
    finally {
      current.set(null);
    }
  }

  public void rollback() throws IllegalStateException, SecurityException, SystemException
  {
    ServerTransaction transaction = getCurrent();
    try {
      transaction.rollback();
    }
    finally {
      current.set(null);
    }
  }

  public void setRollbackOnly() throws IllegalStateException, SystemException
  {
    getCurrent().setRollbackOnly();
  }

  public int getStatus() throws SystemException
  {
    ServerTransaction transaction = (ServerTransaction)current.get();
    return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.getStatus();
  }

  public Transaction getTransaction() throws SystemException
  {
    return (Transaction)current.get();
  }

  public void setTransactionTimeout(int seconds) throws SystemException
  {
    timeout.set(seconds <= 0 ? null : Integer.valueOf(seconds));
  }

  public Transaction suspend() throws SystemException
  {
    Transaction transaction = (Transaction)current.get();
    current.set(null);
    return transaction;
  }

  public void resume(Transaction transaction)
    throws InvalidTransactionException, IllegalStateException, SystemException
  {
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
    private final TransactionId xid;
    private final long deadline;
    private final List resources = new ArrayList();
    private final List synchronizations = new ArrayList();
    private int status = Status.STATUS_ACTIVE;

    ServerTransaction(long id, int timeoutSeconds)
    {
      xid = new TransactionId(id);
      deadline = timeoutSeconds == 0 ? 0 : System.currentTimeMillis() + timeoutSeconds * 1000L;
    }

    public synchronized int getStatus()
    {
      return status;
    }

    public synchronized void setRollbackOnly()
    {
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("The transaction is completing or completed");
      status = Status.STATUS_MARKED_ROLLBACK;
    }

    public synchronized boolean enlistResource(XAResource resource)
      throws RollbackException, IllegalStateException, SystemException
    {
      if (status == Status.STATUS_MARKED_ROLLBACK)
        throw new RollbackException("The transaction is marked for rollback");
      if (status != Status.STATUS_ACTIVE)
        throw new IllegalStateException("The transaction is not active");
      if (resources.contains(resource))
        return false;
      try {
        resource.start(xid, XAResource.TMNOFLAGS);
      }
      catch (XAException e) {
        throw systemException("Unable to enlist " + resource, e);
      }
      resources.add(resource);
      return true;
    }

    public synchronized boolean delistResource(XAResource resource, int flag)
      throws IllegalStateException, SystemException
    {
      if (!resources.contains(resource))
        return false;
      try {
        resource.end(xid, flag);
      }
      catch (XAException e) {
        throw systemException("Unable to delist " + resource, e);
      }
      return true;
    }

    public synchronized void registerSynchronization(Synchronization synchronization)
      throws RollbackException, IllegalStateException, SystemException
    {
      if (status == Status.STATUS_MARKED_ROLLBACK)
        throw new RollbackException("The transaction is marked for rollback");
      if (status != Status.STATUS_ACTIVE)
        throw new IllegalStateException("The transaction is not active");
      synchronizations.add(synchronization);
    }

    /**
     * A transaction marked for rollback, past its timeout, or whose resource fails to prepare, is
     * rolled back and RollbackException thrown.
     */
    public synchronized void commit()
      throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException,
             IllegalStateException, SystemException
    {
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("The transaction is not active");
      if (deadline != 0 && System.currentTimeMillis() > deadline)
        status = Status.STATUS_MARKED_ROLLBACK;
      if (status == Status.STATUS_ACTIVE) {
        for (int i = 0; i < synchronizations.size(); i++)
          ((Synchronization)synchronizations.get(i)).beforeCompletion();
      }
      if (status == Status.STATUS_MARKED_ROLLBACK) {
        rollback();
        throw new RollbackException("The transaction was marked for rollback or timed out");
      }
      endResources(XAResource.TMSUCCESS);
      try {
        if (resources.size() == 1) {
          status = Status.STATUS_COMMITTING;
          ((XAResource)resources.get(0)).commit(xid, true);
        }
        else {
          status = Status.STATUS_PREPARING;
          List prepared = new ArrayList();
          for (int i = 0; i < resources.size(); i++) {
            XAResource resource = (XAResource)resources.get(i);
            if (resource.prepare(xid) == XAResource.XA_OK)
              prepared.add(resource);
          }
          status = Status.STATUS_COMMITTING;
          for (int i = 0; i < prepared.size(); i++)
            ((XAResource)prepared.get(i)).commit(xid, false);
        }
      }
      catch (XAException e) {
        if (status == Status.STATUS_PREPARING) {
          rollbackResources();
          complete(Status.STATUS_ROLLEDBACK);
          throw (RollbackException)new RollbackException("A resource failed to prepare: " + e).initCause(e);
        }
        complete(Status.STATUS_UNKNOWN);
        throw (HeuristicMixedException)new HeuristicMixedException("A resource failed to commit: " + e).initCause(e);
      }
      complete(Status.STATUS_COMMITTED);
    }

    public synchronized void rollback() throws IllegalStateException, SystemException
    {
      if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
        throw new IllegalStateException("The transaction is not active");
      endResources(XAResource.TMFAIL);
      status = Status.STATUS_ROLLING_BACK;
      rollbackResources();
      complete(Status.STATUS_ROLLEDBACK);
    }

    private void endResources(int flag)
    {
      for (int i = 0; i < resources.size(); i++) {
        try {
          ((XAResource)resources.get(i)).end(xid, flag);
        }
        catch (XAException e) {
          // a resource already ended or delisted
        }
      }
    }

    private void rollbackResources()
    {
      for (int i = 0; i < resources.size(); i++) {
        try {
          ((XAResource)resources.get(i)).rollback(xid);
        }
        catch (XAException e) {
          // the resource has no work of this transaction left
        }
      }
    }

    private void complete(int finalStatus)
    {
      status = finalStatus;
      for (int i = 0; i < synchronizations.size(); i++)
        ((Synchronization)synchronizations.get(i)).afterCompletion(finalStatus);
    }

    private static SystemException systemException(String message, XAException e)
    {
      SystemException exception = new SystemException(message + ": " + e);
      exception.initCause(e);
      return exception;
    }

    public String toString()
    {
      return "Transaction " + xid;
    }
  }

  static class TransactionId implements Xid
  {
    private final byte[] globalId;

    TransactionId(long id)
    {
      globalId = Long.toString(id).getBytes();
    }

    public int getFormatId()
    {
      return 0x444f5242;
    }

    public byte[] getGlobalTransactionId()
    {
      return globalId;
    }

    public byte[] getBranchQualifier()
    {
      return new byte[] { 1 };
    }

    public String toString()
    {
      return new String(globalId);
    }
  }
}
