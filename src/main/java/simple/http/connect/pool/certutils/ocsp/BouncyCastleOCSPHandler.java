/*
 * Checks the revocation status of a chain's first certificate with a single OCSP request. validate
 * identifies the certificate by SHA-1 hashes of its issuer plus its serial number, and may add a
 * random nonce. post sends the request over HTTP. validate then accepts the certificate only if
 * every check passes: the response is successful, its signature verifies against the configured
 * signer (or else the issuer), any nonce is echoed, and the entry for this certificate says good.
 * findIssuer takes the issuer from the chain or the trust store. Library, network and encoding
 * failures come out as OCSPHandlerException; a revoked status comes out as its subclass
 * OCSPCertificateRevokedException.
 */
package simple.http.connect.pool.certutils.ocsp;

import com.vmware.vdi.logger.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import simple.util.jca.JCA;

/**
 * OCSP client on BouncyCastle's OCSP classes: one request per certificate, POSTed to the responder.
 */
class BouncyCastleOCSPHandler implements OCSPHandler {

  private static final Logger log = Logger.getLogger(BouncyCastleOCSPHandler.class);

  /**
   * Shared by every validate call and used only to fill request nonces.
   */
  private static final SecureRandom random = new SecureRandom();

  /** Connect and read timeout of a request, in milliseconds, so a silent responder fails the check. */
  private static final int TIMEOUT = 15000;

  /**
   * Searched only when the chain holds a single certificate, to find its issuer.
   */
  private final KeyStore trustStore;
  private final URL serverURL;
  /**
   * Path of a delegated responder's certificate, read afresh on every validate; when null, the
   * response must be signed with the issuer's key.
   */
  private final String signingCertFile;
  private final boolean useNonceVerification;

  BouncyCastleOCSPHandler(KeyStore trustStore, URL serverURL, String signingCertFile, boolean useNonceVerification) {
    this.trustStore = trustStore;
    this.serverURL = serverURL;
    this.signingCertFile = signingCertFile;
    this.useNonceVerification = useNonceVerification;
  }

  public void validate(Certificate[] certs) throws OCSPHandlerException {
    // certs must hold at least one certificate, and its first must be an X.509 certificate;
    // otherwise an unchecked exception escapes the catch below.
    X509Certificate cert = (X509Certificate) certs[0];
    try {
      X509Certificate issuer = findIssuer(certs);
      // This same id is compared with each response entry below, so the entry must use the SHA-1
      // hash and the serial number exactly as built here.
      CertificateID id = new JcaCertificateID(
          new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), issuer, cert.getSerialNumber());
      OCSPReqBuilder request = new OCSPReqBuilder().addRequest(id);
      Extension nonce = null;
      if (useNonceVerification) {
        // 16 random bytes, DER-wrapped as an octet string and sent as a non-critical extension;
        // the same Extension object is compared with the reply later.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(bytes).getEncoded());
        request.setRequestExtensions(new Extensions(nonce));
      }

      OCSPResp response = post(request.build().getEncoded());
      // Responses that are not successful carry no basic response, so the status is checked before
      // the cast.
      if (response.getStatus() != OCSPResp.SUCCESSFUL)
        throw new OCSPHandlerException("OCSP responder answered with status " + response.getStatus());
      BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();

      X509Certificate signer = (signingCertFile != null) ? readCertificate(signingCertFile) : issuer;
      // Only the signer certificate's public key is used to verify the response.
      if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(signer.getPublicKey())))
        throw new OCSPHandlerException("OCSP response signature does not verify");
      if (nonce != null) {
        Extension answered = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // A response without a nonce counts as a mismatch, just as a different value does.
        if (answered == null || !nonce.getExtnValue().equals(answered.getExtnValue()))
          throw new OCSPHandlerException("OCSP response nonce does not match the request");
      }

      // Entries for other certificates are skipped; the first entry whose id matches decides the
      // result.
      for (SingleResp single : basic.getResponses()) {
        if (!id.equals(single.getCertID()))
          continue;
        CertificateStatus status = single.getCertStatus();
        if (status == CertificateStatus.GOOD) {
          if (log.isDebugEnabled())
            log.debug("OCSP status of " + cert.getSubjectX500Principal() + ": good");
          return;
        }
        if (status instanceof RevokedStatus)
          throw new OCSPCertificateRevokedException("Certificate " + cert.getSubjectX500Principal() + " revoked at "
              + ((RevokedStatus) status).getRevocationTime());
        // Any status that is neither good nor revoked, such as unknown, is also refused.
        throw new OCSPHandlerException("OCSP status of " + cert.getSubjectX500Principal() + " unknown");
      }
      // Reached when no entry matched, including when the response lists none.
      throw new OCSPHandlerException("OCSP response holds no status for " + cert.getSubjectX500Principal());
    } catch (OCSPException | OperatorCreationException | GeneralSecurityException | IOException e) {
      throw new OCSPHandlerException("OCSP check failed: " + e, e);
    }
  }

  /**
   * The next certificate of the chain, else the trusted certificate whose subject is the issuer.
   */
  private X509Certificate findIssuer(Certificate[] certs) throws GeneralSecurityException, OCSPHandlerException {
    X509Certificate cert = (X509Certificate) certs[0];
    // The chain is taken to be ordered leaf first, so its second element is the issuer.
    if (certs.length > 1)
      return (X509Certificate) certs[1];
    // Matches by name only: the first alias whose certificate's subject equals the issuer name
    // wins.
    for (Enumeration<String> aliases = trustStore.aliases(); aliases.hasMoreElements();) {
      Certificate trusted = trustStore.getCertificate(aliases.nextElement());
      if (trusted instanceof X509Certificate
          && ((X509Certificate) trusted).getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
        return (X509Certificate) trusted;
    }
    throw new OCSPHandlerException("No issuer found for " + cert.getSubjectX500Principal());
  }

  /**
   * Returns the first certificate in the file, which the X.509 factory reads in DER or PEM form.
   */
  private static X509Certificate readCertificate(String file) throws GeneralSecurityException, IOException {
    try (InputStream in = new FileInputStream(file)) {
      return (X509Certificate) JCA.newCertificateFactory("X.509").generateCertificate(in);
    }
  }

  /**
   * Each timeout bounds its own phase, so a responder that accepts but never answers fails after
   * about 15 s of reading; an HTTP error status makes getInputStream throw an IOException, which
   * validate wraps.
   */
  private OCSPResp post(byte[] request) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) serverURL.openConnection();
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/ocsp-request");
    connection.setRequestProperty("Accept", "application/ocsp-response");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(request);
    }
    try (InputStream in = connection.getInputStream()) {
      // The whole body is read before parsing; a body that is not an OCSP response makes the
      // constructor throw an IOException.
      return new OCSPResp(in.readAllBytes());
    } finally {
      connection.disconnect();
    }
  }
}
