package simple.http;

import java.util.HashMap;

/**
 * The named values that a connection carries to its {@link simple.http.connect.SocketHandler}.
 */
public class PlainAttributes extends HashMap<String, Object>
{
}
