/* Stand-in for the maker's network library (not served): the member this project calls. */
package com.ai.ipu.basic.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpUtil {

	/** Sends the text as one UTF-8 datagram. */
	public static void send(String host, int port, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} finally {
			socket.close();
		}
	}
}
