/*
 * Dispatches MQTT message types to one shared processor instance each. The map is filled once in
 * the static block and then wrapped read-only, so processors must hold no per-connection state.
 * getProcesser returns null for any type not listed, such as PUBACK.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MqttProcesserManager {
	private static final Map<MqttMessageType, IMqttProcesser> processers;
	static {
		Map<MqttMessageType, IMqttProcesser> map = new HashMap<MqttMessageType, IMqttProcesser>(6);
		map.put(MqttMessageType.CONNECT, new ConnectProcesser());
		map.put(MqttMessageType.PUBLISH, new PublishProcesser());
		map.put(MqttMessageType.SUBSCRIBE, new SubscribeProcesser());
		map.put(MqttMessageType.UNSUBSCRIBE, new UnsubscribeProcesser());
		map.put(MqttMessageType.PINGREQ, new PingReqProcesser());
		map.put(MqttMessageType.DISCONNECT, new DisconnectProcesser());
		processers = Collections.unmodifiableMap(map);
	}

	public static IMqttProcesser getProcesser(MqttMessageType type) {
		return processers.get(type);
	}
}
