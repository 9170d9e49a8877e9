/*
 * Runs PushServer.main on a daemon thread with two free ports, then reaches it the way users do:
 * Paho MQTT clients, hand-built MQTT CONNECT packets on raw sockets, and plain HTTP/1.1 requests
 * whose JSON body fastjson parses. The ports are kept in static fields, so startServer must run
 * before any other helper. RecordingTopicResponse collects the topics handed to that topic class.
 */
package com.ai.ipu.push.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.push.server.topic.ITopicResponse;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Starts the server as main does and talks to it as users do: MQTT clients and HTTP calls. */
public class TestSupport {

	/**
	 * Set by startServer and read by client, rawConnect and http; zero until a server has been
	 * started.
	 */
	public static int mqttPort;

	public static int httpPort;

	/** Starts PushServer on two free ports (plus the extra arguments) and waits until both answer. */
	public static void startServer(String... extra) throws Exception {
		// Port 0 lets the OS pick a free port, and the probing socket is closed before the server
		// binds it.
		mqttPort = freePort();
		httpPort = freePort();
		final String[] args = new String[2 + extra.length];
		args[0] = String.valueOf(mqttPort);
		args[1] = String.valueOf(httpPort);
		System.arraycopy(extra, 0, args, 2, extra.length);
		// A daemon thread, so a main that blocks while serving neither stalls the test nor keeps
		// the JVM alive after the tests end.
		Thread thread = new Thread(() -> PushServer.main(args));
		thread.setDaemon(true);
		thread.start();
		await(() -> answers(mqttPort) && answers(httpPort));
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// Checks at once, then every 50 ms, for up to 10 seconds. A condition that throws ends the
		// wait with that exception.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.call()) {
				return;
			}
		}
		fail("condition not met in 10 s");
	}

	/** A connected Paho client; each message it gets is put on the queue as "topic payload". */
	public static MqttClient client(String host, String clientId, final BlockingQueue<String> received) throws Exception {
		MqttClient client = new MqttClient("tcp://" + host + ":" + mqttPort, clientId, new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				// A message on a/b with payload hi is queued as "a/b hi".
				received.add(topic + " " + new String(message.getPayload(), "UTF-8"));
			}

			public void connectionLost(Throwable cause) {
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		client.connect();
		return client;
	}

	/** A socket from bindHost that has sent CONNECT; level 5 carries an empty property list. */
	public static Socket rawConnect(String bindHost, int level, boolean cleanSession, int keepAlive, String clientId,
			String userName) throws IOException {
		Socket socket = new Socket();
		socket.bind(new InetSocketAddress(bindHost, 0));
		socket.connect(new InetSocketAddress("127.0.0.1", mqttPort));
		socket.setSoTimeout(5000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, "MQTT");
		body.write(level);
		// Connect flags: 0x02 is clean session and 0x80 is the user name flag. The password flag
		// is never set.
		body.write((cleanSession ? 0x02 : 0) | (userName == null ? 0 : 0x80));
		// Keep alive is sent as two big-endian bytes. Because write keeps only the low 8 bits, 60
		// gives 0x00 then 0x3C.
		body.write(keepAlive >> 8);
		body.write(keepAlive);
		if (level == 5) {
			body.write(0);
		}
		writeString(body, clientId);
		if (userName != null) {
			writeString(body, userName);
		}
		OutputStream out = socket.getOutputStream();
		out.write(0x10);
		// The remaining length is written as one byte, which is valid MQTT only below 128. With
		// client id c, no user name and level 4, the body is 10 + 3 = 13 bytes.
		out.write(body.size());
		body.writeTo(out);
		return socket;
	}

	private static void writeString(ByteArrayOutputStream out, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		// A two-byte big-endian length prefix, counted in UTF-8 bytes.
		out.write(bytes.length >> 8);
		out.write(bytes.length);
		out.write(bytes);
	}

	/** The return code of the CONNACK on the socket. */
	public static int connAckCode(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		assertEquals(0x20, in.read());
		// The next byte is the remaining length. rest[0] holds the acknowledge flags and rest[1]
		// the code, so 0x20 0x02 0x00 0x00 returns 0.
		byte[] rest = new byte[in.read()];
		in.readFully(rest);
		return rest[1];
	}

	public static String query(String action, String data) throws IOException {
		// Only data is URL-encoded; action is sent as given.
		return "action=" + action + "&data=" + URLEncoder.encode(data, "UTF-8");
	}

	/** The JSON result of a GET with the query, or of a POST with it as the body, sent from bindHost. */
	public static JSONObject http(String bindHost, String method, String query) throws IOException {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(bindHost, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", httpPort));
			socket.setSoTimeout(5000);
			// Connection: close makes the server end the stream, which stops the read loop.
			// Content-Length uses query.length(), which matches the byte count only while the
			// query is ASCII.
			String request = "GET".equals(method) ? "GET /?" + query + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
					: "POST / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Length: " + query.length() + "\r\n\r\n" + query;
			socket.getOutputStream().write(request.getBytes("UTF-8"));
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			for (int b = in.read(); b != -1; b = in.read()) {
				response.write(b);
			}
			String text = response.toString("UTF-8");
			return JSON.parseObject(text.substring(text.indexOf("\r\n\r\n") + 4));
		}
	}

	/** Both ports serve: an MQTT client connects and an HTTP action answers. */
	public static void assertServes() throws Exception {
		MqttClient client = client("127.0.0.1", "serves", new LinkedBlockingQueue<String>());
		assertTrue(client.isConnected());
		assertEquals(1, http("127.0.0.1", "GET", query("publishAll", "{\"msg\":\"up\"}")).getIntValue("X_STATUS_CODE"));
		close(client);
	}

	public static void close(MqttClient client) throws Exception {
		client.disconnect();
		client.close();
	}

	/** The topic class that the tests' push.properties names for the prefix "custom". */
	public static class RecordingTopicResponse implements ITopicResponse {

		/**
		 * Static, so every instance feeds the one queue the tests read.
		 */
		public static final BlockingQueue<String> topics = new LinkedBlockingQueue<String>();

		@Override
		public void doResponse(String topic, Channel channel, MqttPublishMessage message) {
			// Releases the reference-counted Netty buffer of the message this handler was given,
			// then records the topic.
			message.release();
			topics.add(topic);
		}
	}
}
