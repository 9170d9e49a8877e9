/*
 * Routes decoded MQTT messages to a processor chosen by message type and writes back whatever
 * reply that processor returns. A DISCONNECT reply closes the connection after it is written; any
 * other reply closes it only if the write fails. When a channel goes inactive, its client binding
 * is released through NettyAttrUtil, and a disconnect record is sent over UDP if a log host and
 * port are configured. Exceptions are printed and the channel is closed, with a PINGRESP attempted
 * first for read timeouts.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Marked sharable, so one instance may serve many channels; its only field, isDebug, is private,
 * starts false and is never assigned anywhere else.
 */
@ChannelHandler.Sharable
public class NettyMqttServerHandler extends ChannelInboundHandlerAdapter {
	static final transient ILogger log = IpuLoggerFactory.createLogger(NettyMqttServerHandler.class.getName());
	private boolean isDebug=false;//简化日志
	
	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
		super.channelRegistered(ctx);
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		if(isDebug)log.debug("连上可用连接：[ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel())+" ,channel:"+ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// Runs after the superclass call, so later handlers see the inactive event first; only
		// then is the client tied to this channel released.
		NettyAttrUtil.releaseClient(ctx.channel());
		logDisconnect(ctx.channel());
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
		// Assumes an MQTT decoder earlier in the pipeline; any other message type would fail this
		// cast.
		MqttMessage msg = (MqttMessage) message;
		
		if (msg == null || msg.fixedHeader() == null) {
			return;
		}
		// Types with no registered processor are dropped silently, with no reply.
		IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
		if (processer == null) {
			return;
		}
		
		if(isDebug)log.debug("[channelRead][ClientId]:"+NettyAttrUtil.takeClientId(ctx.channel())+",channel:"+ctx.channel());

		MqttMessage mqttMessage = processer.process(msg,ctx.channel());
		
		// A null reply means the processor has nothing to send back.
		if (mqttMessage == null )
		{
			return;
		}
		
		
		// 若未断开，则检测连接是否可用
		if(mqttMessage.fixedHeader().messageType()==MqttMessageType.DISCONNECT){
			ctx.write(mqttMessage).addListener(ChannelFutureListener.CLOSE);
		} 
		else
		{
			// Writes are only queued here; channelReadComplete flushes them once the read batch
			// ends.
			ctx.write(mqttMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
		}
		
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		try{
			// The timeout is looked for as the cause of the reported exception, not as the
			// exception itself.
			if(cause.getCause() instanceof ReadTimeoutException){
				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP,false, MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
				ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
			}
		}catch(Throwable t){t.printStackTrace();}
		cause.printStackTrace();
		ctx.close();
	}

	private void logDisconnect(Channel channel){
		try {
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");
			// UDP logging is off unless both keys are configured; a non-numeric port throws in
			// parseInt, and the catch below prints it.
			if (udpHost != null && udpPort != null) {
				StringBuilder udpLog = new StringBuilder();
				// Each field is written as a name:value pair ended by ##.
				udpLog.append("event:").append("断开连接").append("##");
				udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append("##");
				udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append("##");
				udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
				udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
				udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
				udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
