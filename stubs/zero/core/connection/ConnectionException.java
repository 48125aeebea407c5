// Stand-in for the Zero runtime (WebSphere sMash): the connection API's exception.
package zero.core.connection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
