package simple.http.connect.pool.certutils.ocsp;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;

public class OCSPHandlerCreator {

  /**
   * @return null when OCSP is not enabled
   * @throws MalformedURLException when serverURL is missing or not a URL
   */
  public static OCSPHandler createBouncyCastleHandler(boolean enabled, KeyStore trustStore, String serverURL,
      String signingCertFile, boolean useNonceVerification) throws MalformedURLException {
    // Returns null when disabled, so callers must test the result before use.
    if (!enabled)
      return null;
    // A null or malformed serverURL throws here. The responder is not contacted until validate.
    return new BouncyCastleOCSPHandler(trustStore, new URL(serverURL), signingCertFile, useNonceVerification);
  }
}
