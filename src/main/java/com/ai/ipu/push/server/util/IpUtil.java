/*
 * Reads the address of this machine and the host and port at either end of a channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class IpUtil {

	/** This machine's address. */
	public static String getHostAddress() throws UnknownHostException {
		// getLocalHost resolves this machine's name, which throws UnknownHostException when it
		// can't be resolved.
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getRemoteHost(Channel channel) {
		// The cast to InetSocketAddress holds for the NIO socket channels that both servers use.
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}

	public static int getRemotePort(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getPort();
	}

	public static String getLocalHost(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}

	public static int getLocalPort(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}
}
