/*
 * Handles an MQTT UNSUBSCRIBE from a registered client by removing each listed topic from this
 * channel in MqttEntityManager and returning an UNSUBACK. A channel without a registered entity
 * gets a disconnect message instead.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements IMqttProcesser {

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		if (channelEntity == null) {
			return NettyMqttUtil.getMqttDisconnectMessage(msg);
		}
		MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
		List<String> topics = unsubscribeMessage.payload().topics();
		// Topics are removed one at a time in request order. No result from each removal is
		// checked, so the UNSUBACK is sent whatever each removal did.
		for (String topic : topics) {
			MqttEntityManager.unregisterTopic(channel, topic);
		}

		MqttUnsubAckMessage unsubAckMessage = NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);

		return unsubAckMessage;
	}

}
