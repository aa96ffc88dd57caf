package simple.http.connect.pool.certutils.ocsp;

import java.security.cert.Certificate;

/**
 * Asks an OCSP responder whether the first certificate of a chain is revoked.
 */
public interface OCSPHandler {
  /**
   * Returns when the certificate is good.
   * @throws OCSPCertificateRevokedException when the responder says it is revoked
   * @throws OCSPHandlerException when its status could not be had
   */
  void validate(Certificate[] certs) throws OCSPHandlerException;
}
