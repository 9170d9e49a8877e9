/*
 * Builds the MQTT messages the server sends and turns a ByteBuf into a UTF-8 string. Every fixed
 * header has QoS 0, no dup or retain flag and remaining length 0. SUBACK and UNSUBACK copy the
 * message id of the request they answer.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.util.CharsetUtil;

import java.io.UnsupportedEncodingException;

public class NettyMqttUtil {

	private static MqttFixedHeader fixedHeader(MqttMessageType type) {
		// The 0 here isn't written as is; MqttEncoder works out the real remaining length when it
		// encodes.
		return new MqttFixedHeader(type, false, MqttQoS.AT_MOST_ONCE, false, 0);
	}

	/** A QoS 0 publish with a UTF-8 payload. */
	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId, String content) {
		// copiedBuffer makes a new buffer on each call, so every message built here owns its
		// payload.
		return new MqttPublishMessage(fixedHeader(MqttMessageType.PUBLISH), new MqttPublishVariableHeader(topic, messageId),
				Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
	}

	public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		return new MqttConnAckMessage(fixedHeader(MqttMessageType.CONNACK), new MqttConnAckVariableHeader(returnCode, sessionPresent));
	}

	public static MqttMessage getMqttDisconnectMessage(MqttMessage msg) {
		return new MqttMessage(fixedHeader(MqttMessageType.DISCONNECT));
	}

	public static MqttMessage getMqttPingRespMessage(MqttMessage msg) {
		return new MqttMessage(fixedHeader(MqttMessageType.PINGRESP));
	}

	public static MqttSubAckMessage createMqttSubAckMessage(MqttSubscribeMessage subscribe, MqttSubAckPayload payload) {
		// Echoing the SUBSCRIBE id lets the client match this SUBACK to its request; the payload
		// carries the granted QoS values.
		return new MqttSubAckMessage(fixedHeader(MqttMessageType.SUBACK), MqttMessageIdVariableHeader.from(subscribe.variableHeader().messageId()), payload);
	}

	public static MqttUnsubAckMessage createMqttUnsubAckMessage(MqttUnsubscribeMessage unsubscribe) {
		return new MqttUnsubAckMessage(fixedHeader(MqttMessageType.UNSUBACK), MqttMessageIdVariableHeader.from(unsubscribe.variableHeader().messageId()));
	}

	public static String transByteBufToString(ByteBuf buf) throws UnsupportedEncodingException {
		// readBytes advances the reader index, so the buffer has no readable bytes afterwards and
		// a second call returns "".
		byte[] bytes = new byte[buf.readableBytes()];
		buf.readBytes(bytes);
		// Every JVM supports UTF-8, so the declared UnsupportedEncodingException is not thrown for
		// this name.
		return new String(bytes, "UTF-8");
	}
}
