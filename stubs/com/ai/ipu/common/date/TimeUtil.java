/* Stand-in for the maker's date library (not served): the member this project calls. */
package com.ai.ipu.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/** The current time as yyyy-MM-dd HH:mm:ss. */
	public static String getSysTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
