package com.ai.ipu.push.server;

public interface INettyServer {

	/** Starts the server and blocks while it runs. */
	void start() throws Exception;

	/** Stops the server; safe after a failed start. */
	void shutdown() throws Exception;
}
