/*
 * Handles an inbound MQTT PUBLISH. The client id stored on the channel must map to a registered
 * entity; otherwise a disconnect message is returned. Messages are then split by QoS level. For
 * QoS 0 the message is counted, sometimes logged, and handed to a topic responder. The responder
 * class is looked up from the topic, or from its part before the first hyphen, and the default
 * responder is used when no class is configured. process always returns null on this path, so no
 * acknowledgement is sent from here.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

public class PublishProcesser implements IMqttProcesser {

	private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

	@Override
	public MqttMessage process(MqttMessage msg, Channel channel) {
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		if (channelEntity == null) {
			return NettyMqttUtil.getMqttDisconnectMessage(msg);
		}

		MqttQoS qos = msg.fixedHeader().qosLevel();
		
		// The QoS level comes from the fixed header, and each level goes to its own handler.
		switch (qos) {
		   case AT_MOST_ONCE:
			 receivedPublishQos0(channel, msg);
			   break;
		   case AT_LEAST_ONCE:
			 receivedPublishQos1(channel, msg);
		     break;
		   case EXACTLY_ONCE:
		     receivedPublishQos2(channel, msg);
		     break;
		   default:
		     break;
		}
		return null;
	}
	
	private void receivedPublishQos0(Channel channel, MqttMessage msg) {
		
		MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
		MqttEntityManager.getMessageCounter().addAndGetReceiveCount();
		// Logs the payload when the receive count reaches a multiple of 1000, or on every message
		// when logging is enabled. The payload is logged from a copy so the original buffer is not
		// consumed.
		if (0 == MqttEntityManager.getMessageCounter().getReceiveCount().intValue() % 1000 || PushConfig.getEnableLog()) {
			try {
				log.info("###10###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###" + MqttEntityManager.getMessageCounter().getReceiveCount() + "###"
						+ NettyMqttUtil.transByteBufToString(publishMessage.payload().copy()) + "###" + System.currentTimeMillis());
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}

		String topic = publishMessage.variableHeader().topicName();
		try {
			String responseClazzName;
			// A hyphen after the first character splits the topic, so "news-42" looks up "news". A
			// topic such as "-abc" or "news" looks up the whole topic.
			if (topic != null && topic.indexOf("-") > 0) {
				responseClazzName = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
			} else {
				responseClazzName = TopicActionConfig.getClass(topic);
			}

			// A null or empty class name means no mapping was configured, so the default
			// responder, if there is one, handles the message.
			if (responseClazzName == null || "".equals(responseClazzName)) {

				// 未找到配置类
				ITopicResponse topicResponse = TopicResponseManager.getDefaultTopicResponse();
				if (topicResponse != null) {
					// Each responder receives a copy of the publish message rather than the
					// instance held by this handler.
					topicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			} else {
				ITopicResponse topicResponse = TopicResponseManager.createTopicResponse(responseClazzName);
				if (topicResponse != null) {
					topicResponse.doResponse(topic, channel, publishMessage.copy());
				}
			}
		} catch (Exception e) {
			// Responder errors are logged and swallowed, so one bad topic handler does not break
			// the channel.
			log.error(MqttServer.getMqttPort() + " topic定制化异常", e);
		}
	}

    private void receivedPublishQos1(Channel channel, MqttMessage msg) {
	}
	
	private void receivedPublishQos2(Channel channel, MqttMessage msg) {
	}

}
