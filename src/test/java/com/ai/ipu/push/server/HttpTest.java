package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.await;
import static com.ai.ipu.push.server.TestSupport.client;
import static com.ai.ipu.push.server.TestSupport.close;
import static com.ai.ipu.push.server.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP control port: each action, called from 127.0.0.1 with MQTT clients connected. */
public class HttpTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty queue;
	 * going by the asserts, entries read as topic, a space, then the payload.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/**
	 * Started once for the class, so the tests share the server and its client maps; each test
	 * uses its own client ids.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startServer();
	}

	private static JSONObject get(String action, String data) throws Exception {
		return TestSupport.http("127.0.0.1", "GET", query(action, data));
	}

	@Test
	public void publishAll() throws Exception {
		MqttClient client = client("127.0.0.1", "httpAll", received);
		// 1 is the success code, and the message arrives on the topic "all".
		assertEquals(1, get("publishAll", "{\"msg\":\"to all\"}").getIntValue("X_STATUS_CODE"));
		assertEquals("all to all", received.poll(5, TimeUnit.SECONDS));
		close(client);
	}

	@Test
	public void publishById() throws Exception {
		MqttClient client = client("127.0.0.1", "httpById", received);
		// A publish by id arrives on a topic named after the client id.
		assertEquals(1, get("publishById", "{\"clientId\":\"httpById\",\"msg\":\"to one\"}").getIntValue("X_STATUS_CODE"));
		assertEquals("httpById to one", received.poll(5, TimeUnit.SECONDS));
		// An unknown id is reported in the msg field of the reply.
		assertEquals("推送消息给指定人的任务失败：[nobody]客户端不存在",
				get("publishById", "{\"clientId\":\"nobody\",\"msg\":\"x\"}").getString("msg"));
		close(client);
	}

	@Test
	public void publishByTopic() throws Exception {
		MqttClient client = client("127.0.0.1", "httpByTopic", received);
		client.subscribe("httpTopic");
		assertEquals(1, get("publishByTopic", "{\"topic\":\"httpTopic\",\"msg\":\"to topic\"}").getIntValue("X_STATUS_CODE"));
		assertEquals("httpTopic to topic", received.poll(5, TimeUnit.SECONDS));
		close(client);
	}

	@Test
	public void subscribeById() throws Exception {
		MqttClient client = client("127.0.0.1", "httpSubscribe", received);
		// The subscription is made over HTTP, and a publish to that topic then reaches the client.
		assertEquals("httpSubscribe订阅主题成功:given",
				get("subscribeById", "{\"clientId\":\"httpSubscribe\",\"topic\":\"given\"}").getString("X_RESULT_INFO"));
		get("publishByTopic", "{\"topic\":\"given\",\"msg\":\"after subscribe\"}");
		assertEquals("given after subscribe", received.poll(5, TimeUnit.SECONDS));
		JSONObject noTopic = get("subscribeById", "{\"clientId\":\"httpSubscribe\"}");
		// A call with no topic fails with -1 and a parameter error.
		assertEquals(-1, noTopic.getIntValue("X_STATUS_CODE"));
		assertEquals("异常错误:参数异常：订阅主题为空!", noTopic.getString("X_RESULT_INFO"));
		// An id with no connection gets its own message.
		assertEquals("nobody客户端无连接状态", get("subscribeById", "{\"clientId\":\"nobody\",\"topic\":\"given\"}").getString("X_RESULT_INFO"));
		close(client);
	}

	@Test
	public void disconnectById() throws Exception {
		MqttClient client = client("127.0.0.1", "httpDrop", received);
		MqttClient other = client("127.0.0.1", "httpStay", received);
		assertEquals(1, get("disconnectById", "{\"client_id\":\"httpDrop\"}").getIntValue("X_STATUS_CODE"));
		// The client sees the disconnect asynchronously, so the test waits, and it checks that the
		// other client stays connected.
		await(() -> !client.isConnected());
		assertTrue(other.isConnected());
		// A second disconnect of an id that is already gone still reports 1.
		assertEquals(1, get("disconnectById", "{\"client_id\":\"httpDrop\"}").getIntValue("X_STATUS_CODE"));
		client.close();
		close(other);
	}

	@Test
	public void disconnectAll() throws Exception {
		MqttClient one = client("127.0.0.1", "httpAll1", received);
		MqttClient two = client("127.0.0.1", "httpAll2", received);
		assertEquals(1, get("disconnectAll", "{}").getIntValue("X_STATUS_CODE"));
		// Both clients are dropped by one call.
		await(() -> !one.isConnected() && !two.isConnected());
		one.close();
		two.close();
	}

	@Test
	public void errorResults() throws Exception {
		// A request with data but no action gives -1 and a message that includes the HTTP port, 3
		// parts joined: prefix, port, text.
		JSONObject noAction = TestSupport.http("127.0.0.1", "GET", "data=%7B%7D");
		assertEquals(-1, noAction.getIntValue("X_STATUS_CODE"));
		assertEquals("异常错误:" + TestSupport.httpPort + "请求action缺失，请核实", noAction.getString("X_RESULT_INFO"));
		assertEquals("异常错误:" + TestSupport.httpPort + "[unknown]数据接口配置异常", get("unknown", "{}").getString("X_RESULT_INFO"));
		JSONObject farHost = TestSupport.http("127.0.0.2", "GET", query("publishAll", "{\"msg\":\"x\"}"));
		assertEquals(-1, farHost.getIntValue("X_STATUS_CODE"));
		assertEquals("异常错误:" + TestSupport.httpPort + "[publishAll]的请求地址非法:127.0.0.2", farHost.getString("X_RESULT_INFO"));
		// A POST with its parameters in the query string is accepted too.
		assertEquals(1, TestSupport.http("127.0.0.1", "POST", query("publishAll", "{\"msg\":\"x\"}")).getIntValue("X_STATUS_CODE"));
	}
}
