package simple.http.connect;

import java.net.InetAddress;

/**
 * Told how full the handshake and request queues are, and of connections that were given up.
 */
public interface CongestionNotifier
{
	public void updateHandshakeQueueCount(int count);

	/**
	 * count is how many requests wait, and capacity is the most the request queue holds.
	 */
	public void updateRequestQueueCounts(int capacity, int count);

	public void notifyCancelled(InetAddress address);

	public void notifyDropped(InetAddress address);
}
