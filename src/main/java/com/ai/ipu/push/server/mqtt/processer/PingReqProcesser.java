/*
 * Answers an MQTT PINGREQ. A channel whose stored client id has no entity in MqttEntityManager
 * gets a disconnect message back instead of a PINGRESP. A registered client gets a PINGRESP, with
 * a debug line logged when debug is on.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

public class PingReqProcesser implements IMqttProcesser {

	protected final Logger logger = Logger.getLogger(PingReqProcesser.class);

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		if (channelEntity == null) {
			return NettyMqttUtil.getMqttDisconnectMessage(msg);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("clientId[" + clientId + "],Channel[" + channel + "]接收到心跳包~");
		}
		return NettyMqttUtil.getMqttPingRespMessage(msg);
	}

}
