/*
 * Checked exception for a revocation check that refuses a certificate or cannot be completed.
 */
package simple.http.connect.pool.certutils;

public class RevocationCheckException extends Exception {
  public RevocationCheckException(String message) {
    super(message);
  }

  public RevocationCheckException(String message, Throwable cause) {
    super(message, cause);
  }
}
