// Stand-in for the Zero runtime (WebSphere sMash): the connection API's MIME helper, written from the calls of SftpTransport.
package zero.core.connection.utils;

public class MIMEUtilities {
	private static final String CHARSET_PARAMETER = "charset=";

	/**
	 * @return the charset parameter of contentType, else defaultCharset
	 */
	public static String getCharacterEncoding(String contentType, String defaultCharset) {
		if (contentType != null) {
			for (String parameter : contentType.split(";")) {
				parameter = parameter.trim();
				if (parameter.toLowerCase().startsWith(CHARSET_PARAMETER)) {
					return parameter.substring(CHARSET_PARAMETER.length()).replace("\"", "").trim();
				}
			}
		}
		return defaultCharset;
	}
}
