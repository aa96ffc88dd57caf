package simple.http.connect.pool;

import com.vmware.vdi.logger.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import simple.http.PlainAttributes;
import simple.http.connect.Configurator;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.LogUtil;
import simple.http.connect.SocketHandler;
import simple.http.connect.pool.certutils.DERPrincipalNameParser;
import simple.http.connect.pool.certutils.RevocationCheck;
import simple.http.connect.pool.certutils.RevocationCheckException;
import simple.http.connect.pool.certutils.ocsp.OCSPCertificateRevokedException;
import simple.util.PriorityQueue;
import simple.util.QueueMonitor;

/**
 * SSL and non-SSL processor.
 *
 * <ol>
 * <li> <code>useCertAuth</code> requests client certificates and exposes the
 * 	peer subject, UPNs and DNs of each user to the request attributes.</li>
 * <li> <code>useCertRevocation</code> enables checking of certificate revocation.</li>
 * <li> <code>allowAlternateUPNType</code> allows an alternative Subject Alternative
 * 	Name type to be used as a User Principal Name to identify a user.</li>
 * <li> <code>dnCustomMapping</code> allows the custom DN mapping defined in the
 * 	static DN_MAP map to be used when reporting DNs.</li>
 * </ol>
 */
public final class PooledProcessor implements Runnable, MonitoredPoolNotifier, HandshakeCompletedListener
{
	private static final Logger log = Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.PooledProcessor");

	/**
	 * GeneralName tag 0 (otherName) in the Subject Alternative Name list returned by
	 * X509Certificate.
	 */
	private static final int OTHER_NAME = 0; // SAN type that contains User Principal Names

	/**
	 * Mutable static flags shared by every processor; a change affects connections handled after
	 * it.
	 */
	public static boolean useCertAuth = false;
	public static boolean useCertRevocation = false;
	public static boolean allowAlternateUPNType = false;
	public static boolean dnCustomMapping = true;

	private static final String DN_FMT = "RFC2253";
	/**
	 * Passed to X500Principal.getName(RFC2253, map) so that these OIDs print as the short keywords
	 * given, instead of dotted OIDs.
	 */
	private static final Map DN_MAP; // map of OIDs to alternate forms for display as DNs

	private static final int ERROR_EXTRACTING_UPN = 1;
	private static final int ERROR_PARSING_CERTIFICATE = 2;
	private static final int ERROR_REVOKED = 3;
	private static final int ERROR_REVOCATION_CHECKS_FAILED = 4;

	static
	{
		// For use with DN_FMT of RFC2253
		String [][] oidLookup = new String [][]
		{
			{ "1.2.840.113549.1.9.1", "E" },
			{ "2.5.4.4",              "SN" },
			{ "2.5.4.5",              "SERIALNUMBER" },
			{ "2.5.4.12",             "T" },
			{ "2.5.4.42",             "G" },
			{ "2.5.4.43",             "I" },
			{ "2.5.4.44",             "Q" }
		};
		DN_MAP = new HashMap(oidLookup.length);
		for (String[] entry: oidLookup)
		{
			DN_MAP.put(entry[0], entry[1]);
		}
	}

	private final CongestionNotifier notifier;
	private final Configurator configurator;
	private final SocketHandler handler;
	private final String poller;
	private final Socket sock;

	/**
	 * Makes sure the no-argument rejection is logged once per processor, even though despatch()
	 * may retry many times.
	 */
	private boolean rejectionNotified = false;

	public PooledProcessor(CongestionNotifier notifier,
						Configurator configurator,
						SocketHandler handler,
						String poller,
						Socket sock)
	{
		this.notifier = notifier;
		this.configurator = configurator;
		this.handler = handler;
		this.poller = poller;
		this.sock = sock;
	}

	@Override
	public void rejectedExecution()
	{
		if (!rejectionNotified)
		{
			rejectedExecution(0);
			rejectionNotified = true;
		}
	}

	@Override
	public void rejectedExecution(int count)
	{
		StringBuilder msg = new StringBuilder();

		msg.append("Connection processor pool full - ");
		msg.append("new connections may not be handled quickly");

		if (count > 0)
		{
			msg.append(" (").append(count);
			msg.append(" incidents since last warning)");
		}

		log.warn(msg.toString());
	}

