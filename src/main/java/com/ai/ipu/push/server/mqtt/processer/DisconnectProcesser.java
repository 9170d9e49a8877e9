/*
 * Handles an MQTT DISCONNECT by releasing the client binding stored on the channel, closing the
 * channel, and returning no reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		NettyAttrUtil.releaseClient(channel);
		// 断开连接
		channel.close();
		return null;
	}

}
