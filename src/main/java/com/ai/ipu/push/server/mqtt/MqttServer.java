/*
 * Runs the MQTT server on Netty NIO. Each accepted channel passes through ChannelMetricsHandler,
 * the MQTT decoder and encoder, and then one NettyMqttServerHandler that every channel shares.
 * start binds the port and blocks until the server channel closes, and shutdown stops both thread
 * groups. The static getters return the ports saved in DefineServerManager, which are 0 until they
 * are saved.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.metrics.ChannelMetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.NettyMqttServerHandler;
import com.ai.ipu.push.server.util.DefineServerManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;

public class MqttServer implements INettyServer {

	private final int port;

	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

	private final EventLoopGroup workerGroup = new NioEventLoopGroup();

	public MqttServer(int port) {
		this.port = port;
	}

	public static int getMqttPort() {
		return DefineServerManager.getServerPort();
	}

	public static int getHttpPort() {
		return DefineServerManager.getHttpPort();
	}

	@Override
	public void start() throws Exception {
		// Made once per start and added to every channel's pipeline; Netty allows one instance in
		// many pipelines only when its class is marked @Sharable.
		final NettyMqttServerHandler handler = new NettyMqttServerHandler();
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The metrics handler comes first, so it sees each channel's events before
						// the bytes are decoded; MqttEncoder.INSTANCE is one shared encoder.
						ch.pipeline().addLast(new ChannelMetricsHandler(), new MqttDecoder(), MqttEncoder.INSTANCE, handler);
					}
				});
		bootstrap.bind(port).sync().channel().closeFuture().sync();
	}

	@Override
	public void shutdown() throws Exception {
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
