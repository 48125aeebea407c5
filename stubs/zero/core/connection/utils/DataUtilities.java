// Stand-in for the Zero runtime (WebSphere sMash): the connection API's data helper, written from the calls of SftpTransport.
package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataUtilities {
	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Writes a byte[] as it is, copies an InputStream, and writes any other
	 * body as its String encoded in charset (UTF-8 when null). A null body
	 * writes nothing. The stream is left open.
	 */
	public static void writeToOutputStream(OutputStream out, Object body, String charset) throws IOException {
		if (body instanceof byte[]) {
			out.write((byte[])body);
		} else if (body instanceof InputStream) {
			((InputStream)body).transferTo(out);
		} else if (body != null) {
			out.write(body.toString().getBytes((charset == null) ? DEFAULT_CHARSET : charset));
		}
	}
}
