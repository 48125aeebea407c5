/*
 * Runs SFTP GET, PUT and DELETE requests through JSch, reading the operation, target and protocol
 * parameters from GlobalContext and writing the response back there. Calls must come in this
 * order: connect, then respond, then discard. connect parses the parameters, opens a session and
 * an sftp channel, and performs PUT or DELETE at once. respond finishes any pending upload,
 * publishes the GET body (a stream or a directory listing) plus Last-Modified and Content-Length
 * headers. discard closes the streams and disconnects. Checked failures are not thrown to the
 * caller: they are stored as the response body through setException.
 */
package zero.connection.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.Connection.Operation;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.internal.http.channel.impl.HttpDateFormat;

/**
 * The <b>SftpTransport</b> implements the secure file transfer protocol. It
 * supports:
 * <ul>
 * <li>GET</li>
 * <li>PUT</li>
 * <li>DELETE</li>
 * </ul>
 * <p>
 * The following request parameters are supported:
 * <dl>
 * <dt>url</dt>
 * <dd>Overrides the request target. The suggested format is:
 * sftp://hostname:port/path/to/file;type=?. The default port is 22. The
 * ;type=? parameter is optional. If omitted it defaults to binary.</dd>
 * <dt>userid</dt>
 * <dt>password</dt>
 * <dt>fingerprint</dt>
 * <dt>keyfile</dt>
 * <dt>passphrase</dt>
 * <dt>knownHosts</dt>
 * <dt>path</dt>
 * <dd>Must be given together with hostname; both then replace the host and
 * path of the url.</dd>
 * <dt>type</dt>
 * <dd>"i" or "binary" for a file, "d" or "list" for a directory.</dd>
 * <dt>port</dt>
 * <dd>If specified it overrides the port defined on the URL.</dd>
 * <dt>hostname</dt>
 * <dt>ignoreFingerprint</dt>
 * </dl>
 */

public class SftpTransport implements Transport {
	private static final String CLASS_NAME = SftpTransport.class.getCanonicalName();
	
	private static Logger _logger = Logger.getLogger(CLASS_NAME, SftpTransport.class.getPackage().getName()+".messages");
	
	/**
	 * Any operation outside this list makes connect store a ConnectionException and return before
	 * any session is opened.
	 */
	private static final List<Operation> SUPPORTED_OPERATIONS = Arrays.asList(Operation.GET, Operation.PUT, Operation.DELETE); 
	
	private static final int DEFAULT_PORT = 22;
 
	// The configuration parameters:
	public static final String URL = "url";
	public static final String USERID = "userid";
	public static final String PASSWORD = "password";
	public static final String FINGERPRINT = "fingerprint";
	public static final String TYPE = "type";
	public static final String HOSTNAME = "hostname";
	public static final String PATH = "path";
	public static final String PORT = "port";
	public static final String IGNORE_FINGERPRINT = "ignoreFingerprint";
  public static final String KNOWN_HOSTS = "knownHosts";
  public static final String PASSPHRASE = "passphrase";
  public static final String KEYFILE = "keyfile";

	public static final String TYPE_SEPARATOR = ";type=";

	/**
	 * The first entry of each array is the short name stored in _type after parsing; both
	 * spellings are accepted as input.
	 */
	private static final String[] BINARY_TYPES = { "i", "binary" };
	private static final String[] LIST_TYPES = { "d", "list" };
	private static final int TYPE_SHORTNAME_INDEX = 0;
	/**
	 * Resolves to "i", so a path with no type suffix and no type parameter is transferred as a
	 * single file.
	 */
	public static final String DEFAULT_TYPE = BINARY_TYPES[TYPE_SHORTNAME_INDEX];

	/**
	 * Substituted by respond when a directory listing is requested with a null or empty path, so
	 * ls lists the channel's current directory.
	 */
	public static final String DEFAULT_PATH_FOR_NULL_DIRECTORY_LISTINGS = ".";
	
	public static final boolean IGNORE_FINGERPRINT_DEFAULT = false;
	
