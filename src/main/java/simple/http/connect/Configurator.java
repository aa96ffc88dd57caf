package simple.http.connect;

import java.io.IOException;
import java.net.Socket;

/**
 * Sets up an accepted socket (timeouts, buffer sizes) before it is processed.
 */
public interface Configurator
{
	/**
	 * Called once per accepted socket, before any handshake or processing.
	 */
	public void configure(Socket sock) throws IOException;
}
