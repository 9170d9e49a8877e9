/* Stand-in for the maker's cache library (not served): the members this project calls. */
package com.ai.ipu.cache;

public interface ICache {

	void put(String key, Object value) throws Exception;

	Object get(String key) throws Exception;

	void remove(String key) throws Exception;
}
