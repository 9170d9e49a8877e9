/*
 * Disconnects the one client named by the client_id parameter. Its local channel, if registered,
 * is closed through the DISCONNECT processer. In cluster mode the client's route entry is also
 * removed from ServerRouteManager. The reply always names the client id and reports success,
 * whether or not a local connection existed.
 */
package com.ai.ipu.push.server.action.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

/**
 * 断开mqtt特定客户端
 */
public class DisconnectByIdAction implements IPushAction {
    final transient ILogger log = IpuLoggerFactory.createLogger(getClass());

    @Override
    public IData doAction(IData params) {
        String clientId = params.getString("client_id");
        // A local connection, if there is one, is closed first, through the DISCONNECT processer
        // with a null message.
        IMqttProcesser processer = MqttProcesserManager.getProcesser(MqttMessageType.DISCONNECT);

        // A null entity means there is no local connection here, but the cluster route is still
        // removed below.
        ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
        if (channelEntity != null) {
            Channel channel = channelEntity.getChannel();
            processer.process(null, channel);
        }

        try
        {
            // A failure while checking cluster mode or unregistering the route is only logged, so
            // the success reply is still returned.
            if(PushConfig.isCluster()){
                //将连接关系先去掉。
                ServerRouteManager.unregisterRouteServer(clientId);
            }
        } catch (Exception e)
        {
            log.error("判断是否集群模式异常", e);
        }
        IData result = new DataMap();
        result.put("msg", "断开任务成功[" + clientId + "]");

        return result;
    }
}
