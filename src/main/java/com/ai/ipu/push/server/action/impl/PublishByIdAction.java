/*
 * Publishes the msg parameter to the single client named by clientId, using that client id as the
 * publish topic. The reply reports success whenever the client is registered, even if its channel
 * is closed and nothing is written. If the client is not registered, the reply reports failure and
 * names the id.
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

/**
 * 推送消息给某人
 */
public class PublishByIdAction implements IPushAction {

	@Override
	public IData doAction(IData params) {
        String content = params.getString("msg");
        String clientId = params.getString("clientId");
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);

        if (channelEntity != null) {
        	Channel channel = channelEntity.getChannel();
			//消息id
			int messageId = IpUtil.getRemotePort(channel);
			MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(clientId, messageId, content);
			if (channel.isOpen()) {
				// The write is asynchronous, and a failed write closes the channel.
				channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
	        IData result = new DataMap();
	        result.put("msg", "推送消息给指定人的任务成功");
			return result;
        } else {
            IData result = new DataMap();
            result.put("msg", "推送消息给指定人的任务失败：[" + clientId + "]客户端不存在");
            return result;
        }
	}

}
