/*
 * Supplies the handlers for a client's publish: the shared DefaultTopicResponse, or a new instance
 * of a class named by configuration.
 */
package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.topic.impl.DefaultTopicResponse;

public class TopicResponseManager {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(TopicResponseManager.class);

	private static final ITopicResponse defaultTopicResponse = new DefaultTopicResponse();

	public static ITopicResponse getDefaultTopicResponse() {
		return defaultTopicResponse;
	}

	/** An instance of the configured class, or null (logged) when it can't be made. */
	public static ITopicResponse createTopicResponse(String className) {
		try {
			// The class needs an accessible no-argument constructor. Any failure, such as a
			// missing class or one that isn't an ITopicResponse, is logged and returns null, so
			// callers must check for null.
			return (ITopicResponse) Class.forName(className).newInstance();
		} catch (Exception e) {
			log.error("topic响应类[" + className + "]创建异常", e);
			return null;
		}
	}
}
