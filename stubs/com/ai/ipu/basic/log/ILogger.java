/* Stand-in for the maker's logging library (not served): the members this project calls. */
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String message);

	void info(String message);

	void error(String message);

	void error(String message, Throwable t);
}
