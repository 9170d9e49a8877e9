/*
 * Publishes the msg parameter to each channel subscribed to the topic parameter, using the topic
 * as the publish topic. Each write is handed to the PushActionManager thread pool, so the success
 * reply can return before any message is sent.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.util.internal.ConcurrentSet;

/**
 * 推送消息给指定主题
 */
public class PublishByTopicAction implements IPushAction {

	@Override
	public IData doAction(IData params) {
        final String content = params.getString("msg");
        final String topic = params.getString("topic");
        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);

        // For an unknown topic the caller gets null instead of a result map.
        if (topicEntity == null)
            return null;
        
        ConcurrentSet<Channel> channels = topicEntity.getChannels();
		for (final Channel chn : channels)
		{
			// content, topic and chn are final so the anonymous task can capture them. Each task
			// computes its message id from its own channel's remote port and writes only if that
			// channel is open.
			PushActionManager.executeActionByThreadPool(new Runnable() {
				@Override
				public void run() {
	        		//消息id
	        		int messageId = IpUtil.getRemotePort(chn);
	        		MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content);
	        		if (chn.isOpen()) {
	        			chn.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
	        		}
				}
			});
		}
		
        IData result = new DataMap();
        result.put("msg", "推送消息给指定主题的任务成功");
        return result;
	}

}
