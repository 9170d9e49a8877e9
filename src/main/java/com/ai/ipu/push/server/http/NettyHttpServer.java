/*
 * Runs the plain HTTP control server on Netty NIO. One boss thread accepts connections and the
 * worker group serves them, and each channel decodes with HttpServerCodec and feeds requests to
 * its own NettyHttpSeverHandler. start binds the port and blocks the calling thread until the
 * server channel closes. shutdown releases both thread groups.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

public class NettyHttpServer implements INettyServer {

	private final int port;

	/**
	 * One thread is enough to accept on the single bound port.
	 */
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

	private final EventLoopGroup workerGroup = new NioEventLoopGroup();

	/** The program passes ssl false only: the server speaks plain HTTP. */
	public NettyHttpServer(int port, boolean ssl) {
		this.port = port;
	}

	@Override
	public void start() throws Exception {
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// the handler keeps the request and the response text, so one per channel
						ch.pipeline().addLast(new HttpServerCodec(), new NettyHttpSeverHandler());
					}
				});
		// The first sync waits for the bind and throws if the port can't be bound; the second
		// blocks until the server channel closes.
		bootstrap.bind(port).sync().channel().closeFuture().sync();
	}

	@Override
	public void shutdown() throws Exception {
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
