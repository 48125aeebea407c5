/*
 * Tests SftpTransport end to end against an Apache SSHD server that starts once per class on a
 * loopback port, with its file system rooted in a temporary directory. Each test stores its
 * request keys in GlobalContext through put(), which records them. It then drives the transport
 * through connect() or request() and checks the response body and headers. done() runs after each
 * test and is also called between requests within a test. It discards the transport and removes
 * every recorded key and the response keys, so each request starts from an empty context. Failures
 * are checked as exception objects in the response body, never as thrown exceptions.
 */
package zero.connection.sftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.context.GlobalContext;

/**
 * Drives SftpTransport as its host does, against an in-process SFTP server:
 * zput the request, connect(), respond() unless the body holds an exception,
 * read the response, discard().
 */
@Timeout(10)
class SftpTransportTest {
	private static final String BODY = "/connection/response/body";
	private static final String REQUEST_CONTENT_TYPE = "/connection/request/headers/Content-Type";
	private static final String RESPONSE_HEADERS = "/connection/response/headers/";
	/**
	 * Keys the transport writes itself, which put() never records; done() removes them as well so
	 * a stale body or stream cannot leak into the next request.
	 */
	private static final List<String> RESPONSE_KEYS = List.of(BODY, "/connection/request/outputStream",
			RESPONSE_HEADERS + "Content-Type", RESPONSE_HEADERS + "Content-Length", RESPONSE_HEADERS + "Last-Modified");
	private static final String PASSPHRASE = "phrase";

	@TempDir
	static Path _dir;
	private static Path _root;
	private static SshServer _server;
	private static String _base;
	/**
	 * Parameters sent before each test's own; because put() stores them in order, a later
	 * parameter of the same name replaces one of these.
	 */
	private static String[] _signIn;
	private static Path _knownHosts;

	/**
	 * Null between requests; done() discards only a transport that was created.
	 */
	private SftpTransport _transport = null;
	/**
	 * Every key put since the last done().
	 */
	private final List<String> _keys = new ArrayList<String>();

