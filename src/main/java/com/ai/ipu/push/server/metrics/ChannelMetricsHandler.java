/*
 * Sits in a channel pipeline to count traffic. On activation it attaches a fresh MessageMetrics to
 * the channel and bumps the global open and total channel counters. After that, each inbound read
 * and outbound write increments that channel's counters before passing the message on. On
 * deactivation the open-channel count is lowered.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.vo.MessageMetrics;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

public class ChannelMetricsHandler  extends ChannelDuplexHandler {
	
	/**
	 * AttributeKey.valueOf returns the same key for the same name, so every instance of this
	 * handler reads the same attribute.
	 */
	private static final AttributeKey<MessageMetrics> ATTR_KEY_MSG_METRICS = AttributeKey.valueOf("MsgMetrics");

	public ChannelMetricsHandler() {
        super();
    }
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception{
		Attribute<MessageMetrics> attr = ctx.channel().attr(ATTR_KEY_MSG_METRICS);
		attr.set(new MessageMetrics());
		ChannelMetricsCollector.incrementChannel();
		ChannelMetricsCollector.incrementChannelAll();
		super.channelActive(ctx);
	}
	
	@Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // Relies on channelActive having stored the MessageMetrics before any read reaches this
        // handler.
        MessageMetrics metrics = ctx.channel().attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementRead();

        ctx.fireChannelRead(msg);
    }
	
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        MessageMetrics metrics = ctx.channel().attr(ATTR_KEY_MSG_METRICS).get();
        metrics.incrementWrite();
        ctx.write(msg, promise);
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Only the open count drops; channelAllCount keeps the total.
        ChannelMetricsCollector.decrementChannel();
        super.channelInactive(ctx);        
    }
    
    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
    	super.close(ctx, promise);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
    }
    
}
