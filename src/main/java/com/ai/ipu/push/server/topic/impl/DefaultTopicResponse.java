/*
 * Reads the publish payload as UTF-8 text and sends each subscriber of the topic a new QoS 0
 * publish carrying it.
 */
package com.ai.ipu.push.server.topic.impl;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * Delivers a client's publish to every open channel subscribed to the topic.
 */
public class DefaultTopicResponse implements ITopicResponse {

	@Override
	public void doResponse(String topic, Channel channel, MqttPublishMessage message) throws Exception {
		String content;
		// The incoming message is released in finally, so its buffer is freed even if decoding
		// throws; each subscriber later gets a buffer of its own.
		try {
			content = NettyMqttUtil.transByteBufToString(message.payload());
		} finally {
			message.release();
		}
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		// No channel ever subscribed to this topic, so there is nothing to deliver.
		if (topicEntity == null) {
			return;
		}
		for (Channel chn : topicEntity.getChannels()) {
			MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, IpUtil.getRemotePort(chn), content);
			if (chn.isOpen()) {
				// A failed write closes only that subscriber's channel; the loop still writes to
				// the others.
				chn.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		}
	}
}
