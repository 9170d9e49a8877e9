/*
 * Keeps the process-wide MQTT state in static concurrent maps. One maps a client id to its channel
 * entity and the other maps a topic name to the set of subscribed channels, and a counter tracks
 * received messages. Handlers register and look up clients and topics here from any event-loop
 * thread, and NettyAttrUtil.releaseClient removes a closed channel from both maps.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class MqttEntityManager {

	private static final ConcurrentMap<String, ChannelEntity> channelEntitys = new ConcurrentHashMap<String, ChannelEntity>();

	private static final ConcurrentMap<String, TopicEntity> topicEntitys = new ConcurrentHashMap<String, TopicEntity>();

	private static final MessageCounter messageCounter = new MessageCounter();

	public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
		return channelEntitys;
	}

	/** The client's entity; null for an unknown or null client id. */
	public static ChannelEntity getChannelEntity(String clientId) {
		// ConcurrentHashMap throws NullPointerException for a null key, so a null id is answered
		// with null before the lookup.
		return clientId == null ? null : channelEntitys.get(clientId);
	}

	public static void registerClienId(String clientId, Channel channel) {
		// Registering an id again replaces its entry, so only the newest channel is kept for that
		// id.
		channelEntitys.put(clientId, new ChannelEntity(channel));
	}

	public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
		return topicEntitys;
	}

	public static TopicEntity getTopicEntity(String topic) {
		return topic == null ? null : topicEntitys.get(topic);
	}

	public static void registerTopic(Channel channel, String topic) {
		TopicEntity topicEntity = topicEntitys.get(topic);
		if (topicEntity == null) {
			// putIfAbsent and then get: when two threads add the same topic at once, both get the
			// one entity that won, so neither subscription is lost.
			topicEntitys.putIfAbsent(topic, new TopicEntity());
			topicEntity = topicEntitys.get(topic);
		}
		topicEntity.getChannels().add(channel);
	}

	public static void unregisterTopic(Channel channel, String topic) {
		TopicEntity topicEntity = getTopicEntity(topic);
		if (topicEntity != null) {
			// The topic entity stays in the map even when its last channel leaves.
			topicEntity.getChannels().remove(channel);
		}
	}

	public static MessageCounter getMessageCounter() {
		return messageCounter;
	}

	/** Counts the messages received. */
	public static class MessageCounter {

		private final AtomicLong receiveCount = new AtomicLong();

		public long addAndGetReceiveCount() {
			return receiveCount.incrementAndGet();
		}

		public Long getReceiveCount() {
			return receiveCount.get();
		}
	}
}
