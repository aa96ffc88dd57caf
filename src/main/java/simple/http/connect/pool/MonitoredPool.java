package simple.http.connect.pool;

import com.vmware.vdi.logger.Logger;

import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor} subclass.
 *
 * Reports on 'overdue' (taking too long to execute) tasks.
 *
 * A monitored pool is normally configured with a task timeout, to stop the
 * pool clogging up with tasks that will not complete.
 *
 * A timeout is passed into each execution request as the {@link
 * #despatch(Runnable, MonitoredPoolNotifier, long) despatch()} method is called,
 * together with an optional {@link MonitoredPoolNotifier MonitoredPoolNotifier}
 * instance that is told about rejected executions, cancelled (overdue) tasks
 * and tasks that end with an exception. A <code>null</code> notifier may be
 * specified on a per-task basis where no notifications are wanted.
 *
 * The {@link Future} result of each submission is stored as the task context
 * for later cancellation. Overdue tasks are checked for and cancelled each
 * time a task is despatched.
 */
public class MonitoredPool extends ThreadPoolExecutor
{
	private static final Logger log = Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.MonitoredPool");

	private static final int MAX_TRIES = 10;
	private static final long MAX_DELAY = 1000;

	private final long rejectedExecutionQuashPeriod;
	private int rejectedExecutionCount = 0;
	private long timeOfLastRejectedExecution = 0;
	private final Object sync = new Object();

	/**
	 * ConcurrentHashMap, like Hashtable, rejects null keys and values, so neither a Future nor a
	 * Monitor may be null here.
	 */
	private final ConcurrentHashMap<Runnable, Monitor> monitor; // NOTE: Like Hashtable, not like HashMap!

	/**
	 * Returns the number of tasks currently held by the monitor.
	 */
	public int getMonitoredTaskCount()
	{
		return monitor.size();
	}

	/**
	 * Creates a new <code>MonitoredPool</code> using defaults for a thread factory
	 * and rejected execution handler.
	 *
	 * @param   maximumPoolSize the maximum number of threads to allow in the
	 *                          <code>MonitoredPool</code>
	 * @param   keepAliveTime   when the number of threads is greater than the core,
	 *                          this is the maximum time (in seconds) that excess idle
	 *                          threads will wait for new tasks before terminating.
	 * @param   workQueue       the queue to use for holding tasks before they are
	 *                          executed
	 * @param   quashTime       the time (in milliseconds) to elapse between each
	 *                          {@link MonitoredPoolNotifier#rejectedExecution(int) rejectedExecution}
	 * @throws IllegalArgumentException if <tt>keepAliveTime &lt; 0</tt>
	 * @throws IllegalArgumentException if <tt>maximumPoolSize &le; 0</tt>
	 * @throws NullPointerException     if <tt>workQueue</tt> is <tt>null</tt>
	 */
	public MonitoredPool(BlockingQueue<Runnable> workQueue, int maximumPoolSize, long keepAliveTime, long quashTime)
	{
		// With a positive keep-alive, the core is one thread and the pool can grow to the maximum.
		// Otherwise every thread is core and never times out.
		super(( keepAliveTime > 0 ) ? 1 : maximumPoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

		// At construction an empty queue makes this its full capacity. That sizes the monitor map
		// for the most tasks that can be waiting at once.
		int maxTasks = workQueue.size() + workQueue.remainingCapacity();

		// Sized for the number of tasks the work queue can hold
		monitor = new ConcurrentHashMap<Runnable, Monitor>(maxTasks);
		if (keepAliveTime > 0)
		{
			prestartCoreThread();
		}

		rejectedExecutionQuashPeriod = quashTime;
	}


	/**
	 * Tracks one submitted task: its Future for cancellation, its allowed run time in seconds, and
	 * its deadline once a worker starts it.
	 */
	private class Monitor
	{
		private final Future<?> status;
		private final long lifetime;
		// Set by the worker and read by the despatching thread's overdue sweep
		private volatile long startTime = 0;
		private volatile long runUntil = 0;
		private MonitoredPoolNotifier mpn;

		protected Monitor(Future<?> status, MonitoredPoolNotifier mpn, long runTime)
		{
			this.status = status;
			this.lifetime = runTime;
			this.mpn = mpn;
		}

		protected boolean hasCompleted()
		{
			return status.isDone();
		}

		/**
		 * A task still waiting in the queue is never overdue; the deadline only counts from when a
		 * worker starts it.
		 */
		protected boolean isOverdue()
		{
			if (runUntil == 0)
			{
				return false; // not started running yet
			}

			return System.currentTimeMillis() > runUntil;
		}

		protected long getRunTime()
		{
			if (startTime == 0)
			{
				return -1; // not started running yet
			}

			// Whole seconds elapsed, truncated; for example, 2500 ms gives 2.
			return ( System.currentTimeMillis() - startTime ) / 1000l;
		}

		protected void running()
		{
			startTime = System.currentTimeMillis();
			// Lifetime is in seconds; for example, a start at t ms and a lifetime of 30 gives a
			// deadline of t + 30000.
			runUntil =  startTime + lifetime * 1000l;
		}

		protected void terminate()
		{
			// cancel(true) interrupts the worker. It returns false if the task has already
			// finished, and the notifier is told either way.
			boolean cancelled = status.cancel(true);
			if (mpn != null)
			{
				mpn.cancelledExecution(getRunTime(), cancelled);
			}
		}

	}

	public long getCountedRejectionQuashPeriod()
	{
		return rejectedExecutionQuashPeriod;
	}

	/**
	 * Despatches a task to the pool.
	 *
	 * This method retries until the pool accepts the task.
	 * It will notify the provided <code>MonitoredPoolNotifier</code> instance
	 * of a rejected execution if that execution cannot be queued.
	 *
	 * Note that whilst the monitor facility is designed to interrupt the
	 * execution of a task that has taken too long, it is {@link
	 * java.lang.Thread#interrupt() interrupt} based. One cannot expect threads
	 * that ignore the fact that they have been interrupted to terminate. A
	 * {@link java.net.Socket Socket} (for instance) will not be closed in such
	 * an event so it is important to consider interruption when planning which
	 * processes should run in a <code>MonitoredPool</code>.
	 *
	 * @param task the task to be executed.
	 * @param mpn  the implementation of <code>MonitoredPoolNotifier</code> in charge of dealing with events associated with this task. A <code>null</code> value will result in no notifications.
	 * @param runTime the length of time for which this task is permitted to run (in seconds).
	 * @return number of attempts made to despatch the task
	 */
	public int despatch(Runnable task, MonitoredPoolNotifier mpn, long runTime)
	{
		// A quash period of zero or less turns off counting, and every rejection is reported
		// through the no-argument notifier call.
		boolean countedRejections = rejectedExecutionQuashPeriod > 0;

		// Retry until the pool accepts the task
		int tries = 0;
		Future<?> status = null;
		// Loops until submit() succeeds, with no back-off, so a full pool keeps the caller
		// spinning. Each pass also runs the overdue sweep, which may free space.
		while (status == null)
		{
			tries++;
			try
			{
				status = submit(task);
			}
			catch (RejectedExecutionException rxe)
			{
				if (mpn != null)
				{
					if (countedRejections)
					{
						int count = -1;
						long currentTime = System.currentTimeMillis();
						// Rejections within the quash period of the previous one are only counted.
						// The first rejection after a quiet spell reports how many were
						// suppressed; for example, 5 suppressed rejections give
						// rejectedExecution(5). On the very first rejection the count is 0.
						synchronized (this)
						{
							if (
								(timeOfLastRejectedExecution != 0) &&
								(
									((currentTime - timeOfLastRejectedExecution) <= rejectedExecutionQuashPeriod)
								)
							)
							{
								rejectedExecutionCount++;
							}
							else
							{
								count = rejectedExecutionCount;
								rejectedExecutionCount = 0;
							}

							timeOfLastRejectedExecution = currentTime;
						}

						if (count >= 0)
						{
							mpn.rejectedExecution(count);
						}
					}
					else
					{
						mpn.rejectedExecution();
					}
				}
			}

			if (status != null)
			{
				// The Future is registered under the sync lock and waiters are woken, because a
				// worker may already be in beforeExecute looking for this entry.
				synchronized (sync)
				{
					monitor.put(
						(Runnable)status, // the submitted future is the Runnable seen by beforeExecute/afterExecute
						new Monitor(status, mpn, runTime)
					);
					sync.notifyAll();
				}

				// Reset the rejection count once the quash period has passed
				if (tries == 1)
				{
					long currentTime = System.currentTimeMillis();
					synchronized (this)
					{
						if (
							(rejectedExecutionCount > 0) &&
							(
								((currentTime - timeOfLastRejectedExecution) > rejectedExecutionQuashPeriod)
							)
						)
						{
							timeOfLastRejectedExecution = 0;
							rejectedExecutionCount = 0;
						}
					}
				}
			}

			// Tidy up completed tasks and cancel overdue ones
			Enumeration<Runnable> monitoredTasks = monitor.keys();

			while (monitoredTasks.hasMoreElements())
			{
				Runnable monitoredTask = monitoredTasks.nextElement();

				// The Monitor for the task being currently requested will be
				// neither complete nor overdue.
				if (monitoredTask != task)
				{
					Monitor mon = monitor.get(monitoredTask);

					if (mon == null)
					{
						continue;
					}

					if (mon.hasCompleted())
					{
						delete(monitoredTask);
						continue;
					}

					if (mon.isOverdue())
					{
						// Interrupt execution
						mon.terminate();
						delete(monitoredTask);
					}
				}
			}
		}

		return tries;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		int tries = 0;

		// Normally only 1 try: the monitor may not be registered yet
		Monitor m;
		// The worker can start before despatch() has put the Monitor in the map. It waits up to
		// MAX_TRIES × MAX_DELAY, about 10 s at most, woken early by notifyAll().
		do
		{
			tries++;
			synchronized (sync)
			{
				m = monitor.get(r);
				if (m != null)
				{
					break;
				}

				try
				{
					sync.wait(MAX_DELAY);
				}
				catch (InterruptedException e)
				{
					// kept for the task; the monitor lookup is retried
					Thread.currentThread().interrupt();
				}
			}
		}
		while ((m == null) && (tries < MAX_TRIES));

		if (m != null)
		{
			if (tries > 1)
			{
				if (log.isTraceEnabled())
				{
					log.trace("Found monitor on try " + tries);
				}
			}

			m.running();
		}
		else
		{
			log.warn("Cannot find monitor: task run time will not be monitored");
		}

		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// A Future wrapper records task exceptions inside itself. A non-null t here comes only
		// from a failure outside the wrapped task.
		if (t != null)
		{
			Monitor m = null;
			synchronized (sync)
			{
				m = monitor.get(r);
			}

			if ((m != null) && (m.mpn != null))
			{
				m.mpn.interruptedExecution(t);
			}
		}

		// Runs for every finished task, so the map does not keep completed entries.
		delete(r);
	}

	// Tidies up both monitor and execution queue
	private void delete(Runnable r)
	{
		monitor.remove(r);
		remove(r); // dequeue the Runnable
	}

}// E.O.F.
