/*
 * Failure of an OCSP check; since it is a RevocationCheckException, callers that handle revocation
 * errors catch it too.
 */
package simple.http.connect.pool.certutils.ocsp;

import simple.http.connect.pool.certutils.RevocationCheckException;

public class OCSPHandlerException extends RevocationCheckException {
  public OCSPHandlerException(String message) {
    super(message);
  }

  public OCSPHandlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
