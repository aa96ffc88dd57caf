package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

import simple.http.PlainAttributes;

/**
 * Takes a connection once it is ready, normally by putting it into a
 * {@link simple.util.PriorityQueue PriorityQueue} of requests.
 */
public interface SocketHandler
{
	/**
	 * Called once a connection is ready. It may block, for example while a bounded request queue
	 * is full.
	 */
	public void process(Socket sock, String poller, PlainAttributes attrs) throws IOException, InterruptedException;
}
