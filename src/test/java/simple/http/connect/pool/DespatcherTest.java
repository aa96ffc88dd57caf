/*
 * Drives the shared Despatcher through a Recorder against real loopback sockets. Each test
 * connects a client to its own listener, despatches the accepted socket, then waits for the
 * handler call, notifier events and log lines that the Recorder collects. close undoes each test,
 * so no Recorder stays on the root logger. The pool test leaves handler threads blocked on
 * semaphores until its finally block releases them, because the Despatcher instance comes from
 * getInstance and outlives each test.
 */
package simple.http.connect.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import simple.http.PlainAttributes;
import simple.http.connect.SocketHandler;

public class DespatcherTest
{
	private static final String POOL_FULL = "Connection processor pool full - new connections may not be handled quickly";

	private final Recorder recorder = new Recorder();
	private final List<Socket> clients = new ArrayList<Socket>();
	private final ServerSocket listener;

	public DespatcherTest() throws Exception
	{
		// Port 0 picks a free port, and the backlog of 10 lets clients connect before accept is
		// called.
		listener = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void close() throws Exception
	{
		for (Socket client: clients)
		{
			client.close();
		}
		listener.close();
		// Removes the root log handler that the Recorder constructor added; otherwise this
		// Recorder would keep collecting later tests' log records.
		recorder.close();
	}

	/**
	 * Connects a client, and returns the accepted socket.
	 */
	private Socket accept() throws Exception
	{
		// The client is kept so that close can shut it. The connect completes through the backlog,
		// so accept returns its server end at once.
		clients.add(new Socket(listener.getInetAddress(), listener.getLocalPort()));
		return listener.accept();
	}

	@Test(timeout = 10000)
	public void connectionIsConfiguredAndHandedOnWithQueueCounts() throws Exception
	{
		recorder.despatch(accept(), recorder, 30, false);

		PlainAttributes attrs = recorder.attributes();
		assertSame(recorder, attrs.get("congestion-notifier"));
		recorder.await("handshake ");
		// The test expects capacity 10, which is the size of the Recorder's queue, and count 1 for
		// the one socket put in it.
		recorder.await("request 10 1");
		// The configurer passed in Recorder.despatch set this timeout, so it ran on the socket
		// before the handler queued it.
		assertEquals(4321, recorder.requests.take().getSoTimeout());
	}

	@Test(timeout = 10000)
	public void glassboxLogsThePoolStatistics() throws Exception
	{
		recorder.despatch(accept(), recorder, 30, true);

		recorder.await("Processor queued for execution on attempt: 1\nDespatcher stats: queued: ");
		recorder.attributes();
	}

	@Test(timeout = 10000)
	public void overdueConnectionIsCancelledAtTheNextDespatch() throws Exception
	{
		// This handler blocks reading from a client that never writes. The 1500 ms sleep outlasts
		// its lifetime of 1, so the second despatch finds it overdue.
		recorder.despatch(accept(), (sock, poller, attrs) -> sock.getInputStream().read(), 1, false);
		Socket stalled = clients.get(0);
		Thread.sleep(1500);
		recorder.despatch(accept(), recorder, 30, false);

		recorder.await("Overrunning connection processor for 127.0.0.1:" + stalled.getLocalPort() + " cancelled after ");
		recorder.await("cancelled 127.0.0.1");
		// A read of -1 shows that the cancel closed the server end of the stalled socket.
		assertEquals(-1, stalled.getInputStream().read());
	}

	/**
	 * The pool has 2 threads and a queue of 1, and counts rejections for 1 second (see pom.xml).
	 */
	@Test(timeout = 20000)
	public void fullPoolReportsTheFirstRejectionAndCountsTheLaterOnes() throws Exception
	{
		Semaphore started = new Semaphore(0);
		Semaphore release = new Semaphore(0);
		SocketHandler blocking = (sock, poller, attrs) ->
		{
			started.release();
			release.acquire();
			recorder.process(sock, poller, attrs);
		};
		try
		{
			recorder.despatch(accept(), blocking, 30, false);
			// Each acquire waits until a handler has started, so both pool threads are busy before
			// the next despatch.
			started.acquire();
			recorder.despatch(accept(), blocking, 30, false);
			started.acquire();
			recorder.despatch(accept(), blocking, 30, false); // waits in the queue

			// With the threads and the queue full, this despatch blocks, which the alive check
			// after 300 ms confirms.
			Thread first = despatchInBackground(blocking);
			Thread.sleep(300);
			assertTrue(first.isAlive());
			// One handler finishes, the queued one takes its thread, and the blocked despatch
			// moves into the freed queue place.
			release.release(); // frees a place for the first
			first.join();
			assertEquals(List.of(POOL_FULL), poolFullWarnings());

			// Waiting past the 1 second count window makes the next rejection warn again. The pool
			// is full again, so this despatch blocks too.
			Thread.sleep(1200);
			despatchInBackground(blocking);
			recorder.await(POOL_FULL + " (");
			assertTrue(poolFullWarnings().get(1).endsWith(" incidents since last warning)"));
		}
		finally
		{
			// Lets every blocked handler finish, including the one from the last background
			// despatch, which is never joined.
			release.release(10);
		}
	}

	private Thread despatchInBackground(SocketHandler handler) throws Exception
	{
		// Accepts on the test thread so that only this thread touches clients; only the despatch,
		// which can block, runs on the new thread.
		Socket sock = accept();
		Thread thread = new Thread(() -> recorder.despatch(sock, handler, 30, false));
		thread.start();
		return thread;
	}

	private List<String> poolFullWarnings()
	{
		// events copies on write, so the stream works on a snapshot while pool threads keep
		// logging.
		return recorder.events.stream().filter(e -> e.startsWith(POOL_FULL)).collect(Collectors.toList());
	}
}
