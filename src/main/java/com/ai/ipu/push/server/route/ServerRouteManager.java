/*
 * Keeps each client's route in the "client_route" cache of the wadeMem type, stored as JSON.
 * Registering writes the route under the client id and sets the companion key clientId +
 * "_takePush" to 0. Unregistering reads the route back and removes only the client id key, and
 * only when the stored host and port match this server's, so another server's newer registration
 * is left in place.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

public class ServerRouteManager {

	protected static final transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

	/**
	 * 注册服务器路由
	 */
	public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
		// Starts true and stays true when both cache writes complete.
		boolean isRegister = true;
		try {

			log.debug("*****************write memcache begin**********************");
			String routeEntityJson = JSON.toJSONString(routeEntity);

			ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, "client_route");
			log.debug("*****************write memcache:" + "[clientId]:[" + clientId + "],[route]:[" + routeEntityJson
					+ "]**********************");
			cache.put(clientId, routeEntityJson);
			// Sets the push flag to 0 on every registration, including re-registration.
			cache.put(clientId + "_takePush", 0);
			log.debug("*****************write memcache end**********************");
		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() +" 注册客户端ID[" + clientId + "]异常");
			// IpuUtility.error throws, so the caller gets the failure as that exception.
			isRegister = false;
		}
		return isRegister;
	}

	/**
	 * 注销路由服务
	 */
	public static void unregisterRouteServer(String clientId) {
		try {
			ICache cache = CacheFactory.getCache(CacheFactory.CacheType.wadeMem, "client_route");
			String routeEntityJson = (String) cache.get(clientId);
			// A null value means no route is stored, so nothing is removed or logged.
			if (routeEntityJson != null) {
				RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
				// Ownership check: a route stored with port 8080 is kept when this server's HTTP
				// port is 8081.
				if (IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost())
						&& MqttServer.getHttpPort() == routeEntity.getPort()) {
					cache.remove(clientId);
				} else {
					log.info(MqttServer.getHttpPort() + "["+clientId + "]信息被更改,路由无法生成");
				}
			}
		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() +" 注销客户端ID[" + clientId + "]异常");
		}
	}

}
