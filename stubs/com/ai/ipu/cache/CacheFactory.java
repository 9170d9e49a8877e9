/*
 * Stand-in for the maker's cache library (not served): a memcached cache through spymemcached.
 * The servers come from the system property memcached.servers (default localhost:11211).
 */
package com.ai.ipu.cache;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class CacheFactory {

	public enum CacheType {
		wadeMem
	}

	private static ICache cache;

	/** Keys are stored as given, so every cache name shares one memcached client. */
	public static synchronized ICache getCache(CacheType type, String cacheName) throws Exception {
		if (cache == null) {
			final MemcachedClient memcached = new MemcachedClient(
					AddrUtil.getAddresses(System.getProperty("memcached.servers", "localhost:11211")));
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
		}
		return cache;
	}
}
