/*
 * Set of channels subscribed to one topic; it is concurrent so subscribe, unsubscribe and delivery
 * can run on different threads.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

public class TopicEntity {

	private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

	/** The channels subscribed to the topic. */
	public ConcurrentSet<Channel> getChannels() {
		return channels;
	}
}
