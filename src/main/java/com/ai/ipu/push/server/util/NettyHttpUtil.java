/*
 * Helpers for the HTTP control port. They read query parameters from a request URI, copy the
 * request's cookies onto the response, and check a host against the hostLimit setting.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyHttpUtil {

	public static Map<String, String> parseQuery(HttpRequest request) {
		return parseQuery(request.uri());
	}

	/** The first value of each query parameter, decoded. */
	public static Map<String, String> parseQuery(String uri) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(uri).parameters().entrySet()) {
			// For a repeated parameter only the first value is kept: ?a=1&a=2 gives a=1.
			params.put(entry.getKey(), entry.getValue().get(0));
		}
		return params;
	}

	/** Sends the request's cookies back. */
	public static void setCookies(HttpRequest request, FullHttpResponse response) {
		String cookieHeader = request.headers().get(HttpHeaderNames.COOKIE);
		if (cookieHeader != null) {
			// Strict decoding drops malformed cookies; each kept cookie becomes its own Set-Cookie
			// header.
			for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookieHeader)) {
				response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
			}
		}
	}

	/** True when the host is on the hostLimit list of push.properties. */
	public static boolean isHostLimit(String host) {
		String hostLimit = PushConfig.getValue("hostLimit");
		return hostLimit != null && Arrays.asList(hostLimit.trim().split("\\s*,\\s*")).contains(host);
	}
}
