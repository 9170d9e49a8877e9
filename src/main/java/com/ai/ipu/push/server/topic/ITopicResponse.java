package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public interface ITopicResponse {

	/** Handles a client's publish to the topic. */
	void doResponse(String topic, Channel channel, MqttPublishMessage message) throws Exception;
}
