/* Stand-in for the maker's utility library (not served): the members this project calls. */
package com.ai.ipu.basic.util;

public class IpuUtility {

	/** Never returns: throws a RuntimeException with the message. */
	public static void error(String message) {
		throw new RuntimeException(message);
	}

	/** The message of the innermost cause. */
	public static String getBottomMessage(Throwable t) {
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t.getMessage();
	}
}
