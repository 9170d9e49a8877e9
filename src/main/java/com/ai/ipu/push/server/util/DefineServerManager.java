/*
 * Loads a server class by name and keeps the MQTT and HTTP ports in static fields that
 * MqttServer's static getters read back. Both ports read as 0 until they are saved.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.INettyServer;

public class DefineServerManager {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(DefineServerManager.class);

	private static int serverPort;

	private static int httpPort;

	/** The named INettyServer class, or null (logged) when it can't be loaded. */
	public static Class<? extends INettyServer> takeDefineServer(String className) {
		try {
			// asSubclass throws ClassCastException for a class that doesn't implement
			// INettyServer; that and a missing class are both logged and return null.
			return Class.forName(className).asSubclass(INettyServer.class);
		} catch (Exception e) {
			log.error("自定义服务[" + className + "]加载异常", e);
			return null;
		}
	}

	public static void saveServerPort(int port) {
		serverPort = port;
	}

	public static void saveHttpPort(int port) {
		httpPort = port;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static int getHttpPort() {
		return httpPort;
	}
}
