/*
 * Starts maxThreads daemon workers that all draw from one task queue whose capacity equals the
 * worker count.
 */
package dalrera;

final class ThreadPool
{
  TaskQueue queue;
  private PoolWorker[] workers;
  
  ThreadPool(int maxThreads)
  {
    this.queue = new TaskQueue(maxThreads);
    this.workers = new PoolWorker[maxThreads];
    for (int i = 0; i < maxThreads; i++)
    {
      PoolWorker worker = new PoolWorker(this, i);
      worker.start();
      this.workers[i] = worker;
    }
  }
}