	@BeforeAll
	static void startServer() throws Exception {
		_root = Files.createDirectories(_dir.resolve("root"));
		// The private key is written encrypted with PASSPHRASE; its public half becomes
		// authorized_keys for public-key sign-in.
		com.jcraft.jsch.KeyPair key = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, 2048);
		key.writePrivateKey(_dir.resolve("id_rsa").toString(), PASSPHRASE.getBytes());
		key.writePublicKey(_dir.resolve("authorized_keys").toString(), "test");
		_server = SshServer.setUpDefaultServer();
		_server.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back only after start().
		_server.setPort(0);
		_server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		_server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		_server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(_dir.resolve("authorized_keys")));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory();
		// Path.endsWith compares whole name elements, so only a file named exactly full.txt fails,
		// simulating a full disk during a write.
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
					byte[] data, int dataOffset, int dataLen) throws IOException {
				// The disk is full for full.txt:
				if (localHandle.getFile().endsWith("full.txt")) {
					throw new IOException("No space left on device");
				}
			}
		});
		_server.setSubsystemFactories(List.of(sftp));
		// The virtual file system maps the served root to _root, so a target path such as
		// /get/file.txt lands at _root/get/file.txt.
		_server.setFileSystemFactory(new VirtualFileSystemFactory(_root));
		_server.start();
		_base = "sftp://127.0.0.1:" + _server.getPort();
		PublicKey hostKey = _server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		// KeyUtils prefixes the MD5 fingerprint with "MD5:", which is stripped so the fingerprint
		// parameter holds only the colon-separated hex.
		String fingerprint = KeyUtils.getFingerPrint(BuiltinDigests.md5, hostKey).substring("MD5:".length());
		_signIn = new String[] { "userid=user", "password=secret", "fingerprint=" + fingerprint };
		// The bracketed host:port form is needed in known_hosts because the port is not the
		// default SSH port.
		_knownHosts = Files.writeString(_dir.resolve("known_hosts"),
				"[127.0.0.1]:" + _server.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
	}

	@AfterAll
	static void stopServer() throws IOException {
		_server.stop(true);
	}

	/**
	 * Puts the request, signed in with password and fingerprint unless a
	 * parameter says otherwise, and connect()s a new SftpTransport.
	 * 
	 * @return the response body
	 */
	private Object connect(String operation, String target, Object body, String... parameters) {
		put("/connection/request/operation", operation);
		put("/connection/request/target", target);
		put("/connection/request/body", body);
		// Defaults come first so the caller's parameters override them.
		List<String> all = new ArrayList<String>(Arrays.asList(_signIn));
		all.addAll(Arrays.asList(parameters));
		for (String parameter : all) {
			String[] pair = parameter.split("=", 2);
			put("/connection/request/protocol/" + pair[0], pair[1]);
		}
		_transport = new SftpTransport();
		_transport.connect();
		return GlobalContext.zget(BODY, null);
	}

	/**
	 * Runs the request as the host does, up to discard(), which done() calls.
	 * 
	 * @return the response body
	 */
	private Object request(String operation, String target, Object body, String... parameters) {
		Object result = connect(operation, target, body, parameters);
		// As the host does, respond() is skipped when connect() already left an exception in the
		// body.
		if (!(result instanceof Exception)) {
			_transport.respond();
			result = GlobalContext.zget(BODY, null);
		}
		return result;
	}

	private void put(String key, Object value) {
		// Recorded so done() can remove it, since GlobalContext is static and outlives a test.
		GlobalContext.zput(key, value);
		_keys.add(key);
	}

	/**
	 * It is safe to run twice: after a call within a test, the JUnit call finds _transport null
	 * and only clears the response keys again.
	 */
	@AfterEach
	void done() {
		if (_transport != null) {
			_transport.discard();
		}
		_transport = null;
		_keys.addAll(RESPONSE_KEYS);
		for (String key : _keys) {
			// A null value removes the key from GlobalContext.
			GlobalContext.zput(key, null);
		}
		_keys.clear();
	}

	private static Object header(String name) {
		return GlobalContext.zget(RESPONSE_HEADERS + name, null);
	}

	private static String read(Object body) throws IOException {
		return new String(((InputStream)body).readAllBytes());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> byName(Object listing) {
		// Collectors.toMap throws on duplicate names, so each listing name is expected once.
		return ((List<Map<String, Object>>)listing).stream().collect(Collectors.toMap(e -> (String)e.get("name"), e -> e));
	}

	@Test
	void downloadsAFile() throws Exception {
		Path file = Files.writeString(Files.createDirectories(_root.resolve("get")).resolve("file.txt"), "hello");
		Files.setLastModifiedTime(file, FileTime.from(Instant.parse("2026-12-11T09:21:00Z")));
		// Request headers are lists; the test expects the first value back as the response
		// Content-Type.
		put(REQUEST_CONTENT_TYPE, List.of("text/plain"));
		assertEquals("hello", read(request("GET", _base + "/get/file.txt", null)));
		// 5 is the byte length of "hello".
		assertEquals(5L, header("Content-Length"));
		assertEquals("Fri, 11 Dec 2026 09:21:00 GMT", header("Last-Modified"));
		assertEquals("text/plain", header("Content-Type"));
	}

	@Test
	void listsADirectory() throws Exception {
		Files.createDirectories(_root.resolve("list/sub"));
		Files.write(_root.resolve("list/a.txt"), new byte[5]);
		// The ;type=d suffix asks for a listing; only the presence of these names is checked, not
		// that they are the only entries.
		Map<String, Map<String, Object>> entries = byName(request("GET", _base + "/list;type=d", null));
		assertTrue(entries.keySet().containsAll(List.of("a.txt", "sub")), entries.keySet().toString());
		assertEquals(5L, entries.get("a.txt").get("size"));
		assertEquals(false, entries.get("a.txt").get("isDirectory"));
		assertEquals(true, entries.get("sub").get("isDirectory"));
		assertTrue(entries.get("sub").get("lastModified").toString().endsWith(" GMT"));
	}

	@Test
	void listsTheHomeByTypeParameterWhenThePathIsEmpty() throws Exception {
		Files.createDirectories(_root.resolve("listedAtHome"));
		// With no path the home, which is _root, is listed, so directories from other tests appear
		// too; hence containsKey.
		assertTrue(byName(request("GET", _base, null, "type=list")).containsKey("listedAtHome"));
	}

	@Test
	void uploadsAFileMakingItsParents() throws Exception {
		// The three body kinds a transport accepts, each uploaded to a fresh numbered path whose
		// parent directories do not exist yet.
		Object[] bodies = { "text", "text".getBytes(), new ByteArrayInputStream("text".getBytes()) };
		for (int i = 0; i < bodies.length; i++) {
			assertNull(request("PUT", _base + "/put/" + i + "/deep/file.txt", bodies[i]));
			assertEquals("text", Files.readString(_root.resolve("put/" + i + "/deep/file.txt")));
			done();
		}
		// The listener refuses writes to full.txt, so the failure arrives as an IOException in the
		// body.
		assertInstanceOf(IOException.class, request("PUT", _base + "/full.txt", "lost"));
		done();
	}

	@Test
	void encodesAStringBodyInTheContentTypeCharset() throws Exception {
		put(REQUEST_CONTENT_TYPE, List.of("text/plain; charset=ISO-8859-1"));
		// In ISO-8859-1 this character is the single byte 0xe9, where UTF-8 would give two bytes.
		assertNull(request("PUT", _base + "/charset.txt", "\u00e9"));
		assertArrayEquals(new byte[] { (byte)0xe9 }, Files.readAllBytes(_root.resolve("charset.txt")));
	}

	@Test
	void streamsAnUploadThroughTheRequestStream() throws Exception {
		// The OUTPUTSTREAM body makes connect() hand a stream instead of sending a body, and
		// leaves the response body empty.
		assertNull(connect("PUT", _base + "/stream/file.txt", ConnectionContextConstants.OUTPUTSTREAM));
		OutputStream out = (OutputStream)GlobalContext.zget("/connection/request/outputStream", null);
		out.write("streamed".getBytes());
		_transport.respond();
		// respond() closes the handed stream, so a later write fails.
		assertThrows(IOException.class, () -> out.write(1));
		assertEquals("streamed", Files.readString(_root.resolve("stream/file.txt")));
		assertEquals(8L, header("Content-Length"));
		done();
		// Here the write failure on full.txt surfaces only when respond() finishes the upload.
		assertNull(connect("PUT", _base + "/stream/full.txt", ConnectionContextConstants.OUTPUTSTREAM));
		((OutputStream)GlobalContext.zget("/connection/request/outputStream", null)).write("lost".getBytes());
		_transport.respond();
		assertInstanceOf(IOException.class, GlobalContext.zget(BODY, null));
		done();
	}

	@Test
	void makesADirectoryWithItsParents() {
		assertNull(request("PUT", _base + "/mkdir/parent/new;type=d", null));
		assertTrue(Files.isDirectory(_root.resolve("mkdir/parent/new")));
	}

	@Test
	void deletesAFileAndAnEmptyDirectory() throws Exception {
		Path directory = Files.createDirectories(_root.resolve("delete/empty"));
		Path file = Files.writeString(_root.resolve("delete/file.txt"), "x");
		// The file goes first; done() resets the context before the second request removes the now
		// empty directory.
		assertNull(request("DELETE", _base + "/delete/file.txt", null));
		done();
		assertNull(request("DELETE", _base + "/delete/empty", null));
		assertFalse(Files.exists(file));
		assertFalse(Files.exists(directory));
	}

	@Test
	void reportsSftpErrorsInTheBody() throws Exception {
		assertInstanceOf(SftpException.class, request("GET", _base + "/missing.txt", null));
		done();
		Files.writeString(_root.resolve("aFile"), "x");
		// A path whose parent is a regular file cannot be written, and the transport reports it as
		// a ConnectionException.
		assertInstanceOf(ConnectionException.class, request("PUT", _base + "/aFile/file.txt", "text"));
	}

	@Test
	void signsInWithAKeyFileOrRefusesAWrongPassword() {
		// The empty password overrides the default, so sign-in has to use the key file, unlocked
		// by the passphrase; a listing proves success.
		assertInstanceOf(List.class, request("GET", _base, null, "type=d", "password=",
				"keyfile=" + _dir.resolve("id_rsa"), "passphrase=" + PASSPHRASE));
		done();
		assertInstanceOf(JSchException.class, request("GET", _base, null, "type=d", "password=wrong"));
	}

	@Test
	void checksTheHostKey() {
		String wrong = "fingerprint=00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff";
		assertInstanceOf(JSchException.class, request("GET", _base, null, "type=d", wrong));
		done();
		// The same wrong fingerprint passes once the check is switched off.
		assertInstanceOf(List.class, request("GET", _base, null, "type=d", wrong, "ignoreFingerprint=true"));
		done();
		// With the fingerprint emptied, the host key is checked against the known_hosts file
		// written at start-up.
		assertInstanceOf(List.class, request("GET", _base, null, "type=d", "fingerprint=", "knownHosts=" + _knownHosts));
	}

	@Test
	void addressesTheTargetByUrlOrHostnameAndPath() throws Exception {
		Files.writeString(_root.resolve("addressed.txt"), "here");
		// The .invalid domain never resolves, so a successful read proves the parameters replaced
		// the target address.
		String elsewhere = "sftp://nowhere.invalid:1/elsewhere.txt";
		assertEquals("here", read(request("GET", elsewhere, null, "url=" + _base + "/addressed.txt")));
		done();
		assertEquals("here", read(request("GET", elsewhere, null, "hostname=127.0.0.1", "path=/~/addressed.txt",
				"port=" + _server.getPort())));
	}

	@Test
	void reportsAddressingErrorsAsLoggedConnectionExceptions() {
		List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.add(new SimpleFormatter().formatMessage(record)); }
			public void flush() { }
			public void close() { }
		};
		// The transport logs through the logger named after its class; formatMessage fills in the
		// message's parameters.
		Logger logger = Logger.getLogger(SftpTransport.class.getCanonicalName());
		logger.addHandler(handler);
		// Each row holds the operation, the target, the expected last log message, then any
		// parameters.
		String[][] cases = {
				{ "POST", _base + "/f", "CWPZA2101: Unsupported operation: null" },
				{ "GET", _base + "/f", "CWPZA2102: Invalid configuration: 'path' specified without 'hostname'.", "path=/f" },
				{ "GET", _base + "/f", "CWPZA2103: Invalid configuration: 'hostname' specified without 'path'.", "hostname=h" },
				{ "GET", _base + "/f;type=x", "CWPZA2104: Invalid transfer type: x" },
				{ "GET", _base + "/f", "CWPZA2100: Invalid configuration: the port value abc is not a number.", "port=abc" } };
		try {
			for (String[] c : cases) {
				// copyOfRange gives an empty array for rows with no parameters.
				assertInstanceOf(ConnectionException.class, request(c[0], c[1], null, Arrays.copyOfRange(c, 3, c.length)));
				assertEquals(c[2], logged.get(logged.size() - 1));
				done();
			}
		} finally {
			// The handler is removed even on failure so later tests do not keep logging into this
			// list.
			logger.removeHandler(handler);
		}
	}

	@Test
	void discardClosesTheResponseStreamAndTheSession() throws Exception {
		Files.writeString(_root.resolve("discard.txt"), "data");
		InputStream body = (InputStream)request("GET", _base + "/discard.txt", null);
		done();
		// discard() has ended the response stream, so a read after done() finds end of stream.
		assertEquals(-1, body.read());
		// The server notices the closed session asynchronously, so this polls up to 50 times 100
		// ms, 5 seconds, within the 10-second test timeout.
		for (int i = 0; (i < 50) && !_server.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(_server.getActiveSessions().isEmpty());
	}
}
