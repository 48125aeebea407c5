// Stand-in for the Zero runtime (WebSphere sMash): the connection API's operations, written from the calls of SftpTransport.
package zero.core.connection;

/**
 * The <b>Connection</b> names the operations that a transport is asked for.
 */
public class Connection {
	public enum Operation { GET, PUT, DELETE }

	/**
	 * @return the Operation itself, the Operation its name stands for in any
	 *         case, or null for anything else
	 */
	public static Operation toOperation(Object operation) {
		if (operation instanceof Operation) {
			return (Operation)operation;
		}
		for (Operation op : Operation.values()) {
			if (op.name().equalsIgnoreCase(String.valueOf(operation))) {
				return op;
			}
		}
		return null;
	}
}
