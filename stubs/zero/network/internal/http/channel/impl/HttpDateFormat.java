// Stand-in for the Zero runtime (WebSphere sMash): its HTTP date format, written from the calls of SftpTransport.
package zero.network.internal.http.channel.impl;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

public class HttpDateFormat {
	private static final HttpDateFormat _ref = new HttpDateFormat();

	private final DateTimeFormatter _rfc1123 =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	public static HttpDateFormat getRef() {
		return _ref;
	}

	/**
	 * @return date as HTTP's Last-Modified gives it, such as
	 *         "Fri, 11 Dec 2026 09:21:00 GMT"
	 */
	public String getRFC1123Time(Date date) {
		return _rfc1123.format(date.toInstant());
	}
}
