package com.ai.ipu.push.server.config;

public class PushActionConfig {

	/** The class named by action.&lt;name&gt;, or null. */
	public static String getClass(String action) {
		return PushConfig.getValue("action." + action);
	}
}
