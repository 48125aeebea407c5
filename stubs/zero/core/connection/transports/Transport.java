// Stand-in for the Zero runtime (WebSphere sMash): the interface of the connection API's transports.
package zero.core.connection.transports;

/**
 * A <b>Transport</b> reads its request from /connection/request/... in connect(),
 * writes its response to /connection/response/... in respond(), and releases
 * what it holds in discard().
 */
public interface Transport {
	void connect();

	void respond();

	void discard();
}
