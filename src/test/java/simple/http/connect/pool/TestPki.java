/*
 * Builds a small in-memory PKI for TLS tests: a self-signed EC CA, the server, alice and bob
 * certificates it signs, a CRL that revokes bob, a PKCS12 trust store holding the CA, and an OCSP
 * responder function. id is set in a field initialiser before the constructor issues certificates,
 * and this order matters because issuer names and CRL URLs embed it. context turns keys and a
 * certificate into an SSLContext that trusts only this CA. respond turns an encoded OCSP request
 * into a signed, encoded response, and responderKey and responderNonce let tests alter that
 * answer. Each instance has its own id, so several PKIs can be served under one base.
 */
package simple.http.connect.pool;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A throwaway CA with a server, Alice (good) and Bob (revoked), its CRL, and the answers of an OCSP
 * responder for it. Each one has its own CRL and OCSP URLs, served under base by the test.
 */
class TestPki
{
	static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * All instances share this counter for both ids and serial numbers, so no two certificates
	 * issued in one run share a serial. For example, the first instance gets id 1 and serials 2 to
	 * 5 for ca, server, alice and bob.
	 */
	private static final AtomicInteger ids = new AtomicInteger();
	/**
	 * One day in milliseconds. Certificates and the CRL run from a day before they are built to a
	 * day after.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	final String id = String.valueOf(ids.incrementAndGet());
	final String base;
	final KeyPair caKeys = keys();
	final KeyPair serverKeys = keys();
	final KeyPair aliceKeys = keys();
	final KeyPair bobKeys = keys();
	final X509Certificate ca;
	final X509Certificate server;
	final X509Certificate alice;
	final X509Certificate bob;
	final byte[] crl;
	final KeyStore trustStore;

	int crlFetches = 0;
	/** The key that OCSP responses are signed with. */
	PrivateKey responderKey = caKeys.getPrivate();
	/** When set, answered in place of the request's nonce. */
	byte[] responderNonce;

	TestPki(String base) throws Exception
	{
		this.base = base;
		ca = issue("CN=Test CA " + id, caKeys.getPublic(), null, true);
		// The server and the CA get no alternative names, and so no CRL distribution point either.
		server = issue("CN=localhost", serverKeys.getPublic(), null, false);
		alice = issue("CN=Alice,SURNAME=Smith,SERIALNUMBER=42,E=alice@example.com", aliceKeys.getPublic(),
			new GeneralNames(new GeneralName[] {
				upn("alice@example.com"),
				new GeneralName(GeneralName.rfc822Name, "alice.smith@example.com"),
				new GeneralName(GeneralName.dNSName, "alice-host")
			}), false);
		bob = issue("CN=Bob", bobKeys.getPublic(), new GeneralNames(upn("bob@example.com")), false);

		Date now = new Date();
		// The issuer name matches the one issue uses, so the CRL names the CA as its issuer.
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name("CN=Test CA " + id), new Date(now.getTime() - DAY));
		crlBuilder.setNextUpdate(new Date(now.getTime() + DAY));
		// bob's entry is dated a day ago with reason key compromise, and the CRL is signed with
		// the CA key.
		crlBuilder.addCRLEntry(bob.getSerialNumber(), new Date(now.getTime() - DAY), CRLReason.keyCompromise);
		crl = crlBuilder.build(signer(caKeys.getPrivate())).getEncoded();

		trustStore = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty keystore, which must happen before entries can be
		// set.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", ca);
	}

	String url(String kind)
	{
		// For base "B", kind "crl" and id "1", this gives "B/crl/1".
		return base + "/" + kind + "/" + id;
	}

	private static KeyPair keys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys, to match the SHA256withECDSA signer.
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static ContentSigner signer(PrivateKey key) throws Exception
	{
		return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
	}

	private static GeneralName upn(String name)
	{
		// An otherName whose value is a sequence of the identifier and the name as a UTF8 string,
		// explicitly tagged 0.
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
			new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new DERTaggedObject(true, 0, new DERUTF8String(name))
		}));
	}

	/**
	 * Client certificates carry their names, a UPN of their issuer and the CRL distribution point.
	 */
	private X509Certificate issue(String subject, PublicKey key, GeneralNames names, boolean isCA) throws Exception
	{
		Date now = new Date();
		// Every certificate is signed with the CA key, so the CA's own certificate is self-signed.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA " + id),
			BigInteger.valueOf(ids.incrementAndGet()), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
			new X500Name(subject), key);
		// Marked critical, so a verifier must honour whether the certificate is a CA.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
		// Only certificates given names get the subject and issuer alternative names and the CRL
		// distribution point.
		if (names != null)
		{
			builder.addExtension(Extension.subjectAlternativeName, false, names);
			builder.addExtension(Extension.issuerAlternativeName, false, new GeneralNames(upn("ca@example.com")));
			// The distribution point is url("crl"), so each PKI's CRL is fetched from its own
			// path.
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(
					new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url("crl")))), null, null)
			}));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer(caKeys.getPrivate())));
	}

	/**
	 * Trusts the CA, and presents the given certificate if there is one.
	 */
	SSLContext context(KeyPair keys, X509Certificate cert) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		// Without a certificate the keystore stays empty, so the context presents no certificate.
		if (cert != null)
		{
			// The chain holds only the leaf certificate, not the CA.
			keyStore.setKeyEntry("key", keys.getPrivate(), PASSWORD, new Certificate[] { cert });
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom leaves the choice to the platform default.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * The OCSP responder: Bob is revoked, every other certificate good.
	 */
	byte[] respond(byte[] body) throws Exception
	{
		OCSPReq request = new OCSPReq(body);
		// The responder ID is a name other than the CA's, while the default signing key is the
		// CA's.
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Responder")));
		for (Req req: request.getRequestList())
		{
			// Matches on serial alone, which works because ids makes serials unique within the
			// run.
			boolean revoked = req.getCertID().getSerialNumber().equals(bob.getSerialNumber());
			// The revocation time is the moment of answering.
			builder.addResponse(req.getCertID(),
				revoked ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
		}
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// A set responderNonce replaces whatever nonce the request carried; otherwise the
		// request's nonce is echoed, and with neither the response carries no extensions.
		if (responderNonce != null)
		{
			nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(responderNonce).getEncoded());
		}
		if (nonce != null)
		{
			builder.setResponseExtensions(new Extensions(nonce));
		}
		// The status is always SUCCESSFUL; the response is signed with responderKey, has no
		// certificate chain attached and is produced now.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
			builder.build(signer(responderKey), null, new Date())).getEncoded();
	}
}
