// Stand-in for the Zero runtime (WebSphere sMash): what a transport declares on its methods.
package zero.core.connection.transports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransportProperties {
	/** Whether connect() hands the request stream at /connection/request/outputStream. */
	boolean supportsRequestOutputStream() default false;
}