	/**
	 * Passed as the fallback to MIMEUtilities.getCharacterEncoding when the body is written during
	 * a PUT.
	 */
	private static final String DEFAULT_CHARSET = null;

  /**
   * A fresh JSch is created at the start of each connect, so identities and known hosts loaded by
   * parseRequestParameters do not carry over between calls.
   */
  private JSch _jsch = null;
	/**
	 * _session and _channelSftp stay open from connect until discard, because respond still uses
	 * the channel for get, ls and stat.
	 */
	private Session _session = null;
	private ChannelSftp _channelSftp = null;
	/**
	 * Stays non-null after connect only when the body is the OUTPUTSTREAM marker; otherwise
	 * connect has already closed and cleared it.
	 */
	private OutputStream _requestOutputStream = null;
	private InputStream _responseInputStream = null;
	
	private Operation _operation = null;
	/**
	 * Taken from the first Content-Type request header in connect and copied to the response
	 * headers in respond.
	 */
	private String _contentType = null;
	
	// Request parameters:
	private String _target = null;
	private String _path = null;
	private String _userid = null;
	private String _password = null;
	private String _fingerprint = null;
	private String _hostname = null;
	private int _port = DEFAULT_PORT;
	private boolean _ignoreFingerprint = IGNORE_FINGERPRINT_DEFAULT;
  private String _passphrase = null;
	/**
	 * After a successful parse this holds only "i" or "d", so other methods compare it against the
	 * arrays with contains.
	 */
	private String _type = null;
	
