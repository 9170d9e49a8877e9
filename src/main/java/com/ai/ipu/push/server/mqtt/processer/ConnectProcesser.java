/*
 * Handles an MQTT CONNECT request and returns a CONNACK only when the connection is accepted. The
 * steps run in this order: check the protocol level, settle the client id, authenticate, reject an
 * id that is already connected, register the client, register a cluster route if clustering is on,
 * store session attributes on the channel, log, and build the accepted CONNACK. Most refusals
 * write a refusal CONNACK, close the channel and return null, so the caller writes nothing more.
 * The two connAck overloads build the replies and reuse one cached instance for the plain accepted
 * case.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.auth.AuthManager;
import com.ai.ipu.push.server.auth.IAuthenticator;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.RouteEntity;
import com.ai.ipu.push.server.route.ServerRouteManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectPayload;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

public class ConnectProcesser implements IMqttProcesser {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(ConnectProcesser.class);

	/**
	 * Cached CONNACK for an accepted connection with no stored session, built by connAck on first
	 * use and returned to every later request of that kind.
	 */
	private static MqttConnAckMessage ACCEPTED = null;

	@Override
	public MqttMessage process(MqttMessage message, Channel channel) {

		// The cast assumes the message is a CONNECT, because this processor is only mapped to that
		// type.
		MqttConnectMessage msg = (MqttConnectMessage) message;
		MqttConnectPayload payload = msg.payload();
		String clientId = payload.clientIdentifier();

		// 支持的Mqtt版本号3.1.1 或者3.1协议
		if (msg.variableHeader().version() != MqttVersion.MQTT_3_1.protocolLevel()
				&& msg.variableHeader().version() != MqttVersion.MQTT_3_1_1.protocolLevel()) {
			// Only protocol levels 3 (MQTT 3.1) and 4 (MQTT 3.1.1) get past this check; any other
			// level gets an unacceptable-version refusal before the channel is closed.
			MqttConnAckMessage badProto = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION);
			channel.writeAndFlush(badProto);
			channel.close();
			return null;

		}
		// An empty or missing client id is allowed only with a clean session, because no stored
		// state could be tied to a generated id; without a clean session the id is refused.
		if (clientId == null || clientId.length() == 0) {
			if (!msg.variableHeader().isCleanSession()) {
				MqttConnAckMessage badId = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED);
				channel.writeAndFlush(badId);
				channel.close();
				return null;
			}
			// A random UUID has 36 characters, and stripping its 4 hyphens leaves a 32-character
			// hex id.
			clientId = UUID.randomUUID().toString().replace("-", "");
		}

		String host = IpUtil.getRemoteHost(channel);
		try {
			// When isHostLimit returns true for the remote host, the username check is skipped.
			// Any exception from the host check or from authentication closes the channel without
			// sending a CONNACK.
			if (!NettyHttpUtil.isHostLimit(host)) {// 如果是基于白名单的，host是需要校验的，否则鉴权失败
				if (!authenticate(channel, msg, clientId)) {
					MqttConnAckMessage badLogin = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD);
					channel.writeAndFlush(badLogin);
					channel.close();
					return null;
				}
			}
		} catch (Exception e1) {
			log.error(MqttServer.getMqttPort() + " 客户端IP限制异常", e1);
			channel.close();
			return null;
		}
		// 判断以前是否登陆过
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);

		// A client id that already has an entity closes the new channel at once, with no CONNACK,
		// and leaves the existing entry untouched.
		if (channelEntity != null) {// 已经登陆了，关闭链接后直接退出
			channel.close();
			return null;
		}

		// 绑定clientId
		NettyAttrUtil.saveClientId(channel, clientId);
		// Registration happens before the route step and before sendConnAck, so the route failure
		// path runs with the client already bound, and sendConnAck's lookup runs after
		// registration.
		MqttEntityManager.registerClienId(clientId, channel);
		String localHost = IpUtil.getLocalHost(channel);

		// 集群模式下注册路由表
		try {
			// In cluster mode the route maps this client id to this node's local address and HTTP
			// port. A false result or an exception refuses the connection as server-unavailable.
			if (PushConfig.isCluster() && !ServerRouteManager.registerRouteServer(clientId, new RouteEntity(clientId, localHost, MqttServer.getHttpPort()))) {
				MqttConnAckMessage needTry = connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE);
				channel.writeAndFlush(needTry);
				channel.close();
				return null;
			}
		} catch (Exception e) {
			log.error("判断是否集群模式异常", e);
			channel.writeAndFlush(connAck(MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE));
			channel.close();
			return null;
		}

		// netty 指定客户端keepalive
		int keepAlive = msg.variableHeader().keepAliveTimeSeconds();
		// The keepalive and clean-session flags are kept as channel attributes so that later
		// handlers on this channel can read them.
		NettyAttrUtil.saveKeepAlive(channel, keepAlive);
		NettyAttrUtil.saveCleanSession(channel, msg.variableHeader().isCleanSession());
		NettyAttrUtil.saveClientId(channel, clientId);

		ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
		if (null != channelEntityMap) {

			// Logs when the number of connected entities is a multiple of 1000, for example at
			// 1000 or 2000, or on every connect when logging is enabled.
			if (0 == channelEntityMap.size() % 1000 || PushConfig.getEnableLog()) {
				log.info("###11###" + localHost + ":" + IpUtil.getLocalPort(channel) + "###" + channelEntityMap.size() + "###" + System.currentTimeMillis());
			}
		}

		// 通过UDP发送建立连接日志
		try {
			// The UDP connect log is sent only when both udpLogHost and udpLogPort are configured.
			// A non-numeric port or a send failure is printed and does not stop the connect.
			String udpHost = PushConfig.getValue("udpLogHost");
			String udpPort = PushConfig.getValue("udpLogPort");
			if (udpHost != null && udpPort != null) {
				StringBuilder udpLog = new StringBuilder();
				udpLog.append("event:").append("建立连接").append("##");
				udpLog.append("clientId:").append(clientId).append("##");
				udpLog.append("localHost:").append(localHost).append("##");
				udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
				udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
				udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
				udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
				UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 连接成功
		MqttConnAckMessage connAckMessage = sendConnAck(clientId, msg);
		// 失败直接关闭连接
		if (connAckMessage.variableHeader().connectReturnCode() != MqttConnectReturnCode.CONNECTION_ACCEPTED) {
			// The CLOSE listener closes the channel only after the write completes, so the refusal
			// reaches the client first.
			channel.writeAndFlush(connAckMessage).addListener(ChannelFutureListener.CLOSE);
			return null;
		}

		return connAckMessage;
	}

	/**
	 * Accepted replies without a stored session share the cached ACCEPTED instance; every other
	 * combination of return code and session flag builds a new message.
	 */
	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode, boolean sessionPresent) {
		if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED && !sessionPresent) {
			// 如果是正常建立连接，可以重用静态类
			if (ACCEPTED == null) {
				ACCEPTED = NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
			}
			return ACCEPTED;
		} else {
			return NettyMqttUtil.createMqttConnAckMessage(returnCode, sessionPresent);
		}
	}

	private MqttConnAckMessage connAck(MqttConnectReturnCode returnCode) {
		return connAck(returnCode, false);
	}

	// 身份认证
	private boolean authenticate(Channel channel, MqttConnectMessage msg, String clientId) {
		// A username is required, and a request without one fails. The password is optional and
		// passed as null when absent. The username is stored on the channel only after checkValid
		// succeeds.
		if (msg.variableHeader().hasUserName()) {
			IAuthenticator authenticator = AuthManager.getAuthenticator();
			String password = null;
			if (msg.variableHeader().hasPassword()) {
				password = msg.payload().password();
			}
			if (!authenticator.checkValid(clientId, msg.payload().userName(), password)) {
				return false;
			}
			NettyAttrUtil.saveUserName(channel, msg.payload().userName());
		} else {
			return false;
		}
		return true;
	}

	private MqttConnAckMessage sendConnAck(String clientId, MqttConnectMessage msg) {
		// Sets sessionPresent only when the client asked for a persistent session and an entity
		// exists. When an entity exists, its channel's clean-session attribute is also updated to
		// the flag from this request.
		ChannelEntity channelEntity = MqttEntityManager.getChannelEntity(clientId);
		boolean isSessionAlreadyStored = (channelEntity != null);
		MqttConnAckMessage okResp;
		if (!msg.variableHeader().isCleanSession() && isSessionAlreadyStored) {
			okResp = connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED, true);
		} else {
			okResp = connAck(MqttConnectReturnCode.CONNECTION_ACCEPTED);
		}

		if (isSessionAlreadyStored) {
			NettyAttrUtil.saveCleanSession(channelEntity.getChannel(), msg.variableHeader().isCleanSession());
		}

		return okResp;
	}

}
