package simple.example;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLServerSocketFactory;

import simple.http.PlainAttributes;
import simple.http.connect.Configurator;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;
import simple.http.connect.pool.Despatcher;
import simple.http.connect.pool.PooledProcessor;
import simple.http.connect.pool.certutils.RevocationCheck;
import simple.util.PriorityQueue;

/**
 * The plainest caller of the connection pool: accepts connections on 127.0.0.1, despatches each
 * one, and answers every request with a plain-text list of the attributes its connection got.
 */
public class ExampleServer implements Configurator, SocketHandler, CongestionNotifier
{
	/**
	 * Printed to standard error, with exit status 2, when no port is given or any argument cannot
	 * be parsed.
	 */
	private static final String USAGE =
		"usage: ExampleServer [--tls] [--lifetime SECONDS] [--glassbox] [--cert-auth] [--alternate-upn]" +
		" [--plain-dn] [--revocation [--crl URL]... [--no-cert-crls]" +
		" [--ocsp URL [--ocsp-signer FILE] [--ocsp-nonce] [--no-crl-failover]]] PORT";

	/**
	 * A connection waiting in the request queue, in arrival order.
	 */
	private static class Request
	{
		/**
		 * Taken from arrivals in process; it is the only key the queue orders by, so the worker
		 * serves connections first come, first served.
		 */
		private final long arrival;
		private final Socket sock;
		private final PlainAttributes attrs;

		private Request(long arrival, Socket sock, PlainAttributes attrs)
		{
			this.arrival = arrival;
			this.sock = sock;
			this.attrs = attrs;
		}
	}

	/**
	 * Holds at most 50 waiting connections; once it is full, put blocks the despatching thread
	 * inside process until the worker takes one.
	 */
	private final PriorityQueue<Request> requests =
		new PriorityQueue<Request>(50, (a, b) -> Long.compare(a.arrival, b.arrival));
	/**
	 * Next arrival number, starting at 0; it is read and incremented only under the server's lock
	 * in process.
	 */
	private long arrivals = 0;

