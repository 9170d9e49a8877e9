/*
 * Runs MQTT clients and raw sockets against the server and checks the results: registration and
 * release of client ids, delivery to subscribers, unsubscribe, the keep-alive timeout, refused
 * connects, UDP event logs and channel counts. Raw sockets are used where the test must send or
 * read exact packet bytes.
 */
package com.ai.ipu.push.server;

import static com.ai.ipu.push.server.TestSupport.await;
import static com.ai.ipu.push.server.TestSupport.client;
import static com.ai.ipu.push.server.TestSupport.close;
import static com.ai.ipu.push.server.TestSupport.connAckCode;
import static com.ai.ipu.push.server.TestSupport.rawConnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.metrics.ChannelMetricsCollector;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** MQTT clients against the server; each test closes the connections it opens. */
public class MqttTest {

	/**
	 * A new instance is made per test method, so each test starts with an empty queue; entries
	 * read as topic, a space, then the payload.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.startServer();
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		MqttClient client = client("127.0.0.1", "mqttConnect", received);
		assertNotNull(MqttEntityManager.getChannelEntity("mqttConnect"));
		close(client);
		// The entry goes once the server sees the channel close, so the test waits for it.
		await(() -> MqttEntityManager.getChannelEntity("mqttConnect") == null);
	}

	@Test
	public void publishReachesSubscribersOrTheTopicClass() throws Exception {
		MqttClient subscriber = client("127.0.0.1", "mqttSubscriber", received);
		// Subscribes to both topics, asking QoS 0 for news and 1 for custom-1.
		subscriber.subscribe(new String[] { "news", "custom-1" }, new int[] { 0, 1 });
		MqttClient publisher = client("127.0.0.1", "mqttPublisher", new LinkedBlockingQueue<String>());
		publisher.publish("custom-1", "to the class".getBytes("UTF-8"), 0, false);
		publisher.publish("news", "hello".getBytes("UTF-8"), 0, false);
		// custom-1 was published first, so getting the news message as the first entry shows the
		// custom-1 publish didn't reach the subscriber ahead of it.
		assertEquals("news hello", received.poll(5, TimeUnit.SECONDS));
		// The publish to custom-1 is expected to reach RecordingTopicResponse instead.
		assertEquals("custom-1", TestSupport.RecordingTopicResponse.topics.poll(5, TimeUnit.SECONDS));
		close(publisher);
		close(subscriber);
	}

	@Test
	public void unsubscribeTakesTheChannelOffTheTopic() throws Exception {
		MqttClient client = client("127.0.0.1", "mqttUnsubscriber", received);
		client.subscribe("leaving");
		assertEquals(1, MqttEntityManager.getTopicEntity("leaving").getChannels().size());
		client.unsubscribe("leaving");
		// The topic entity is still there after the unsubscribe, now with no channels.
		assertTrue(MqttEntityManager.getTopicEntity("leaving").getChannels().isEmpty());
		close(client);
	}

	@Test
	public void silentClientIsDroppedAfterItsKeepAlive() throws Exception {
		// keepAlive 1 makes the server time out after 1 × 1500 = 1500 ms without input.
		try (Socket socket = rawConnect("127.0.0.1", 4, true, 1, "mqttSilent", null)) {
			assertEquals(0, connAckCode(socket));
			InputStream in = socket.getInputStream();
			// 0xC0 0 is an MQTT PINGREQ, and 0xD0 0 is the PINGRESP expected back.
			socket.getOutputStream().write(new byte[] { (byte) 0xC0, 0 });
			assertEquals(0xD0, in.read());
			assertEquals(0, in.read());
			long start = System.currentTimeMillis();
			// This read blocks until the server closes the socket.
			assertEquals(-1, in.read());
			// The ping restarted the 1500 ms timer, so the close comes more than 1000 ms after the
			// PINGRESP.
			assertTrue(System.currentTimeMillis() - start > 1000);
		}
		await(() -> MqttEntityManager.getChannelEntity("mqttSilent") == null);
	}

	@Test
	public void connectRefusals() throws Exception {
		// All five sockets stay open while their answers are read.
		try (Socket noUser = rawConnect("127.0.0.2", 4, true, 0, "mqttFar", null);
				Socket withUser = rawConnect("127.0.0.2", 4, true, 0, "mqttFarUser", "someone");
				Socket mqtt5 = rawConnect("127.0.0.1", 5, true, 0, "mqtt5", null);
				Socket noIdClean = rawConnect("127.0.0.1", 4, true, 0, "", null);
				Socket noIdKept = rawConnect("127.0.0.1", 4, false, 0, "", null)) {
			assertEquals(4, connAckCode(noUser));
			assertEquals(0, connAckCode(withUser));
			// The socket built with 5 where the others pass 4 gets code 1, the MQTT code for an
			// unacceptable protocol version.
			assertEquals(1, connAckCode(mqtt5));
			// An empty client id is accepted with a clean session and refused with code 2,
			// identifier rejected, without one.
			assertEquals(0, connAckCode(noIdClean));
			assertEquals(2, connAckCode(noIdKept));
			try (Socket again = rawConnect("127.0.0.1", 4, true, 0, "mqttFarUser", null)) {
				// A second connect that reuses the id of the open mqttFarUser connection is
				// expected to be closed with no CONNACK.
				assertEquals(-1, again.getInputStream().read());
			}
		}
		try (Socket pingFirst = new Socket("127.0.0.1", TestSupport.mqttPort)) {
			pingFirst.setSoTimeout(5000);
			// A PINGREQ sent before any CONNECT is expected to get a DISCONNECT, 0xE0 0, and then
			// the socket closes.
			pingFirst.getOutputStream().write(new byte[] { (byte) 0xC0, 0 });
			assertEquals(0xE0, pingFirst.getInputStream().read());
			assertEquals(0, pingFirst.getInputStream().read());
			assertEquals(-1, pingFirst.getInputStream().read());
		}
	}

	@Test
	public void connectAndDisconnectAreSentAsUdpLog() throws Exception {
		// Binds the address the server's UDP event log is expected on; the 5000 ms timeout makes
		// receive throw instead of hanging.
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 19883))) {
			udp.setSoTimeout(5000);
			close(client("127.0.0.1", "mqttUdp", received));
			assertTrue(datagram(udp).startsWith("event:建立连接##clientId:mqttUdp##"));
			assertTrue(datagram(udp).startsWith("event:断开连接##clientId:mqttUdp##"));
		}
	}

	/** The next datagram about mqttUdp; those of the other tests' connections are passed over. */
	private static String datagram(DatagramSocket udp) throws Exception {
		// Datagrams arrive for every connection in the process, so this loops until it finds one
		// about mqttUdp or the timeout throws.
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			udp.receive(packet);
			String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			if (text.contains("##clientId:mqttUdp##")) {
				return text;
			}
		}
	}

	@Test
	public void channelMetricsFollowConnections() throws Exception {
		// Waits for the other tests' connections to close, so the open-channel count starts at 0.
		await(() -> ChannelMetricsCollector.countChannel() == 0);
		long all = ChannelMetricsCollector.countChannelAll();
		// A bare TCP connection with no MQTT packet still counts as a channel.
		try (Socket socket = new Socket("127.0.0.1", TestSupport.mqttPort)) {
			await(() -> ChannelMetricsCollector.countChannel() == 1);
			assertEquals(all + 1, ChannelMetricsCollector.countChannelAll());
		}
		await(() -> ChannelMetricsCollector.countChannel() == 0);
		// countChannelAll is cumulative, so it stays one higher after the socket closes, while
		// countChannel drops back to 0.
		assertEquals(all + 1, ChannelMetricsCollector.countChannelAll());
	}
}
