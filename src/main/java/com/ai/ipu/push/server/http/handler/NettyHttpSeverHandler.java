/*
 * Serves HTTP requests that name a push action. Parameters come from the GET query string or from
 * the request body, the action's configured class is loaded and run, and its result text is
 * returned as a plain-text response. channelRead records the request and runs GET actions when the
 * headers arrive, runs actions again for each readable body chunk, and on the last chunk writes
 * everything gathered in responseBuff. channelReadComplete flushes those writes, and the
 * connection is closed after the response unless keep-alive was requested.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/** Keeps the current request and its response text, so each channel needs its own instance. */
public class NettyHttpSeverHandler extends ChannelInboundHandlerAdapter {
    private static final transient Logger logger = Logger.getLogger(NettyHttpSeverHandler.class);
    public static final String ACTION = "action";
    public static final String DATA = "data";
    /**
     * Set from each HttpRequest and read later: body chunks of the same request use its URI, and
     * sendResponse uses it for keep-alive and cookies.
     */
    private HttpRequest request;
    /**
     * Collects every action result and decoder error text for the current request; it is cleared
     * at each new request and sent whole on the last chunk.
     */
    private final StringBuilder responseBuff = new StringBuilder();

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        logger.debug("NettyHttpSeverHandler:" + msg.toString());
        if (msg instanceof HttpRequest) {
            HttpRequest request = this.request = (HttpRequest) msg;
            // A client that sent Expect: 100-continue waits for this interim reply before sending
            // the body.
            if (HttpUtil.is100ContinueExpected(request)) {
                send100Continue(ctx);
            }
            responseBuff.setLength(0);
            HttpMethod method = request.method();
            boolean isGet = method.equals(HttpMethod.GET);
            // Only GET runs an action here; other methods get their parameters from the body
            // chunks below.
            if (isGet) {
                Map<String, String> params = NettyHttpUtil.parseQuery(request);
                // A failed decode skips the action and leaves the error text in responseBuff,
                // which the last chunk still sends.
                if (checkDecoderResult(responseBuff, request)) {
                    executeAction(ctx, params);
                }
            }
        }
        if (msg instanceof HttpContent) {
            HttpContent httpContent = (HttpContent) msg;
            ByteBuf content = httpContent.content();
            if (content.isReadable()) {
                String bodyString = content.toString(CharsetUtil.UTF_8);
                // Appends the body to the URI as a query string, so form-style body fields such as
                // action=x&data=y parse the same way as GET parameters.
                Map<String, String> params = NettyHttpUtil.parseQuery(this.request.uri() + "?" + bodyString);
                executeAction(ctx, params);
            }
            if (msg instanceof LastHttpContent) {
                LastHttpContent trailer = (LastHttpContent) msg;
                // The status reflects only whether the trailer decoded; action failures still go
                // out as 200, with X_STATUS_CODE -1 in the body.
                if (!sendResponse(ctx, trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST)) {
                    // sendResponse returns false when keep-alive was not requested, so the
                    // connection is closed once an empty buffer has been written after the
                    // response.
                    ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
                }
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    private boolean sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
        boolean keepAlive = HttpUtil.isKeepAlive(request);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(responseBuff.toString(), CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        // Content-Length is set only for keep-alive, because there the client cannot rely on the
        // connection closing to find the end of the body.
        if (keepAlive) {
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        }
        NettyHttpUtil.setCookies(request, response);
        ctx.write(response);
        return keepAlive;
    }

    private void executeAction(ChannelHandlerContext ctx, Map<String, String> params) {
        // An empty map, for example from a GET with no query string, adds nothing to the response.
        if (params.isEmpty()) {
            return;
        }

        String action = params.get(ACTION);
        String data = params.get(DATA);

        IData result = null;
        try {
            // The checks run in order: the action is present, a class is configured for it, then
            // the remote host passes NettyHttpUtil.isHostLimit; the class is loaded only when all
            // three pass.
            if (action == null) {
                IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
            }
            else {
                String className = PushActionConfig.getClass(action);
                String host = IpUtil.getRemoteHost(ctx.channel());
                if (className == null) {
                    IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]数据接口配置异常");
                }
                else if (!NettyHttpUtil.isHostLimit(host)) {
                    IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]的请求地址非法:" + host);
                }
                else {
                    Class<?> clazz = Class.forName(className);
                    // When present, the data parameter is handed to the DataMap constructor as its
                    // source; without it the action gets an empty map.
                    IData param = (data == null) ? new DataMap() : new DataMap(data);
                    IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);
                    result = pushAction.doAction(param);
                    // A non-null result is marked with X_STATUS_CODE 1; the catch below sets -1
                    // plus the innermost exception message instead.
                    if (result != null){
                    	result.put("X_STATUS_CODE", 1);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error(MqttServer.getHttpPort(), e);
            result = new DataMap();
            result.put("X_STATUS_CODE", -1);
            result.put("X_RESULT_INFO", "异常错误:" + IpuUtility.getBottomMessage(e));
        }
        // StringBuilder.append writes the text "null" when result is null, and several actions in
        // one request are concatenated with no separator.
        responseBuff.append(result);
    }

    /**
     * Returns true on a clean decode; otherwise it appends the cause text to buf and returns
     * false.
     */
    private static boolean checkDecoderResult(StringBuilder buf, HttpObject o) {
        DecoderResult result = o.decoderResult();
        if (result.isSuccess()) {
            return true;
        }
        buf.append("decoder failure: ");
        buf.append(result.cause());
        return false;
    }

    private static void send100Continue(ChannelHandlerContext ctx) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
        ctx.write(response);
    }
}