	@Override
	public void cancelledExecution(long runTime, boolean cancelled)
	{
		if (cancelled)
		{
			log.warn(
				"Overrunning connection processor for " +
					LogUtil.displayableRemoteSocketAddress(sock) +
					" cancelled after " + runTime + " seconds"
			);
		}
		else
		{
			log.warn("Could not terminate overrunning connection processor" +
				" - new connections may not be handled quickly"
			);
		}
		// The socket is closed even if the cancel failed, since closing may unblock a thread that
		// ignored the interrupt.
		notifier.notifyCancelled(sock.getInetAddress());
		ensureSockClosed(); // in case it's our problem
	}

	@Override
	public void interruptedExecution(Throwable t)
	{
		if (t instanceof Exception)
		{
			LogUtil.reportException(t, sock, log);
			if (t instanceof IOException)
			{
				notifier.notifyDropped(sock.getInetAddress());
			}
		}
		else
		{
			log.error("Connection processor interrupted: " + t.getMessage());
			if (log.isDebugEnabled())
			{
				log.debug(t, t);
			}
		}
		ensureSockClosed(); // in case it's our problem
	}


	/**
	 * With client-certificate authentication, processing is started from handshakeCompleted(), not
	 * here, so it may run on a handshake-event thread, not this pool thread.
	 */
	@Override
	public void run()
	{
		try
		{
			configure(sock);
			// A plain socket has no handshake to complete, so it is processed here
			if (useCertAuth && sock instanceof SSLSocket)
			{
				authHandshake(sock);
			}
			else
			{
				handshake(sock);
				process(sock);
			}
		}
		catch (Exception e)
		{
			LogUtil.reportException(e, sock, log);
			ensureSockClosed(); // in case it's our problem
			// Only I/O failures are reported as dropped connections. Other exceptions just close
			// the socket.
			if (e instanceof IOException)
			{
				notifier.notifyDropped(sock.getInetAddress());
			}
		}
	}

	private void ensureSockClosed()
	{
		if (!sock.isClosed())
		{
			try
			{
				sock.close();
			}
			catch (IOException e)
			{
				// Guess we've done as much as we could
			}
		}
	}

	private void configure(Socket sock) throws IOException
	{
		if (log.isTraceEnabled())
		{
			log.trace("Calling Configurator.configure...");
		}

		configurator.configure(sock);

		if (log.isTraceEnabled())
		{
			log.trace("Configurator.configure done.");
		}
	}

	/**
	 * Requests a client certificate and starts the handshake; the socket is
	 * processed once the handshake has completed, in handshakeCompleted().
	 * @param sock
	 */
	private final void authHandshake(Socket sock)
		throws IOException
	{
		SSLSocket secure = null;
		if (sock instanceof SSLSocket)
		{
			secure = (SSLSocket)sock;
		}
		// Asks for a certificate without requiring one; a client without one still completes the
		// handshake and reaches handshakeCompleted().
		if (secure != null)
		{
			secure.setWantClientAuth(true);
		}

		handshake(sock);
		// Client cert Auth actions will take place in this.handshakeCompleted()

	}

	private void handshake(Socket sock) throws IOException
	{
		SSLSocket secure = null;

		if (sock instanceof SSLSocket)
		{
			secure = (SSLSocket)sock;
		}

		if (secure != null)
		{
			// Registered before startHandshake() so the completion event cannot be missed.
			secure.addHandshakeCompletedListener(this);

			if (log.isTraceEnabled())
			{
				log.trace("Calling SSLSocket.startHandshake...");
			}

			secure.startHandshake(); // see handshakeCompleted, which may operate async with respect to this handshake thread

			if (log.isTraceEnabled())
			{
				log.trace("SSLSocket.startHandshake done.");
			}
		}
		else
		{
			if (log.isTraceEnabled())
			{
				log.trace("Skipping handshake for non-SSL connection.");
			}
		}
	}

	private void process(Socket sock) throws IOException, InterruptedException
	{
		process(sock, null, null, null, null, null);
	}

	/**
	 * Certificate attributes are set only when peerSubject is non-null. The error code is added
	 * only if there is no subject, so a parsing error alongside a verified subject is not exposed.
	 */
	private void process(Socket sock, String peerSubject, String[] upns, String[] subjectDns, String[] issuerDNs, Integer errorCode)
		throws IOException, InterruptedException
	{
		log.trace("Calling SocketHandler.process...");

		PlainAttributes attrs = new PlainAttributes();
		attrs.put("congestion-notifier", notifier);
		if (null != peerSubject)
		{
			attrs.put("cert-subject", peerSubject);
			attrs.put("cert-upns", upns);
			attrs.put("cert-subject-dn", subjectDns);
			attrs.put("cert-issuer-dn", issuerDNs);
		}
		else if (null != errorCode)
		{
			attrs.put("cert-error", errorCode);
		}

		handler.process(sock, poller, attrs);

		notifyQueueStatus();

		log.trace("SocketHandler.process done.");
	}

