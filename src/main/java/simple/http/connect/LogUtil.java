package simple.http.connect;

import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Static helpers only, so the class is never instantiated.
 */
public final class LogUtil
{
	private LogUtil()
	{
	}

	/**
	 * The peer's address and port, for example "127.0.0.1:53412".
	 */
	public static String displayableRemoteSocketAddress(Socket sock)
	{
		InetAddress address = sock.getInetAddress();
		// An unconnected socket has no peer address.
		if (address == null)
		{
			return "(not connected)";
		}
		return address.getHostAddress() + ":" + sock.getPort();
	}

	/**
	 * Logs a failed connection with its peer's address; the stack trace at debug.
	 */
	public static void reportException(Throwable t, Socket sock, Logger log)
	{
		log.warn("Connection from " + displayableRemoteSocketAddress(sock) + " failed: " + t);
		// The warning always carries the address. The trace is only logged at debug level.
		if (log.isDebugEnabled())
		{
			log.debug(t, t);
		}
	}
}