	/**
	 * Connects and performs the write side of the request. PUT creates the parent directories,
	 * then either makes a directory (list type) or opens an upload stream. DELETE removes a file
	 * or a directory depending on stat. GET only connects here; the read happens in respond. Each
	 * checked exception is logged at FINER and stored as the response body, so this method returns
	 * normally on failure.
	 */
	@TransportProperties(supportsRequestOutputStream=true)
	@Override
	public void connect() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY: this:{0}", new Object[] { this });
		}
		// Must happen before parseRequestParameters, which adds the identity and known-hosts file
		// to this instance.
		_jsch = new JSch();
		Object opString = GlobalContext.zget("/connection/request/operation", null);
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} opString:{1}",
					new Object[]{this, opString});
		}
		// Connection.toOperation maps the raw context value to an Operation; the supported-list
		// check below handles every result.
		_operation = Connection.toOperation(opString);
		if (!SUPPORTED_OPERATIONS.contains(_operation)) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZA2101", new Object[] {_operation});
			// Invalid operation
			setException(new ConnectionException("Unsupported operation: "+ _operation));
		} else {
			try {
				// Parse request parameters:
				parseRequestParameters();
				// Open connection:
				LocalUserInfo	localUserInfo = new LocalUserInfo(_password, 
						_fingerprint, _passphrase, _ignoreFingerprint);
				// LocalUserInfo supplies the password and passphrase and answers the host-key
				// question when JSch consults it during connect.
				_session = _jsch.getSession(_userid, _hostname, _port);
				_session.setUserInfo(localUserInfo);
				_session.connect();

				// The channel returned for type "sftp" is a ChannelSftp, so the cast below holds.
				Channel channel = _session.openChannel("sftp");
				_channelSftp = (ChannelSftp)channel;
				_channelSftp.connect();
				// Get Content-Type and encoding:
				Object contentTypeHeader = GlobalContext.zget("/connection/request/headers/Content-Type#0", null);
				// Only the first Content-Type header value (index #0) is read, trimmed of
				// surrounding whitespace.
				if (contentTypeHeader != null) {
					_contentType = contentTypeHeader.toString().trim();
				}
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} contentType:{1}",
							new Object[]{this, _contentType});
				}
				// Perform operation:
				if (_operation == Operation.PUT) {				// Check and prepare the endpoint directory structure:
					// Runs for both PUT branches, so a directory created with mkdir below also
					// gets its missing parents first.
					prepareDirectoryStructure(_path, _channelSftp);
					
					// This is a PUT
					if (contains(LIST_TYPES, _type)) {
						// We are writing a directory:
						_channelSftp.mkdir(_path);
					} else {
						// put returns a stream that writes the remote file at _path.
						_requestOutputStream = _channelSftp.put(_path);
						// Write the request:
						Object	body = GlobalContext.zget("/connection/request/body", null);
						// The marker means the caller writes the body itself through the stream
						// published here, and respond then closes it. Any other body is written
						// right away.
						if (body == ConnectionContextConstants.OUTPUTSTREAM) {
							GlobalContext.zput("/connection/request/outputStream", _requestOutputStream);
						} else {
							try {
							  // The charset comes from the Content-Type parameter, falling back to
							  // DEFAULT_CHARSET.
							  String	charset = MIMEUtilities.getCharacterEncoding(_contentType, DEFAULT_CHARSET);
							  DataUtilities.writeToOutputStream(_requestOutputStream, body, charset);
							} finally {
								// Closed and cleared in finally so that, even when writing fails,
								// respond and discard do not close the stream a second time.
								_requestOutputStream.close();
								_requestOutputStream = null;
							}
						}
					}
				} else if (_operation == Operation.DELETE) {
					// This is a DELETE:
					SftpATTRS	attr = _channelSftp.stat(_path);
					// stat picks the removal call, since rm and rmdir each apply to only one kind
					// of entry.
					if (attr.isDir()) {
						_channelSftp.rmdir(_path);
					} else {
						_channelSftp.rm(_path);
					}
				}
			} catch (ConnectionException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
					    "this:{0} target:{1} exception:{2}",
					    new Object[] { this, _target, e }, e);
				}
				// Parameter and directory-structure errors end up here; the exception becomes the
				// response body.
				setException(e);
			} catch (IOException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
					    "this:{0} target:{1} exception:{2}",
					    new Object[] { this, _target, e }, e);
				}
				// Raised by writing or closing the upload stream.
				setException(e);
				// A stream whose close failed can't be closed again:
				_requestOutputStream = null;
			} catch (JSchException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
					    "this:{0} target:{1} exception:{2}",
					    new Object[] { this, _target, e }, e);
				}
				// Raised by addIdentity, setKnownHosts, session connect or channel open, including
				// authentication and host-key rejection.
				setException(e);
			} catch (SftpException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
					    "this:{0} target:{1} exception:{2}",
					    new Object[] { this, _target, e }, e);
				}
				// Raised by the remote operations: mkdir, put, stat, rm or rmdir.
				setException(e);
			} catch (URISyntaxException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
					    "this:{0} target:{1} exception:{2}",
					    new Object[] { this, _target, e }, e);
				}
				// Raised when the target (or url override) cannot be parsed as a URI.
				setException(e);
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT: this:{0} target:{1}", 
					new Object[] { this, _target });
		}
	}

	
	/**
	 * Produces the response after connect. The upload stream is closed first, so a stream-body PUT
	 * is complete before stat reads its size. Then it copies Content-Type, sets the body, and,
	 * except for DELETE, adds Last-Modified and Content-Length from stat.
	 */
	@Override
	public void respond() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY: this:{0} target:{1}", new Object[] { this, _target });
		}
		// Close down the request OutputStream in case it's open:
		if (_requestOutputStream != null) {
			try {
				// Closing completes the upload that the caller wrote through the published stream.
				_requestOutputStream.close();
				_requestOutputStream = null;
			} catch (IOException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0} requestOutputStream:{1} e:{2}",
							new Object[]{this, _requestOutputStream, e}, e);
				}
				// The upload is incomplete, and the stream can't be closed again:
				_requestOutputStream = null;
				setException(e);
				// Returning skips the body and headers, so the stored exception stays the response
				// body.
				return;
			}
		}
		// Copy across Content-Type:
		if (_contentType != null) {
			GlobalContext.zput("/connection/response/headers/Content-Type", _contentType);
		}
		try {
			// Extract response:
			if (_operation == Operation.GET) {
				// Operation with body:
				if (contains(LIST_TYPES, _type)) {
					// Handle directory listing:
					if ((_path == null) || (_path.length() == 0)) {
						// Written back to _path, so the stat below also uses ".".
						_path = DEFAULT_PATH_FOR_NULL_DIRECTORY_LISTINGS;
					}
					// Each LsEntry becomes a plain map, so callers of the response body do not
					// depend on JSch types.
					List<Map<String, Object>> resp = buildDirectoryMap(_channelSftp.ls(_path));
					GlobalContext.zput("/connection/response/body", resp);
				} else {
					// The stream stays open for the caller to read; discard closes it.
					_responseInputStream = _channelSftp.get(_path);
					GlobalContext.zput("/connection/response/body", _responseInputStream);
				}
			} else {
				// Operation without body:
				GlobalContext.zput("/connection/response/body", null);
			}
			// File details:
			if (_operation != Operation.DELETE) {
				// DELETE is skipped because the path no longer exists. For a list-type GET or PUT
				// the size is the directory entry's own size.
				SftpATTRS	attr = _channelSftp.stat(_path);
				long size = attr.getSize();
				GlobalContext.zput("/connection/response/headers/Last-Modified", buildLastModifiedTime(attr));
				GlobalContext.zput("/connection/response/headers/Content-Length", size);
			}
		} catch (SftpException e) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond",
				    "this:{0} target:{1} exception:{2}",
				    new Object[] { this, _target, e }, e);
			}
			setException(e);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT: this:{0}", new Object[] { this });
		}
	}

	
	/**
	 * getMTime is in seconds since the epoch; multiplying by 1000L widens to long before the
	 * product, giving milliseconds for Date. For example, an mtime of 86400 becomes 86,400,000 ms.
	 * The result is formatted as an RFC 1123 date string.
	 */
	private String buildLastModifiedTime(SftpATTRS attr) {	
		long lastModifiedTime = 1000L * attr.getMTime();
		String	result = HttpDateFormat.getRef().getRFC1123Time(new Date(lastModifiedTime));
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildLastModifiedTime", "this:{0} lastModifiedTime:{1} result:{2}",
					new Object[]{this, lastModifiedTime, result});
		}
		return result;
	}

	
	/**
	 * Turns each listing entry, in the order the server returned them, into a map with keys name,
	 * size, lastModified (RFC 1123 string) and isDirectory.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> buildDirectoryMap(List<LsEntry> items) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildDirectoryMap", "ENTRY: this:{0} items:{1}", new Object[]{this, items});
		}
		// Translate response into a directory map
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (LsEntry item : items) {
			Map<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("name", item.getFilename());
			SftpATTRS	attr = item.getAttrs();
			long size = attr.getSize();
			itemMap.put("size", size);
			itemMap.put("lastModified", buildLastModifiedTime(attr));
			itemMap.put("isDirectory", attr.isDir());
			result.add(itemMap);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "buildDirectoryMap", "EXIT: this:{0} result:{1}", new Object[]{this, result});
		}
		return result;
	}

	
	/**
	 * Releases everything connect and respond opened. Close failures are only logged, so cleanup
	 * always continues. The channel is disconnected before the session that carries it, and both
	 * fields are nulled, so calling discard again does not disconnect them twice.
	 */
	@Override
	public void discard() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[]{this});
		}
		if (_responseInputStream != null) {
			try {
				_responseInputStream.close();
			} catch (IOException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} responseInputStream:{1} e:{2}",
							new Object[]{this, _responseInputStream, e}, e);
				}
			}
		}
		if (_requestOutputStream != null) {
			try {
				_requestOutputStream.close();
			} catch (IOException e) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} requestOutputStream:{1} e:{2}",
							new Object[]{this, _requestOutputStream, e}, e);
				}
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[] { this });
		}
		if (_channelSftp != null) {
			_channelSftp.disconnect();			
		}
		_channelSftp = null;
		if (_session != null) {
			_session.disconnect();
		}
		_session = null;
	}
	
	
	/**
	 * Sets every request field from the context. The url parameter overrides the target. Keyfile
	 * and knownHosts are loaded into _jsch before anything else. hostname and path come either
	 * both from the URI or both from parameters. Then the type suffix is resolved and normalized,
	 * the port is settled, and the credentials are read.
	 */
	private void parseRequestParameters() throws ConnectionException, URISyntaxException, JSchException {
		// Read target:
		Object targetObj = GlobalContext.zget("/connection/request/target", null);
		_target = (targetObj == null) ? null : targetObj.toString();
		String override = readStringParameter(URL, null);
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "parseRequestParameters", "this:{0} target:{1} override:{2}",
					new Object[]{this, _target, override});
		}
		if (override != null) {
			// An explicit url parameter wins over /connection/request/target.
			_target = override;
		}
		
		//Load Keyfile and knownHosts file if provided
    String keyfile = readStringParameter(KEYFILE, null);
    _passphrase = readStringParameter(PASSPHRASE, null);
    if(keyfile != null && !keyfile.isEmpty()){
      // The passphrase, which may be null, unlocks the private key file; addIdentity throws
      // JSchException if the key cannot be loaded.
      _jsch.addIdentity(keyfile, _passphrase);
      if (_logger.isLoggable(Level.FINER)) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "parseRequestParameters", "this: {0} Loaded keyfile {1}", new Object[] { this, keyfile});
      }
    }

    String knownHosts = readStringParameter(KNOWN_HOSTS, null);
    if(knownHosts != null && !knownHosts.isEmpty()){
      _jsch.setKnownHosts(knownHosts);
      if (_logger.isLoggable(Level.FINER)) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "parseRequestParameters", "this: {0} Loaded knownHosts file {1}", new Object[] { this, knownHosts});
      }
    }
    
		// Parse params:
		URI targetURI = new URI(_target);
		_hostname = readStringParameter(HOSTNAME, null);
		_path = readStringParameter(PATH, null);
		// Neither parameter set means both come from the URI. Both set means both replace it.
		// Exactly one set is rejected below.
		if ((_hostname == null) && (_path == null)) {
			// Full setting, per convention. These values may be defaulted
			// later ...
			_hostname = targetURI.getHost();
			_path = targetURI.getPath();
		} else if (_hostname == null) {
			// Partial configuration:
			// CWPZA2102: Invalid configuration: 'path' specified without 'hostname'.
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, 
					"parseRequestParameters", "CWPZA2102", null, null);
			throw new ConnectionException("Invalid configuration: 'path' specified without 'hostname'");
		} else if (_path == null) {
			// Partial configuration:
			// CWPZA2103: Invalid configuration: 'hostname' specified without 'path'.
			LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "parseRequestParameters",
			    "CWPZA2103", null, null);
			throw new ConnectionException("Invalid configuration: 'hostname' specified without 'path'");
		}
		// Check to see if there is a non-default type:
		String	typeParm;
		// Example: "/data/report;type=d" splits into "/data/report" and "d". The type parameter,
		// if present, still overrides the "d". Without the separator there is one segment, and the
		// default "i" applies.
		String[]	segments = _path.split(TYPE_SEPARATOR);
		int	PATH_SEGMENT = 0;
		int	TRANSFER_TYPE_SEGMENT = 1;
		if (segments.length == 1) {
			typeParm = readStringParameter(TYPE, DEFAULT_TYPE);
		} else {
			_path = segments[PATH_SEGMENT];
			typeParm = readStringParameter(TYPE, segments[TRANSFER_TYPE_SEGMENT]);
		}
		// Long names are normalized to short ones ("binary" to "i", "list" to "d"). Matching is
		// case-sensitive, so "I" or "LIST" throws.
		if (contains(BINARY_TYPES, typeParm)) {
			_type = BINARY_TYPES[TYPE_SHORTNAME_INDEX];
		} else if (contains(LIST_TYPES, typeParm)) {
			_type = LIST_TYPES[TYPE_SHORTNAME_INDEX];
		} else {
			// CWPZA2104: Invalid transfer type: {0}
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseRequestParameters",
					"CWPZA2104", new Object[] { typeParm }, null);
			throw new ConnectionException("Invalid transfer type: " + typeParm);
		}
		// Example: "/~/docs/a.txt" becomes "docs/a.txt", a relative path the channel resolves
		// against its current directory.
		if (_path.startsWith("/~/")) {
			_path = _path.substring(3);
		}
		// Port:
		_port = readIntegerParameter(PORT, "-1", "CWPZA2100");
		if (_port < 0) {
			_port = targetURI.getPort();
			if (_port < 0) {
				_port = DEFAULT_PORT;
			}
		}
		// Userid, password, and fingerprint:
		_userid = readStringParameter(USERID, null);
		_password = readStringParameter(PASSWORD, null);
		_fingerprint = readStringParameter(FINGERPRINT, null);
		// Only a value whose text equals "true", ignoring case, enables it; any other value gives
		// false.
		_ignoreFingerprint = readBooleanParameter(IGNORE_FINGERPRINT, IGNORE_FINGERPRINT_DEFAULT);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this: {0} Parsed target {1} host: {2} path: {3}"
			    + " port: {4} userid: {5} fingerprint: {6} ignoreFingerprint: {7}",
			    new Object[] { this, _target, _hostname, _path, _port, _userid, _fingerprint, _ignoreFingerprint });
		}
	}


	/**
	 * This function ensures that the directory structure on the target host
	 * supports the path supplied in the request. It does this by ensuring all of
	 * the directories on the path exist. If the directory doesn't exist then it
	 * is created. If the directory doesn't exist and a file of the same name
	 * does, then an exception is thrown.
	 * 
	 * @param path
	 * @throws SftpException
	 * @throws ConnectionException
	 */
	protected void prepareDirectoryStructure(String path, ChannelSftp channelSftp) throws SftpException, ConnectionException {
		// Every segment except the last is a parent directory, created in order from the top.
		// Example: "/a/b/c.txt" splits into "", "a", "b", "c.txt". The empty first segment becomes
		// "/", then "/a" and "/a/b" are checked. A path with no '/' has one segment and nothing is
		// checked.
		String[]	directories = path.split("/");
		StringBuilder	subdir = new StringBuilder();
		for (int i=0; i<directories.length-1; i++) {
			subdir.append(directories[i]);
			String	nextDir = subdir.toString();
			if (nextDir.length() == 0) {
				// The empty segment before a leading '/' is the root:
				subdir.append("/");
				continue;
			}
			boolean	needsCreating = false;
			try {
				SftpATTRS	attr = channelSftp.stat(nextDir);
				if (!attr.isDir()) {
					// Thrown inside the try but not caught there, since that catch handles only
					// SftpException; it reaches connect's ConnectionException handler.
					throw new ConnectionException("Cannot create "+path+" since "+nextDir+" exists, and is a file");
				}
			} catch (SftpException e) {
				// Only a missing entry leads to mkdir; permission and other SFTP errors propagate
				// unchanged.
				if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
					// Doesn't exist ...
					needsCreating = true;
				} else {
					// Other exception - re-throw:
					throw e;
				}
			}
			if (needsCreating) {
				channelSftp.mkdir(nextDir);
			}
			// The separator is appended after each checked directory, so the next segment extends
			// the path, as in "/a" then "/a/b".
			subdir.append("/");
		}
	}

	
	private String readStringParameter(String parmName, String defaultValue) {
		// Protocol parameters live under /connection/request/protocol/<name>. Non-string values
		// are converted with toString, and a null default stays null.
		Object	value = GlobalContext.zget("/connection/request/protocol/"+parmName, defaultValue);
		return (value == null) ? null : value.toString();
	}
	
	
	private boolean readBooleanParameter(String parmName, boolean defaultValue) {
		Object	value = GlobalContext.zget("/connection/request/protocol/"+parmName, defaultValue);
		// The boolean default is boxed and passed to zget, and its text "true" or "false" takes
		// the same comparison as a stored value.
		return value.toString().equalsIgnoreCase("true");
	}
	
	
	private int readIntegerParameter(String parmName, String defaultValue, String errorMessageKey) throws ConnectionException {
		Object	value = GlobalContext.zget("/connection/request/protocol/"+parmName, defaultValue);
		try {
			// The default is passed as a string such as "-1", so it goes through the same parsing
			// as a configured value.
			return Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readIntegerParameter", 
					errorMessageKey, new Object[] { value }, e);
			// The message key names the log message, and the ConnectionException carries the
			// parameter name and the rejected value.
			throw new ConnectionException("Invalid "+parmName+" property:"+value, e);
		}
	}
	
	
	/**
	 * Compares with equals on each array element, so the match is case-sensitive and a null value
	 * returns false.
	 */
	private static boolean contains(Object[] objects, String value) {
		for (Object obj : objects) {
			if (obj.equals(value)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Failures are reported by making the exception the response body rather than by throwing.
	 */
	private final void setException(Exception e) {
		GlobalContext.zput("/connection/response/body", e);
	}

	
	/**
	 * Answers JSch's authentication prompts from preset values without user interaction. A
	 * password or passphrase prompt is accepted only when that value is set. A host-key
	 * confirmation is accepted when fingerprint checking is off, or when a well-formed fingerprint
	 * appears in the prompt message.
	 */
	private static class LocalUserInfo implements UserInfo {
		private String password = null;
		private String fingerprint = null;
		private String passphrase = null;
		private boolean ignoreFingerprint = false;
		/**
		 * Cached by setup and setFingerPrint so that promptYesNo does not re-run the pattern
		 * check.
		 */
		private boolean fingerprintValid = false;
		
		public LocalUserInfo() { }
		
		public LocalUserInfo(String p) { setup(p, null, null, false); }
		
		public LocalUserInfo(String p, String f) { setup(p, f, null, false); }
		
		/**
		 * The constructor connect uses: password, expected host-key fingerprint, key passphrase,
		 * and whether to skip the fingerprint check.
		 */
		public LocalUserInfo(String p, String f, String ph, boolean i) { setup(p, f, ph, i); }
		
		private void setup(String p, String f, String phrase, boolean i) {
			password = p;
			fingerprint = f;
			passphrase = phrase;
			ignoreFingerprint = i;
			fingerprintValid = fingerprintValid();
		}

		public void setPassword(String p) { password = p; }
		
		public void setFingerPrint(String f) {
			fingerprint = f;
			fingerprintValid = fingerprintValid();
		}

    public void setPassphrase(String p) { passphrase = p; }

		public void setIgnoreFingerprint(boolean i) { ignoreFingerprint = i; }
		
		public String getFingerprint() { return fingerprint; }
		
		public boolean getIgnoreFingerprint() { return ignoreFingerprint; }
		
		public String getPassphrase() { return passphrase; }

		public String getPassword() { return password; }

		public boolean promptPassword(String message) { return (password != null); }

		public boolean promptPassphrase(String message) { return (passphrase != null); }
		
		public boolean promptYesNo(String message) {
			// With ignoreFingerprint false, the host is accepted only when the configured
			// fingerprint text occurs in the message JSch shows; a null or malformed fingerprint
			// always rejects it.
			return ignoreFingerprint || (fingerprintValid && (message.indexOf(fingerprint) >= 0)); 
		}

		/**
		 * Messages from JSch are discarded.
		 */
		public void showMessage(String message) { }
		
		private boolean fingerprintValid() {
			boolean		valid = (fingerprint != null) && (fingerprint != "");
			if (valid) {
				// Sixteen two-digit hex groups separated by colons, 47 characters in all, checked
				// after lower-casing. An empty string fails this pattern.
				valid &= fingerprint.toLowerCase().matches("(\\p{XDigit}{2}:){15}\\p{XDigit}{2}");
			}
			return valid;
		}
	}
}
