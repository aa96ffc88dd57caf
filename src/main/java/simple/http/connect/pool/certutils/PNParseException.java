/*
 * Checked exception that carries only a message string.
 */
package simple.http.connect.pool.certutils;

public class PNParseException extends Exception {
    public PNParseException(String message) {
        super(message);
    }
}
