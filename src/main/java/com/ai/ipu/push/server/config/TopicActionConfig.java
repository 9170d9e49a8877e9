package com.ai.ipu.push.server.config;

public class TopicActionConfig {

	/** The class named by topic.&lt;prefix&gt;, or null. */
	public static String getClass(String prefix) {
		return PushConfig.getValue("topic." + prefix);
	}
}
