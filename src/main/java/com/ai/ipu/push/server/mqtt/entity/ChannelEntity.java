/*
 * Wraps the channel a registered client id is connected on, as stored in MqttEntityManager.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;

public class ChannelEntity {

	private final Channel channel;

	public ChannelEntity(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}
}
