package com.dorbevel.util;

import com.dorbevel.server.ApplicationServerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks on reused ApplicationServerThreads: launch hands the task to an idle thread of the
 * pool, or starts a new one. A thread goes back to the pool when its task ends.
 */
public class ThreadPool
{
  private final String name;
  private final List idle = new ArrayList();
  private int count;
  private boolean destroyed;

  public ThreadPool(String name)
  {
    this.name = name;
  }

  public void launch(Runnable task)
  {
    Worker worker;
    synchronized (this) {
      if (destroyed)
        throw new IllegalStateException("Thread pool " + name + " is destroyed");
      if (idle.isEmpty()) {
        worker = new Worker(name + " " + (++count), task);
        worker.start();
        return;
      }
      worker = (Worker)idle.remove(idle.size() - 1);
    }
    worker.hand(task);
  }

  /**
   * Ends the idle threads; running tasks finish and their threads end then.
   */
  public void destroy()
  {
    synchronized (this) {
      destroyed = true;
      for (int i = 0; i < idle.size(); i++)
        ((Worker)idle.get(i)).hand(null);
      idle.clear();
    }
  }

  private synchronized boolean release(Worker worker)
  {
    if (destroyed)
      return false;
    idle.add(worker);
    return true;
  }

  private class Worker extends ApplicationServerThread
  {
    private Runnable task;

    Worker(String threadName, Runnable task)
    {
      super(threadName);
      this.task = task;
      setDaemon(true);
    }

    synchronized void hand(Runnable next)
    {
      task = next;
      notify();
    }

    public void run()
    {
      Runnable current;
      synchronized (this) {
        current = task;
      }
      while (current != null) {
        try {
          current.run();
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
        state.reset();
        synchronized (this) {
          task = null;
        }
        // back to the pool outside this worker's lock: the pool hands tasks with its own lock held
        if (!release(this))
          return;
        synchronized (this) {
          while (task == null && !destroyed) {
            try {
              wait();
            }
            catch (InterruptedException e) {
              return;
            }
          }
          current = task;
        }
      }
    }
  }
}
