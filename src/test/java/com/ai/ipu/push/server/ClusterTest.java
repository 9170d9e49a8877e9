package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.await;
import static com.ai.ipu.push.server.TestSupport.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ai.ipu.push.server.route.RouteEntity;
import com.alibaba.fastjson.JSON;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;

import net.spy.memcached.MemcachedClient;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

/** Cluster mode (the tests' push.properties): routes read back from memcached by a second client. */
public class ClusterTest {

	@Test
	public void routesAreRegisteredAndUnregistered() throws Exception {
		TestSupport.startServer();
		final MemcachedClient memcached = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
		MqttClient local = client("127.0.0.1", "routeLocal", new LinkedBlockingQueue<String>());
		MqttClient other = client("127.0.0.2", "routeOther", new LinkedBlockingQueue<String>());

		RouteEntity route = JSON.parseObject((String) memcached.get("routeLocal"), RouteEntity.class);
		assertEquals("127.0.0.1", route.getHost());
		assertEquals(TestSupport.httpPort, route.getPort());
		// The routeLocal_takePush key is expected to hold 0 right after the connect.
		assertEquals(0, memcached.get("routeLocal_takePush"));
		assertEquals("127.0.0.2", JSON.parseObject((String) memcached.get("routeOther"), RouteEntity.class).getHost());

		TestSupport.http("127.0.0.1", "GET", TestSupport.query("disconnectById", "{\"client_id\":\"routeLocal\"}"));
		TestSupport.http("127.0.0.1", "GET", TestSupport.query("disconnectById", "{\"client_id\":\"routeOther\"}"));
		// The route is removed after the HTTP reply has been sent, so the test waits for it to go.
		await(() -> memcached.get("routeLocal") == null);
		assertNotNull(memcached.get("routeOther"));
		memcached.delete("routeOther").get();
		memcached.shutdown();
		local.close();
		other.close();
	}
}
