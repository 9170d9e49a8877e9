/*
 * Defines no fields or behavior; its one constructor does nothing.
 */
package com.ai.ipu.push.server.metrics.vo;

public class ChannelMetrics {

	public ChannelMetrics() {

	}

}
