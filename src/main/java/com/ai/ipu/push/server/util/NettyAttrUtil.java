/*
 * Stores per-connection MQTT session data as Netty channel attributes and removes a closed
 * connection's entries from MqttEntityManager. The attributes live on the channel and go away with
 * it. saveKeepAlive also installs the read timeout that drops a silent client.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;

import io.netty.channel.Channel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.AttributeKey;

import java.util.concurrent.TimeUnit;

public class NettyAttrUtil {

	/**
	 * AttributeKey.valueOf returns the same key for the same name anywhere in the process, so any
	 * code using "clientId" reads these values.
	 */
	private static final AttributeKey<String> ATTR_KEY_CLIENT_ID = AttributeKey.valueOf("clientId");

	private static final AttributeKey<Boolean> ATTR_KEY_CLEAN_SESSION = AttributeKey.valueOf("cleanSession");

	private static final AttributeKey<String> ATTR_KEY_USER_NAME = AttributeKey.valueOf("userName");

	private static final AttributeKey<Integer> ATTR_KEY_KEEP_ALIVE = AttributeKey.valueOf("keepAlive");

	public static void saveClientId(Channel channel, String clientId) {
		channel.attr(ATTR_KEY_CLIENT_ID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		return channel.attr(ATTR_KEY_CLIENT_ID).get();
	}

	public static void saveCleanSession(Channel channel, boolean cleanSession) {
		channel.attr(ATTR_KEY_CLEAN_SESSION).set(cleanSession);
	}

	public static void saveUserName(Channel channel, String userName) {
		channel.attr(ATTR_KEY_USER_NAME).set(userName);
	}

	/** A client silent for 1.5 times its keep-alive is dropped by a ReadTimeoutHandler at the head of the pipeline. */
	public static void saveKeepAlive(Channel channel, int keepAlive) {
		channel.attr(ATTR_KEY_KEEP_ALIVE).set(keepAlive);
		// Example: keepAlive 10 gives 15000 ms. A keepAlive of 0 means none, so no timeout handler
		// is added.
		if (keepAlive > 0) {
			// addFirst puts the timeout ahead of the decoder, so any bytes read, a PINGREQ
			// included, restart the timer.
			channel.pipeline().addFirst(new ReadTimeoutHandler(keepAlive * 1500L, TimeUnit.MILLISECONDS));
		}
	}

	/** Drops the channel's client entry and takes the channel off every topic; the attributes stay. */
	public static void releaseClient(Channel channel) {
		String clientId = takeClientId(channel);
		// A channel closed before a client id was saved on it has no id; only its topic
		// memberships are cleared.
		if (clientId != null) {
			MqttEntityManager.getChannelEntitys().remove(clientId);
		}
		// Every topic is scanned because no per-channel list of subscriptions is kept.
		for (TopicEntity topicEntity : MqttEntityManager.getTopicEntitys().values()) {
			topicEntity.getChannels().remove(channel);
		}
	}
}
