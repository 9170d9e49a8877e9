/* Stand-in for the maker's data library (not served): the members this project calls. */
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

	/** The value as text, or null when absent. */
	String getString(String key);
}
