/*
 * Runs as a daemon thread that takes tasks from its pool's shared queue and runs them one at a
 * time; an exception from a task is printed and skipped, while an interruption or a null task ends
 * the thread.
 */
package dalrera;

final class PoolWorker
  extends Thread
{
  private ThreadPool pool;
  
  PoolWorker(ThreadPool group, int unit)
  {
    super("RT-" + Integer.toString(unit));
    this.pool = group;
    setDaemon(true);
  }
  
  @Override
  public final void run()
  {
    do
      try
      {
        Runnable runnable = this.pool.queue.take();
        if (runnable == null) {
          return;
        }
        try
        {
          runnable.run();
        }
        catch (Throwable cause)
        {
          cause.printStackTrace();
        }
      }
      catch (InterruptedException ignored)
      {
        return;
      }
    while (true);
  }
}
