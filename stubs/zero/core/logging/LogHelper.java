// Stand-in for the Zero runtime (WebSphere sMash): its logging helper, written from the calls of SftpTransport.
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The <b>LogHelper</b> logs through the given logger, so that a message key is
 * resolved in the logger's resource bundle and {0} is filled from params.
 */
public class LogHelper {
	public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object[] params) {
		log(logger, level, sourceClass, sourceMethod, msg, params, null);
	}

	public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object[] params,
			Throwable thrown) {
		if (logger.isLoggable(level)) {
			LogRecord	record = new LogRecord(level, msg);
			record.setLoggerName(logger.getName());
			record.setResourceBundle(logger.getResourceBundle());
			record.setResourceBundleName(logger.getResourceBundleName());
			record.setSourceClassName(sourceClass);
			record.setSourceMethodName(sourceMethod);
			record.setParameters(params);
			record.setThrown(thrown);
			logger.log(record);
		}
	}
}
