/*
 * Counts the messages read and written on one channel using plain, unsynchronized long fields;
 * ChannelMetricsHandler keeps one instance per channel.
 */
package com.ai.ipu.push.server.metrics.vo;

public class MessageMetrics {
	
	private long readCount = 0;
	
	private long writeCount = 0;
	
	public void incrementRead(){
		this.readCount++;
	}
	
	public void incrementWrite(){
		this.writeCount++;
	}
	
	public long countRead(){
		return this.readCount;
	}
	
	public long countWrite(){
		return this.writeCount;
	}

}
