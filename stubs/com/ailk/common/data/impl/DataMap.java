/* Stand-in for the maker's data library (not served): a map read from and written as JSON with fastjson. */
package com.ailk.common.data.impl;

import java.util.HashMap;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

public class DataMap extends HashMap<String, Object> implements IData {

	private static final long serialVersionUID = 1L;

	public DataMap() {
	}

	public DataMap(String json) {
		putAll(JSON.parseObject(json));
	}

	@Override
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
