package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface IMqttProcesser {

	/** Handles the message from the channel; returns the answer to write, or null. */
	MqttMessage process(MqttMessage msg, Channel channel);
}
