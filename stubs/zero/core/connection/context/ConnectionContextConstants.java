// Stand-in for the Zero runtime (WebSphere sMash): the connection API's context constants.
package zero.core.connection.context;

public class ConnectionContextConstants {
	/**
	 * The request body by which a caller asks to be handed the request stream
	 * at /connection/request/outputStream.
	 */
	public static final Object OUTPUTSTREAM = new Object();
}
