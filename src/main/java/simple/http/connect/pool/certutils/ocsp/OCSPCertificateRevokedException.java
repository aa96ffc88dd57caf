/*
 * Raised when the OCSP responder reports the certificate as revoked.
 */
package simple.http.connect.pool.certutils.ocsp;

public class OCSPCertificateRevokedException extends OCSPHandlerException {
  public OCSPCertificateRevokedException(String message) {
    super(message);
  }
}
