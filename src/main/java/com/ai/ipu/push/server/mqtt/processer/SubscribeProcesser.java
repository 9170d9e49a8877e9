/*
 * Handles an MQTT SUBSCRIBE from a registered client and replies with a SUBACK. An unregistered
 * channel gets a disconnect message instead. Each requested topic is registered against the
 * channel in MqttEntityManager, and the QoS the client asked for is granted unchanged. The granted
 * levels keep the order of the request, matching MQTT's rule that SUBACK entries line up with the
 * filters. The size of the topic map is logged at every multiple of 1000.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class SubscribeProcesser implements IMqttProcesser {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

	@Override
	public MqttMessage process(MqttMessage message, Channel channel) {

		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		if (channelEntity == null) {
			return NettyMqttUtil.getMqttDisconnectMessage(message);
		}

		MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
		List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();

		List<Integer> grantedQoSLevels = new ArrayList<Integer>(topicFilters.size());

		if (topicFilters != null) {
			for (MqttTopicSubscription topicSubscription : topicFilters) {
				// 直接使用客户端请求的QoS级别
				grantedQoSLevels.add(topicSubscription.qualityOfService().value());
				final String topic = topicSubscription.topicName();

				// Registration uses the raw topic name, and wildcard characters are passed through
				// as they are.
				MqttEntityManager.registerTopic(channel, topic);
			}
		}

		MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);

		ConcurrentMap<String, TopicEntity> topicMap = MqttEntityManager.getTopicEntitys();

		// The modulo check also holds for an empty map, since 0 % 1000 is 0, so that case logs
		// too.
		if (null != topicMap && 0 == topicMap.size() % 1000) {

			log.info("###12###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###" + topicMap.size() + "###" + System.currentTimeMillis());

		}

		// The SUBACK is built from the subscribe message together with the granted list.
		MqttSubAckMessage subAckMessage = NettyMqttUtil.createMqttSubAckMessage(msg, payload);

		return subAckMessage;
	}

}
