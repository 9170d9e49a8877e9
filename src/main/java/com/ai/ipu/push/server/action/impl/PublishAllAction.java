/*
 * Sends the msg parameter as an MQTT publish on topic "all" to each registered channel that is
 * still open. The fixed success reply returns without waiting for any write to finish.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.concurrent.ConcurrentMap;

/**
 * 推送消息给所有人
 */
public class PublishAllAction implements IPushAction {

	@Override
	public IData doAction(IData params) {
        String content = params.getString("msg");

        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        for (ChannelEntity channelEntity : channelEntityMap.values()) {
        	Channel channel = channelEntity.getChannel();
			//消息id
			int messageId = IpUtil.getRemotePort(channel);
			MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage("all", messageId, content);
			if (channel.isOpen()) {
				// The write is asynchronous, and CLOSE_ON_FAILURE closes this channel if it fails.
				channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
        }

        IData result = new DataMap();
        result.put("msg", "推送消息给所有人的任务成功");
        return result;
	}

}