	public static void main(String[] args) throws Exception
	{
		boolean tls = false;
		boolean glassbox = false;
		boolean revocation = false;
		boolean certCRLs = true;
		boolean nonce = false;
		boolean failover = true;
		long lifetime = 30;
		String ocsp = null;
		String signer = null;
		List<String> crls = new ArrayList<String>();
		// -1 means no port yet; the first argument that is not a flag becomes the port, and a
		// second one is refused.
		int port = -1;
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				switch (args[i])
				{
					case "--tls": tls = true; break;
					// args[++i] consumes the following argument; if the flag comes last, the index
					// runs past the array and the catch below turns that into the usage message.
					case "--lifetime": lifetime = Long.parseLong(args[++i]); break;
					case "--glassbox": glassbox = true; break;
					// These three flags write PooledProcessor's static settings at once, so they
					// hold for every connection despatched later.
					case "--cert-auth": PooledProcessor.useCertAuth = true; break;
					case "--alternate-upn": PooledProcessor.allowAlternateUPNType = true; break;
					case "--plain-dn": PooledProcessor.dnCustomMapping = false; break;
					case "--revocation": revocation = true; break;
					case "--crl": crls.add(args[++i]); break;
					case "--no-cert-crls": certCRLs = false; break;
					case "--ocsp": ocsp = args[++i]; break;
					case "--ocsp-signer": signer = args[++i]; break;
					case "--ocsp-nonce": nonce = true; break;
					case "--no-crl-failover": failover = false; break;
					default:
						if (port >= 0)
						{
							throw new IllegalArgumentException(args[i]);
						}
						// An unknown flag such as "--foo" also lands here, and parseInt fails on
						// it with a NumberFormatException.
						port = Integer.parseInt(args[i]);
				}
			}
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException (a missing operand, a bad number or a second port) clears the
			// port so that the usage message is shown.
			port = -1;
		}
		if (port < 0)
		{
			System.err.println(USAGE);
			System.exit(2);
		}

		// Without --revocation, the --crl, --no-cert-crls and --ocsp* flags are parsed but have no
		// effect.
		if (revocation)
		{
			PooledProcessor.useCertRevocation = true;
			// The trust store comes from the standard javax.net.ssl system properties; its type
			// defaults to the platform default and its password to empty.
			KeyStore trustStore = KeyStore.getInstance(
				System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
			String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
			{
				trustStore.load(in, password.toCharArray());
			}
			RevocationCheck check = RevocationCheck.initInstance(trustStore);
			for (String crl: crls)
			{
				check.addCRL(crl);
			}
			check.setUseCertCRLs(certCRLs);
			// OCSP is enabled only when --ocsp gave a responder URL; the signer file, nonce and
			// failover settings are passed along as given.
			check.setOCSPConfig(ocsp != null, ocsp, signer, nonce, failover);
		}

		ExampleServer server = new ExampleServer();
		// Marked daemon so that it cannot keep the JVM alive once the accept loop ends with an
		// exception.
		Thread worker = new Thread(server::serve, "example-worker");
		worker.setDaemon(true);
		worker.start();

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Bound to the loopback address only, with a backlog of 50; the TLS variant uses the
		// default factory, which takes its keys from the standard JSSE system properties.
		ServerSocket listener = tls
			? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
			: new ServerSocket(port, 50, loopback);
		System.out.println("Listening on " + (tls ? "https" : "http") + "://127.0.0.1:" + port + "/");
		while (true)
		{
			Socket sock = listener.accept();
			// The same object is passed as Configurator, SocketHandler and CongestionNotifier;
			// lifetime is the --lifetime value in seconds, default 30.
			Despatcher.getInstance().despatch(server, server, server, "example", sock, lifetime, glassbox);
		}
	}

	/**
	 * The 10-second read timeout makes readLine in serve fail with a SocketTimeoutException,
	 * caught as an IOException, instead of hanging on a silent client.
	 */
	@Override
	public void configure(Socket sock) throws IOException
	{
		sock.setSoTimeout(10000);
	}

	/**
	 * The number is drawn under the lock so that two despatching threads never get the same
	 * arrival; the put outside the lock may block while the queue is full.
	 */
	@Override
	public void process(Socket sock, String poller, PlainAttributes attrs) throws InterruptedException
	{
		long arrival;
		synchronized (this)
		{
			arrival = arrivals++;
		}
		requests.put(new Request(arrival, sock, attrs));
	}

	/**
	 * Answers the queued requests one at a time.
	 */
	private void serve()
	{
		while (true)
		{
			Request request;
			try
			{
				request = requests.take();
			}
			catch (InterruptedException e)
			{
				return;
			}
			// The socket is closed after each reply, so every connection carries exactly one
			// request, as HTTP/1.0 expects.
			try (Socket sock = request.sock)
			{
				BufferedReader in = new BufferedReader(
					new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				// Stops at the blank line that ends the head, or at end of stream; any request
				// body is left unread.
				while ((line = in.readLine()) != null && !line.isEmpty())
				{
					// the request head is read and ignored
				}

				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, Object> attr: new TreeMap<String, Object>(request.attrs).entrySet())
				{
					Object value = attr.getValue();
					body.append(attr.getKey()).append(": ");
					body.append(value instanceof Object[] ? Arrays.toString((Object[])value) : value).append('\n');
				}
				// Content-Length must count UTF-8 bytes, not characters: "é" adds two to
				// content.length but only one to body.length().
				byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
				OutputStream out = sock.getOutputStream();
				out.write((
					"HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " +
					content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(content);
				out.flush();
			}
			catch (IOException e)
			{
				// A failed request is only printed; the loop goes on with the next queued
				// connection.
				System.out.println("request failed: " + e);
			}
		}
	}

	/**
	 * These congestion callbacks only print what they are told; nothing here acts on it.
	 */
	@Override
	public void updateHandshakeQueueCount(int count)
	{
		System.out.println("handshake queue: " + count);
	}

	@Override
	public void updateRequestQueueCounts(int capacity, int count)
	{
		System.out.println("request queue: " + count + " of " + capacity);
	}

	@Override
	public void notifyCancelled(InetAddress address)
	{
		System.out.println("cancelled: " + address.getHostAddress());
	}

	@Override
	public void notifyDropped(InetAddress address)
	{
		System.out.println("dropped: " + address.getHostAddress());
	}
}
