package com.ai.ipu.push.server;

import org.junit.Test;

/** The three-argument start: the server class is made through DefineServerManager and ReflectUtil. */
public class DefineServerStartTest {

	@Test
	public void namedServerClassServesBothPorts() throws Exception {
		TestSupport.startServer("com.ai.ipu.push.server.mqtt.MqttServer");
		TestSupport.assertServes();
	}
}