	private void notifyQueueStatus()
	{
		QueueMonitor cm = PriorityQueue.monitor.get();

		notifier.updateRequestQueueCounts(cm.getCapacity(), cm.getCount());
	}

	private static String dnToString(X500Principal dn)
	{
		if (dnCustomMapping)
		{
			return dn.getName(DN_FMT, DN_MAP);
		}
		else
		{
			return dn.toString();
		}
	}

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent handshake)
	{
		SSLSession session = handshake.getSession();

		if (log.isTraceEnabled())
		{
			// The signum of 1 treats the ID as unsigned. Odd-length hex gets a leading zero so
			// that each byte shows as two digits; for example, 0x0A1B becomes "a1b" and then
			// "0a1b".
			String sessionId = new BigInteger(1, session.getId()).toString(16);
			if ( sessionId.length() % 2 == 1 )
			{
				sessionId = '0' + sessionId;
			}
			log.trace("Secure session id: " + sessionId);
		}

		if (log.isDebugEnabled())
		{
			String negotiatedProtocol = session.getProtocol();
			String negotiatedCipherSuite = handshake.getCipherSuite();

			log.debug(
				"Using secure protocol " + negotiatedProtocol +
					" and cipher suite " + negotiatedCipherSuite
			);
		}

		// Handshake events can still arrive later (for example, on renegotiation), but without
		// certificate authentication they are only logged.
		if (!useCertAuth)
		{
			return;
		}
		// Processing starts once: a renegotiation must not hand the socket on again
		handshake.getSocket().removeHandshakeCompletedListener(this);

		Integer errorCode = null;
		String peerSubject = null;
		String[] upns = null;
		String[] issuerDns = null;
		String[] subjectDns = null;
		try
		{
			peerSubject = handshake.getPeerPrincipal().getName();

			Certificate[] userCerts = handshake.getPeerCertificates();

			//DEBUG CODE to display cert info
            if (log.isTraceEnabled())
            {
                StringBuilder sb;
				for (Certificate cert: userCerts)
				{
					sb = new StringBuilder("CERT INFO:\n");
					X509Certificate xcert = (X509Certificate)cert;

					sb.append("Subject DN: ");
					sb.append(xcert.getSubjectDN()).append('\n');
					sb.append("Issuer DN: ");
					sb.append(xcert.getIssuerDN()).append('\n');

					// Get Prinicpal names - may have 0 or more such names.
					List<String> principalNames = null;
					try
					{
						principalNames = getPrincipalNames(xcert);
					}
                    catch (CertificateParsingException cpe)
                    {
                        sb.append("Unable to get PrincipleNames: ");
                        sb.append(cpe).append('\n');
                    }

                    if (principalNames != null)
                    {
                        for (int i = 0; i < principalNames.size(); ++i)
                        {
                            sb.append("UPN: ");
                            sb.append(principalNames.get(i)).append('\n');
                        }
                    }
                    else
                    {
                        sb.append("No PrincipleNames\n");
                    }

                    //Get Issuer Alternative names for this cert
                    List<String> issuerAltNames = null;
                    try
                    {
                        issuerAltNames = getIssuerAlternativeNames(xcert);
                    }
                    catch (Exception cpe)
                    {
                        sb.append("Unable to get IssuerAlternativeNames: ");
                        sb.append(cpe).append('\n');
                    }

                    if (issuerAltNames != null)
                    {
                        for (int i = 0; i < issuerAltNames.size(); ++i)
                        {
                            sb.append("IssuerAltName: ");
                            sb.append(issuerAltNames.get(i)).append('\n');
                        }
                    }
                    else
                    {
                        sb.append("No IssuerAlternativeNames\n");
                    }
                    log.trace(sb.toString());

					//Dump whole cert data...
					log.trace("CERT INFO (full cert dump):\n" + xcert);
				}
			}
			//END DEBUG CODE
			if (useCertRevocation)
			{
				// Revocation runs before name extraction, so a revoked or unchecked chain never
				// yields UPNs or DNs.
				RevocationCheck revChecker = RevocationCheck.getInstance();
				if (revChecker == null)
				{
					throw new RevocationCheckException("Revocation checker was not initialised");
				}
				revChecker.validate(userCerts);
			}

			List<String> upnList = new ArrayList<String>();
			List<String> subjectDnList = new ArrayList<String>();
			List<String> issuerDnList = new ArrayList<String>();

            // Get Prinicpal names for each cert in chain.  Will be 0 or more names per certificate
			for (Certificate cert: userCerts)
			{
				List<String> principalNames = null;

				try
				{
					principalNames = getPrincipalNames((X509Certificate)cert);
				}
				catch (CertificateParsingException cpe)
				{
					// Unable to parse entries - sets errorCode
					log.error("Unable to get SubjectAlternativeNames: " + cpe);
					errorCode = ERROR_PARSING_CERTIFICATE;
				}

				if (principalNames != null)
				{
					upnList.addAll(principalNames);
				}
				else
				{
					// Could not get names - sets errorCode
					errorCode = ERROR_EXTRACTING_UPN;
				}

				X500Principal subjectDn = ((X509Certificate)cert).getSubjectX500Principal();
				if (subjectDn != null)
				{
					subjectDnList.add(dnToString(subjectDn));
				}

				X500Principal issuerDn = ((X509Certificate)cert).getIssuerX500Principal();
				if (issuerDn != null)
				{
					issuerDnList.add(dnToString(issuerDn));
				}
			}

			upns = new String[upnList.size()];
			upnList.toArray(upns);

			subjectDns = new String[subjectDnList.size()];
			subjectDnList.toArray(subjectDns);

			issuerDns = new String[issuerDnList.size()];
			issuerDnList.toArray(issuerDns);

			if (log.isDebugEnabled())
			{
				log.debug("Peer verified as: " + peerSubject);
			}
		}
		catch (SSLPeerUnverifiedException e)
		{
			peerSubject = null;
			if (log.isDebugEnabled())
			{
				log.debug("Peer unverified");
			}
		}
		catch (OCSPCertificateRevokedException e)
		{
			peerSubject = null;
			log.warn("Certificate revoked: " + e);
			errorCode = ERROR_REVOKED;
		}
		catch (Exception e)
		{
			peerSubject = null;
			LogUtil.reportException(e, sock, log);
			errorCode = ERROR_REVOCATION_CHECKS_FAILED;
		}

		try
		{
			// Processing always proceeds, even after a revocation or parsing error; the request
			// handler must check "cert-error" itself.
			process(sock, peerSubject, upns, subjectDns, issuerDns, errorCode);
		}
		catch (Exception e)
		{
			LogUtil.reportException(e, sock, log);
			ensureSockClosed();
			if (e instanceof IOException)
			{
				notifier.notifyDropped(sock.getInetAddress());
			}
		}
	}

	/**
	 * Get the Principal Names from the specified certificate.
	 *
	 * <p>Returns a list of UPN (User Principal Names) found in the Subject
	 * Alternative Names in the certificate
	 */
	public static List<String> getPrincipalNames(X509Certificate cert) throws CertificateParsingException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Reading certificate: " + cert.getSubjectDN().getName());
		}
		Collection<List<?>> altNames = cert.getSubjectAlternativeNames();

		// Null means the certificate has no SAN extension, which differs from an empty list, where
		// a SAN exists but has no usable name. Callers treat null as an extraction error.
		if (altNames == null)
		{
			log.warn("No SubjectAlternativeName found");
			return null;
		}

		// From the X509.v03 spec, the altNames object can be defined as:
		// GeneralName ::= CHOICE {
		//   otherName       [0]     OtherName,
		//   rfc822Name      [1]     IA5String,
		//   dNSName         [2]     IA5String,
		//   x400Address     [3]     ORAddress,
		//   directoryName   [4]     Name,
		//   ediPartyName    [5]     EDIPartyName,
		//   uniformResourceIdentifier       [6]     IA5String,
		//   iPAddress       [7]     OCTET STRING,
		//   registeredID    [8]     OBJECT IDENTIFIER }
		//
		// In PKIX, the otherName type shall define the format of the User Principal Name.
		//
		// In Java, this is translated as a List.
		// The first entry in the list is the type number, 0-8.
		// The second entry is the data

		List<String> upnList = new ArrayList<String>();

		for (List<?> pair: altNames)
		{
			Object value = pair.get(1);
			if (value == null)
			{
				// SAN should always have content/value
				log.warn("No SAN value in SubjectAlternativeName construct");
				continue;
			}

			String principalName = null;

			// Java returns otherName values as DER-encoded byte arrays, which must be parsed;
			// other string-typed types come back as Strings.
			if (Integer.valueOf(OTHER_NAME).equals(pair.get(0)) && value instanceof byte[])
			{
				// In PKIX, the otherName type shall define the format of the User Principal Name.
				byte[] altName = (byte[])value;

				principalName = DERPrincipalNameParser.parse(altName);
			}
			else if (allowAlternateUPNType && (value instanceof String))
			{
				// Use the string value of another SAN type as the principal name
				principalName = (String) value;

				if (log.isDebugEnabled())
				{
					log.debug("Attempting to extract UPN from SAN"
						+ " of type " + pair.get(0) + " with value: " + value);
				}
			}
			else if (log.isDebugEnabled())
			{
				String sanValue = null;

				if (value instanceof byte[])
				{
					sanValue = new String((byte[])value);
				}
				else if (value instanceof String)
				{
					sanValue = (String) value;
				}

				log.debug("Skipping unrecognised SAN"
					+ " of type " + pair.get(0) + " with value: " + sanValue);
			}

			if (principalName != null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Extracted User Principal Name = " + principalName + " from cert");
				}
				// Names without '@' are dropped silently, including ones accepted through
				// allowAlternateUPNType.
				if (principalName.contains("@"))
				{
					// specified e-mail address is in UPN format
					upnList.add(principalName);
				}
			}
		}

		return upnList;
	}

    /**
     * Get the Issuer Alternative Names from the specified certificate.
     *
     * <p>Returns a list of Names found in the Issuer Alternative Names in the certificate
     */
    public static List<String> getIssuerAlternativeNames(X509Certificate cert) throws CertificateParsingException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Reading certificate: " + cert.getSubjectDN().getName());
        }

		// The same extraction rules as getPrincipalNames, applied to the issuer's alternative
		// names; it is used only for trace output.
		Collection<List<?>> altNames = cert.getIssuerAlternativeNames();
		if (altNames == null)
        {
            log.warn("No IssuerAlternativeName found");
            return null;
        }

		// From the X509.v03 spec, the altNames object can be defined as:
		// GeneralName ::= CHOICE {
		//   otherName       [0]     OtherName,
		//   rfc822Name      [1]     IA5String,
		//   dNSName         [2]     IA5String,
		//   x400Address     [3]     ORAddress,
		//   directoryName   [4]     Name,
		//   ediPartyName    [5]     EDIPartyName,
		//   uniformResourceIdentifier       [6]     IA5String,
		//   iPAddress       [7]     OCTET STRING,
		//   registeredID    [8]     OBJECT IDENTIFIER }
		//
		// In PKIX, the otherName type shall define the format of the User Principal Name.
		//
		// In Java, this is translated as a List.
		// The first entry in the list is the type number, 0-8.
		// The second entry is the data

		List<String> upnList = new ArrayList<String>();

		for (List<?> pair: altNames)
		{
			Object value = pair.get(1);
			if (value == null)
			{
				// SAN should always have content/value
				log.warn("No SAN value in IssuerAlternativeName construct");
				continue;
			}

			String principalName = null;

			if (Integer.valueOf(OTHER_NAME).equals(pair.get(0)) && value instanceof byte[])
			{
				// In PKIX, the otherName type shall define the format of the User Principal Name.
				byte[] altName = (byte[])value;

				principalName = DERPrincipalNameParser.parse(altName);
			}
			else if (allowAlternateUPNType && (value instanceof String))
			{
				// Use the string value of another SAN type as the principal name
				principalName = (String) value;

				if (log.isDebugEnabled())
				{
					log.debug("Attempting to extract UPN from SAN"
						+ " of type " + pair.get(0) + " with value: " + value);
				}
			}
			else if (log.isDebugEnabled())
			{
				String sanValue = null;

				if (value instanceof byte[])
				{
					sanValue = new String((byte[])value);
				}
				else if (value instanceof String)
				{
					sanValue = (String) value;
				}

				log.debug("Skipping unrecognised SAN"
					+ " of type " + pair.get(0) + " with value: " + sanValue);
			}

			if (principalName != null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("Extracted User Principal Name = " + principalName + " from cert");
				}
				if (principalName.contains("@"))
				{
					// specified e-mail address is in UPN format
					upnList.add(principalName);
				}
			}
		}

		return upnList;
	}
}// E.O.F.
