// Stand-in for the Zero runtime (WebSphere sMash): its global context, written from the calls of SftpTransport.
package zero.core.context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <b>GlobalContext</b> holds values under paths such as
 * /connection/request/target. A path ending in #N reads element N of the
 * List stored under the rest of the path.
 */
public class GlobalContext {
	private static final String INDEX_SEPARATOR = "#";

	private static final Map<String, Object> _values = new ConcurrentHashMap<String, Object>();

	public static Object zget(String path, Object defaultValue) {
		Object	value = _values.get(path);
		int	index = path.lastIndexOf(INDEX_SEPARATOR);
		if ((value == null) && (index >= 0)) {
			Object	list = _values.get(path.substring(0, index));
			int	element = Integer.parseInt(path.substring(index + 1));
			if ((list instanceof List) && (element < ((List<?>)list).size())) {
				value = ((List<?>)list).get(element);
			}
		}
		return (value == null) ? defaultValue : value;
	}

	public static void zput(String path, Object value) {
		if (value == null) {
			_values.remove(path);
		} else {
			_values.put(path, value);
		}
	}
}
