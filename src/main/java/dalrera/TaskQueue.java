/*
 * Holds tasks in a fixed-size circular array guarded by one lock; take blocks until a task is
 * present, removes it from head, wraps head to 0 at capacity and signals notFull.
 */
package dalrera;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class TaskQueue
{
  final Runnable[] tasks;
  int size;
  final ReentrantLock lock;
  final Condition notEmpty;
  final Condition notFull;
  private int head;
  int tail;
  
  TaskQueue(int capacity)
  {
    if (capacity <= 0) {
      throw new IllegalArgumentException();
    }
    this.tasks = new Runnable[capacity];
    this.lock = new ReentrantLock();
    this.notEmpty = this.lock.newCondition();
    this.notFull = this.lock.newCondition();
  }
  
  final Runnable take()
    throws InterruptedException
  {
    this.lock.lockInterruptibly();
    try
    {
      while (this.size == 0) {
        this.notEmpty.await();
      }
      Runnable task = this.tasks[this.head];
      // Clearing the slot drops the array's reference to the task once it is handed out.
      this.tasks[(this.head++)] = null;
      if (this.head == this.tasks.length) {
        this.head = 0;
      }
      this.size -= 1;
      this.notFull.signal();
      return task;
    }
    finally
    {
      this.lock.unlock();
    }
  }
}
