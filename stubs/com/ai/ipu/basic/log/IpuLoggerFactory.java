/* Stand-in for the maker's logging library (not served): hands on to log4j 1.2. */
package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

/**
 * Each logger passes every call straight to the log4j 1.2 Logger of that name.
 */
public class IpuLoggerFactory {

	public static ILogger createLogger(Class<?> clazz) {
		return createLogger(clazz.getName());
	}

	public static ILogger createLogger(String name) {
		final Logger logger = Logger.getLogger(name);
		return new ILogger() {
			public void debug(String message) {
				logger.debug(message);
			}

			public void info(String message) {
				logger.info(message);
			}

			public void error(String message) {
				logger.error(message);
			}

			public void error(String message, Throwable t) {
				logger.error(message, t);
			}
		};
	}
}
