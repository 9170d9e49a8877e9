/*
 * Closes every MQTT connection registered in MqttEntityManager by passing each channel to the
 * DISCONNECT processer with a null message. It then returns a fixed success message, and params is
 * never read.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.concurrent.ConcurrentMap;

/**
 * 断开所有MQTT连接
 */
public class DisconnectAllAction implements IPushAction {

	@Override
	public IData doAction(IData params) {
		IMqttProcesser processer = MqttProcesserManager.getProcesser(MqttMessageType.DISCONNECT);

		ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
		// The loop walks the live concurrent map, so entries removed by the processer during the
		// loop do not break iteration.
		for (ChannelEntity channelEntity : channelEntityMap.values())
		{
			Channel channel = channelEntity.getChannel();
			processer.process(null, channel);
		}
		IData result = new DataMap();
		result.put("msg", "断开所有连接的任务成功");
		return result;
	}
}
