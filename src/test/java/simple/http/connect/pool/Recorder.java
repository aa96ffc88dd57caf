/*
 * Plays three roles for the despatcher tests: the congestion notifier, the socket handler and a
 * root log handler. It funnels notifier calls and log messages into one events list as short
 * strings such as "request 10 1". Handled sockets go into requests and their attributes into a
 * blocking queue, so tests read attributes in call order and sockets in port order. The
 * constructor installs the log handler, and close must remove it again.
 */
package simple.http.connect.pool;

import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import simple.http.PlainAttributes;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;
import simple.util.PriorityQueue;

/**
 * The library's caller for the tests: despatches sockets, puts them into a request queue, and
 * records what the notifier is told and what is logged at debug and above.
 */
class Recorder extends Handler implements CongestionNotifier, SocketHandler
{
	/**
	 * Holds at most 10 sockets, taken in order of the client's remote port.
	 */
	final PriorityQueue<Socket> requests = new PriorityQueue<Socket>(10, Comparator.comparing(Socket::getPort));
	private final BlockingQueue<PlainAttributes> attributes = new LinkedBlockingQueue<PlainAttributes>();
	/**
	 * Notifier calls and log messages, in the order they came.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();

	Recorder()
	{
		// Debug messages are logged at FINE, so the root level must drop to FINE or they never
		// reach this handler.
		Logger.getLogger("").setLevel(Level.FINE);
		Logger.getLogger("").addHandler(this);
	}

	void despatch(Socket sock, SocketHandler handler, long lifetime, boolean glassbox)
	{
		Despatcher.getInstance().despatch(this, s -> s.setSoTimeout(4321), handler, "test", sock, lifetime, glassbox);
	}

	PlainAttributes attributes() throws InterruptedException
	{
		// Returns null after 10 seconds, and fail turns that into a test failure.
		PlainAttributes attrs = attributes.poll(10, TimeUnit.SECONDS);
		if (attrs == null)
		{
			fail("the handler was not called");
		}
		return attrs;
	}

	/**
	 * Waits for a notifier call, or a log message, that starts with the given text.
	 */
	void await(String start) throws InterruptedException
	{
		// 500 passes of 10 ms give about 5 seconds, under every test's timeout.
		for (int i = 0; i < 500; i++)
		{
			for (String seen: events)
			{
				if (seen.startsWith(start))
				{
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("not seen: " + start + " in " + events);
	}

	@Override
	public void process(Socket sock, String poller, PlainAttributes attrs) throws InterruptedException
	{
		// put may wait while the 10-place queue is full; the attributes are added only after it
		// returns.
		requests.put(sock);
		attributes.add(attrs);
	}

	@Override
	public void updateHandshakeQueueCount(int count)
	{
		events.add("handshake " + count);
	}

	@Override
	public void updateRequestQueueCounts(int capacity, int count)
	{
		events.add("request " + capacity + " " + count);
	}

	@Override
	public void notifyCancelled(InetAddress address)
	{
		events.add("cancelled " + address.getHostAddress());
	}

	@Override
	public void notifyDropped(InetAddress address)
	{
		events.add("dropped " + address.getHostAddress());
	}

	@Override
	public void publish(LogRecord record)
	{
		// Stores the raw message, without formatting any parameters.
		events.add(record.getMessage());
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
		Logger.getLogger("").removeHandler(this);
		// Sets INFO regardless of the level the root logger had before the constructor ran.
		Logger.getLogger("").setLevel(Level.INFO);
	}
}
