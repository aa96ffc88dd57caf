/*
 * Builds one process-wide bounded, fair task queue and a MonitoredPool from system properties,
 * then wraps each accepted socket in a PooledProcessor and submits it with a per-task lifetime in
 * seconds. The processor is passed as both task and notifier, so rejections, overruns and failures
 * are reported back through it. After each submission, the queue depth is pushed to the congestion
 * notifier.
 */
package simple.http.connect.pool;

import com.vmware.vdi.logger.Logger;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import simple.http.connect.Configurator;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;

/**
 * Hands incoming connections to a shared {@link MonitoredPool} for processing.
 */
public class Despatcher
{
	private static final Logger log = Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.Despatcher");

	private static final Despatcher singleton = new Despatcher();

	private static final int TASKS = 30;
	private static final int THREADS = 30;
	private static final long QUASH_S = 120;

	private final ArrayBlockingQueue<Runnable> queue;
	private final MonitoredPool pool;

	public static Despatcher getInstance()
	{
		return singleton;
	}

	private Despatcher()
	{

		// Unset or non-positive sizes fall back to the constants; for example, queuesize -1 gives
		// 30 queue slots.
		int tasks = Integer.parseInt(System.getProperty("simple.http.connect.pool.queuesize", "-1"));
		int threads = Integer.parseInt(System.getProperty("simple.http.connect.pool.poolsize", "-1"));
		long quash = Long.parseLong(System.getProperty("simple.http.connect.pool.quashperiod", "-1"));

		this.queue =
			new ArrayBlockingQueue<Runnable>( ( tasks > 0 ) ? tasks : TASKS, true);

		// A keep-alive of 0 makes every thread a core thread. A quash period of 0 is kept and
		// turns off counted rejection warnings, while a negative value falls back to 120 s, or
		// 120000 ms.
		pool = new MonitoredPool(
			queue,
			( threads > 0 ) ? threads : THREADS,
			0,
			( quash >= 0 ) ? quash * 1000 : QUASH_S * 1000
		);


		if (log.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder("Despatcher config");

			// The queue is still empty here, so remaining capacity equals its full size.
			sb.append(": queue: ").append(queue.remainingCapacity());
			sb.append(", pool: ").append(pool.getMaximumPoolSize());
			sb.append(", quash: ");
			sb.append(pool.getCountedRejectionQuashPeriod() / 1000).append('s');

			log.debug(sb.toString());
		}

	}

	/**
	 * Because this method is synchronized and the pool retries until it accepts, a full pool
	 * blocks every caller here.
	 */
	public synchronized void despatch(CongestionNotifier notifier,
								Configurator configurator,
								SocketHandler handler,
								String poller,
								Socket sock,
								long lifetime,
								boolean glassbox)
	{
		PooledProcessor processor = new PooledProcessor(notifier, configurator, handler, poller, sock);

		int attempts = pool.despatch(processor, processor, lifetime);

		// Glassbox connections log these stats at debug level; all others log them only at trace
		// level.
		if (
			(glassbox && log.isDebugEnabled()) ||
			log.isTraceEnabled()
		)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Processor queued for execution on attempt: ").append(attempts);
			sb.append("\nDespatcher stats: queued: ").append(queue.size());
			sb.append(", in play: ").append(pool.getActiveCount());
			sb.append(", completed: ").append(pool.getCompletedTaskCount());
			sb.append(", monitors: ").append(pool.getMonitoredTaskCount());
			sb.append(", threads: ").append(pool.getPoolSize());
			sb.append(", threads HWM: ").append(pool.getLargestPoolSize());

			if (glassbox)
			{
				log.debug(sb.toString());
			}
			else
			{
				log.trace(sb.toString());
			}
		}

		notifier.updateHandshakeQueueCount(queue.size());
	}
}
