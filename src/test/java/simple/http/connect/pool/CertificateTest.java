/*
 * Integration tests for the pool's TLS handling, certificate attributes and revocation checking.
 * Each test builds fresh TestPki instances and registers them by id. One loopback HTTP server,
 * started once for the class, answers /crl/ID with that PKI's CRL and /ocsp/ID from its responder.
 * connect sets up a TLS listener and client, despatches the server side through the Recorder and
 * returns the handler's attributes. The revocation tests call RevocationCheck.validate directly.
 * reset must run after each test because the PooledProcessor switches are static and would
 * otherwise leak into later tests.
 */
package simple.http.connect.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import simple.http.PlainAttributes;
import simple.http.connect.pool.certutils.DERPrincipalNameParser;
import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationCheckException;
import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.http.connect.pool.certutils.ocsp.OCSPHandlerException;

public class CertificateTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * Written by test threads and read by the HTTP server's threads, hence concurrent; entries are
	 * never removed, so every id stays served for the whole class.
	 */
	private static final Map<String, TestPki> pkis = new ConcurrentHashMap<String, TestPki>();
	private static HttpServer http;

	private final Recorder recorder = new Recorder();

	/**
	 * Serves each PKI's CRL at /crl/ID and its OCSP responder at /ocsp/ID.
	 */
	@BeforeClass
	public static void serve() throws Exception
	{
		// Port 0 picks a free port and backlog 0 takes the system default; pki() builds its URLs
		// from the port actually bound.
		http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
		http.createContext("/", exchange ->
		{
			// "/crl/ID".split("/") gives ["", "crl", "ID"], so a length of 3 means kind then id;
			// any other shape finds no PKI and gets a 404.
			String[] path = exchange.getRequestURI().getPath().split("/");
			TestPki pki = (path.length == 3) ? pkis.get(path[2]) : null;
			byte[] body = null;
			try
			{
				if (pki != null && path[1].equals("crl"))
				{
					// Counted so that tests can tell whether a distribution point was contacted at
					// all.
					pki.crlFetches++;
					body = pki.crl;
				}
				else if (pki != null && path[1].equals("ocsp"))
				{
					body = pki.respond(exchange.getRequestBody().readAllBytes());
				}
			}
			catch (Exception e)
			{
				// A failing responder leaves body null, so the client sees a 404 rather than a
				// broken reply.
				e.printStackTrace();
			}
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders((body == null) ? 404 : 200, (body == null) ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
	}

	@AfterClass
	public static void stop()
	{
		http.stop(0);
	}

	@After
	public void reset()
	{
		// Restores the same defaults that ExampleServer.main starts from: certificate
		// authentication, revocation and alternate UPNs off, custom DN mapping on.
		recorder.close();
		PooledProcessor.useCertAuth = false;
		PooledProcessor.useCertRevocation = false;
		PooledProcessor.allowAlternateUPNType = false;
		PooledProcessor.dnCustomMapping = true;
	}

	private static TestPki pki() throws Exception
	{
		// The base URL carries the live server port, so this PKI's distribution points and OCSP
		// URL resolve to the handler above.
		TestPki pki = new TestPki("http://127.0.0.1:" + http.getAddress().getPort());
		pkis.put(pki.id, pki);
		return pki;
	}

	/**
	 * Despatches a TLS connection from a client with the given certificate, or none, and returns
	 * the attributes that the handler got.
	 */
	private PlainAttributes connect(TestPki pki, KeyPair keys, X509Certificate cert) throws Exception
	{
		// The listener always presents the PKI's server certificate; passing null keys and
		// certificate gives a client that offers no certificate.
		try (ServerSocket listener = pki.context(pki.serverKeys, pki.server).getServerSocketFactory().createServerSocket(0, 1, LOOPBACK);
			SSLSocket client = (SSLSocket)pki.context(keys, cert).getSocketFactory().createSocket(LOOPBACK, listener.getLocalPort()))
		{
			client.setSoTimeout(10000);
			// Despatch happens before the client starts its handshake, so the pool itself must
			// drive the server side of the handshake.
			recorder.despatch(listener.accept(), recorder, 30, false);
			client.startHandshake();
			return recorder.attributes();
		}
	}

	/**
	 * Any RevocationCheckException counts as a refusal except an OCSP revocation verdict, which is
	 * rethrown and fails the test; fail's AssertionError is not caught either.
	 */
	private static void assertRefused(RevocationCheck check, X509Certificate cert) throws Exception
	{
		try
		{
			check.validate(new Certificate[] { cert });
			fail("validated: " + cert.getSubjectX500Principal());
		}
		catch (OCSPCertificateRevokedException e)
		{
			throw e;
		}
		catch (RevocationCheckException e)
		{
			// refused
		}
	}

	@Test(timeout = 20000)
	public void tlsHandshakeRunsOnThePoolBeforeProcessing() throws Exception
	{
		PlainAttributes attrs = connect(pki(), null, null);

		// Without client authentication the handler gets only the congestion notifier, and the
		// Recorder must log the negotiated protocol.
		assertEquals(Set.of("congestion-notifier"), attrs.keySet());
		recorder.await("Using secure protocol TLSv1.3 and cipher suite TLS_");
	}

	@Test(timeout = 20000)
	public void failedHandshakeIsLoggedClosedAndDropped() throws Exception
	{
		TestPki pki = pki();
		try (ServerSocket listener = pki.context(pki.serverKeys, pki.server).getServerSocketFactory().createServerSocket(0, 1, LOOPBACK);
			Socket client = new Socket(LOOPBACK, listener.getLocalPort()))
		{
			Socket sock = listener.accept();
			recorder.despatch(sock, recorder, 30, false);
			// Plain HTTP sent to a TLS socket breaks the handshake on the pool side.
			client.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

			recorder.await("dropped 127.0.0.1");
			// Matches LogUtil.reportException's message; the client's local port is the server's
			// remote port.
			recorder.await("Connection from 127.0.0.1:" + client.getLocalPort() + " failed: javax.net.ssl.SSL");
			assertTrue(sock.isClosed());
		}
	}

	@Test(timeout = 20000)
	public void certificateAuthenticationGivesTheCertificatesNames() throws Exception
	{
		PooledProcessor.useCertAuth = true;
		TestPki pki = pki();

		PlainAttributes attrs = connect(pki, pki.aliceKeys, pki.alice);
		assertEquals(pki.alice.getSubjectX500Principal().getName(), attrs.get("cert-subject"));
		assertArrayEquals(new String[] { "alice@example.com" }, (String[])attrs.get("cert-upns"));
		// Custom DN mapping gives a comma-joined form with E and SN keys, unlike the plain form
		// checked below.
		assertArrayEquals(new String[] { "E=alice@example.com,SERIALNUMBER=42,SN=Smith,CN=Alice" }, (String[])attrs.get("cert-subject-dn"));
		assertArrayEquals(new String[] { "CN=Test CA " + pki.id }, (String[])attrs.get("cert-issuer-dn"));

		PooledProcessor.dnCustomMapping = false;
		attrs = connect(pki, pki.aliceKeys, pki.alice);
		assertArrayEquals(new String[] { "EMAILADDRESS=alice@example.com, SERIALNUMBER=42, SURNAME=Smith, CN=Alice" }, (String[])attrs.get("cert-subject-dn"));

		// Even with certificate authentication on, a client without a certificate is processed,
		// just without certificate attributes.
		assertEquals(Set.of("congestion-notifier"), connect(pki, null, null).keySet());

		// a plain connection has no handshake, and is processed without certificate attributes
		try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
			Socket client = new Socket(LOOPBACK, listener.getLocalPort()))
		{
			recorder.despatch(listener.accept(), recorder, 30, false);
			assertEquals(Set.of("congestion-notifier"), recorder.attributes().keySet());
		}

		// a renegotiation does not hand the connection on again
		try (ServerSocket listener = pki.context(pki.serverKeys, pki.server).getServerSocketFactory().createServerSocket(0, 1, LOOPBACK);
			SSLSocket client = (SSLSocket)pki.context(pki.aliceKeys, pki.alice).getSocketFactory().createSocket(LOOPBACK, listener.getLocalPort()))
		{
			// Limited to TLS 1.2 because TLS 1.3 has no renegotiation; the 2-second timeout makes
			// the expected read timeout come quickly.
			client.setEnabledProtocols(new String[] { "TLSv1.2" });
			client.setSoTimeout(2000);
			// The handler writes one byte and then blocks reading, which keeps it holding the
			// connection; if the renegotiation handed the connection on again, a second call would
			// write another byte and the client's read would return it instead of timing out.
			recorder.despatch(listener.accept(), (sock, poller, given) ->
			{
				sock.getOutputStream().write(1);
				sock.getInputStream().read();
			}, 30, false);
			assertEquals(1, client.getInputStream().read());
			client.startHandshake();
			try
			{
				client.getInputStream().read();
				fail("handed on again");
			}
			catch (SocketTimeoutException e)
			{
				// renegotiated and read on
			}
		}
	}

	@Test(timeout = 20000)
	public void revokedCertificatesGiveCertificateErrors() throws Exception
	{
		PooledProcessor.useCertAuth = true;
		PooledProcessor.useCertRevocation = true;
		TestPki pki = pki();
		RevocationCheck check = RevocationCheck.initInstance(pki.trustStore);

		check.setOCSPConfig(true, pki.url("ocsp"), null, false, false);
		// The same revoked certificate gives cert-error 3 when OCSP finds it and 4 when the CRLs
		// do.
		assertEquals(3, connect(pki, pki.bobKeys, pki.bob).get("cert-error"));

		check.setOCSPConfig(false, null, null, false, true);
		assertEquals(4, connect(pki, pki.bobKeys, pki.bob).get("cert-error"));
		// With CRL checking only, a good certificate still passes and keeps its principal names.
		assertArrayEquals(new String[] { "alice@example.com" }, (String[])connect(pki, pki.aliceKeys, pki.alice).get("cert-upns"));
	}

	@Test(timeout = 30000)
	public void crlsFromDistributionPointsOrAddedRefuseTheRevokedCertificate() throws Exception
	{
		TestPki pki = pki();
		RevocationCheck check = RevocationCheck.initInstance(pki.trustStore);
		check.validate(new Certificate[] { pki.alice });
		assertRefused(check, pki.bob);
		// Two validations fetched the distribution point only once, so the fetched CRL is reused.
		assertEquals(1, pki.crlFetches);

		// the distribution point of a certificate that does not validate is not fetched
		TestPki other = pki();
		assertRefused(check, other.alice);
		// The other PKI's certificate is not trusted by this check's store, so it is refused
		// before its CRL is fetched.
		assertEquals(0, other.crlFetches);

		check = RevocationCheck.initInstance(other.trustStore);
		check.setUseCertCRLs(false);
		// With certificate CRLs off and no CRL added, even the good certificate is refused.
		assertRefused(check, other.alice);
		check.addCRL(other.url("crl"));
		check.validate(new Certificate[] { other.alice });
		assertRefused(check, other.bob);

		try
		{
			check.addCRL("ldap:///CN=Test%20CA?certificateRevocationList");
			fail("LDAP CRL store accepted");
		}
		catch (RevocationCheckException e)
		{
			// refused
		}

		// a distribution point that never answers times out
		try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK))
		{
			// This PKI is never registered; its URLs point at a socket that accepts connections
			// but never answers, so the fetch must time out within the test's 30 seconds.
			TestPki stalled = new TestPki("http://127.0.0.1:" + silent.getLocalPort());
			assertRefused(RevocationCheck.initInstance(stalled.trustStore), stalled.alice);
		}
	}

	@Test
	public void failedResponderFailsOverToCRLsOnlyWhenAllowed() throws Exception
	{
		TestPki pki = pki();
		RevocationCheck check = RevocationCheck.initInstance(pki.trustStore);
		// "/missing" splits into only two parts, so the responder answers 404.
		String missing = pki.base + "/missing";

		check.setOCSPConfig(true, missing, null, false, true);
		// With failover, the failed responder hands over to the CRLs: alice passes and bob is
		// refused by the CRL rather than by an OCSP verdict.
		check.validate(new Certificate[] { pki.alice });
		assertRefused(check, pki.bob);

		check.setOCSPConfig(true, missing, null, false, false);
		// Without failover, the failed responder alone refuses even the good certificate.
		assertRefused(check, pki.alice);

		// an invalid URL turns OCSP off
		check.setOCSPConfig(true, "no url", null, false, false);
		// CRL checking still applies here, and alice passes it.
		check.validate(new Certificate[] { pki.alice });
	}

	@Test
	public void ocspValidatesWithoutCRLsOnlyResponsesThatCheckOut() throws Exception
	{
		TestPki pki = pki();
		RevocationCheck check = RevocationCheck.initInstance(pki.trustStore);
		// With CRLs off, only the OCSP response decides, here with a nonce.
		check.setUseCertCRLs(false);
		check.setOCSPConfig(true, pki.url("ocsp"), null, true, false);
		check.validate(new Certificate[] { pki.alice });

		// signed by a delegated responder: verified with its certificate, not the issuer's key
		pki.responderKey = pki.serverKeys.getPrivate();
		Path signer = Files.createTempFile("signer", ".der");
		Files.write(signer, pki.server.getEncoded());
		check.setOCSPConfig(true, pki.url("ocsp"), signer.toString(), false, false);
		check.validate(new Certificate[] { pki.alice });
		check.setOCSPConfig(true, pki.url("ocsp"), null, false, false);
		assertRefused(check, pki.alice);
		Files.delete(signer);

		pki.responderKey = pki.caKeys.getPrivate();
		// The responder answers with a fixed nonce instead of echoing the request's, so nonce
		// verification must refuse.
		pki.responderNonce = new byte[] { 1, 2, 3 };
		check.setOCSPConfig(true, pki.url("ocsp"), null, true, false);
		assertRefused(check, pki.alice);
	}

	@Test
	public void principalNamesAreParsedFromAlternativeNames() throws Exception
	{
		// An otherName-style sequence: an object identifier followed by an explicitly tagged [0]
		// UTF8String, from which the parser must return the string.
		byte[] otherName = new DERSequence(new ASN1Encodable[] {
			new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String("carol@example.com"))
		}).getEncoded();
		assertEquals("carol@example.com", DERPrincipalNameParser.parse(otherName));

		TestPki pki = pki();
		assertEquals(List.of("alice@example.com"), PooledProcessor.getPrincipalNames(pki.alice));
		assertEquals(List.of("ca@example.com"), PooledProcessor.getIssuerAlternativeNames(pki.alice));
		// A certificate without principal names gives null, not an empty list.
		assertNull(PooledProcessor.getPrincipalNames(pki.ca));

		PooledProcessor.allowAlternateUPNType = true;
		// The alternate type adds a second name after the standard one, in that order.
		assertEquals(List.of("alice@example.com", "alice.smith@example.com"), PooledProcessor.getPrincipalNames(pki.alice));
	}
}
