package zero.connection.sftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import zero.core.connection.context.ConnectionContextConstants;
import zero.core.context.GlobalContext;

/**
 * The <b>SftpExample</b> does the host's part for the SftpTransport from the
 * command line:
 * <pre>
 * SftpExample OPERATION TARGET [name=value ...]
 * </pre>
 * Each name=value pair is put at /connection/request/protocol/name. A PUT
 * streams standard input to the target. The response headers go to standard
 * error, the body to standard output; an exception in the response body ends
 * the run with exit code 1.
 */
public class SftpExample {
	private static final String[] HEADERS = { "Content-Type", "Content-Length", "Last-Modified" };

	/**
	 * Needs at least OPERATION and TARGET, and each later argument must contain "=", because
	 * pair[1] is read without a check. Only the first "=" splits, so "password=a=b" sets the
	 * password to "a=b".
	 */
	public static void main(String[] args) throws IOException {
		GlobalContext.zput("/connection/request/operation", args[0]);
		GlobalContext.zput("/connection/request/target", args[1]);
		for (int i = 2; i < args.length; i++) {
			String[]	pair = args[i].split("=", 2);
			GlobalContext.zput("/connection/request/protocol/" + pair[0], pair[1]);
		}
		if (args[0].equalsIgnoreCase("PUT")) {
			// This body makes connect() hand over a request stream, which standard input fills
			// before respond() sends the file.
			GlobalContext.zput("/connection/request/body", ConnectionContextConstants.OUTPUTSTREAM);
		}
		SftpTransport	transport = new SftpTransport();
		transport.connect();
		exitOnException(transport);
		// A PUT of a file hands its request stream:
		Object	requestStream = GlobalContext.zget("/connection/request/outputStream", null);
		if (requestStream != null) {
			System.in.transferTo((OutputStream)requestStream);
		}
		transport.respond();
		exitOnException(transport);
		for (String header : HEADERS) {
			Object	value = GlobalContext.zget("/connection/response/headers/" + header, null);
			if (value != null) {
				System.err.println(header + ": " + value);
			}
		}
		Object	body = GlobalContext.zget("/connection/response/body", null);
		if (body instanceof InputStream) {
			((InputStream)body).transferTo(System.out);
		} else if (body instanceof List) {
			for (Object item : (List<?>)body) {
				Map<?, ?>	entry = (Map<?, ?>)item;
				System.out.println((Boolean.TRUE.equals(entry.get("isDirectory")) ? "d " : "- ") + entry.get("size") + "\t"
						+ entry.get("lastModified") + "\t" + entry.get("name"));
			}
		}
		// Flushed before discard() so that all of the body reaches standard output.
		System.out.flush();
		transport.discard();
	}

	private static void exitOnException(SftpTransport transport) {
		Object	body = GlobalContext.zget("/connection/response/body", null);
		if (body instanceof Exception) {
			System.err.println(body);
			// Discarded before System.exit so that the session is released.
			transport.discard();
			System.exit(1);
		}
	}
}
