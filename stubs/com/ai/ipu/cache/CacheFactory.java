/*
 * Stand-in for the maker's cache library (not served): a memcached cache through spymemcached.
 * The servers come from the system property memcached.servers (default localhost:11211).
 */
package com.ai.ipu.cache;

import java.util.HashMap;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class CacheFactory {

	public enum CacheType {
		wadeMem
	}

	private static final Map<String, ICache> caches = new HashMap<String, ICache>();

	private static MemcachedClient client;

	/** One cache per name; every name shares one client, and keys are stored as given. */
	public static synchronized ICache getCache(CacheType type, String cacheName) throws Exception {
		ICache cache = caches.get(cacheName);
		if (cache == null) {
			if (client == null) {
				client = new MemcachedClient(AddrUtil.getAddresses(System.getProperty("memcached.servers", "localhost:11211")));
			}
			final MemcachedClient memcached = client;
			cache = new ICache() {
				public void put(String key, Object value) throws Exception {
					if (!memcached.set(key, 0, value).get()) {
						throw new IllegalStateException("memcached did not store " + key);
					}
				}

				public Object get(String key) {
					return memcached.get(key);
				}

				public void remove(String key) throws Exception {
					memcached.delete(key).get();
				}
			};
			caches.put(cacheName, cache);
		}
		return cache;
	}
}
