/*
 * Subscribes the connected client named by clientId to the topic parameter through
 * MqttEntityManager.registerTopic. The reply, under X_RESULT_INFO, reports either success with the
 * topic or that the client has no connection.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

/**
 * 根据clientId订阅主题
 *
 */
public class SubscribeByIdAction implements IPushAction {
	@Override
	public IData doAction(IData params) {
        String clientId = params.getString("clientId");
        String topic = params.getString("topic");
        if (topic == null) {
            IpuUtility.error("参数异常：订阅主题为空!");
        }
        IData result = new DataMap();
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        // An unregistered client gets only an informational reply, and no topic is registered.
        if (channelEntity == null) {
            result.put("X_RESULT_INFO", clientId + "客户端无连接状态");
        } else {
            MqttEntityManager.registerTopic(channelEntity.getChannel(), topic);
            result.put("X_RESULT_INFO", clientId + "订阅主题成功:" + topic);
        }
        return result;
	}
}
