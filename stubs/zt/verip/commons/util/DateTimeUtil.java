// Stand-in for the zt.verip framework's DateTimeUtil, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.util.Date;

public final class DateTimeUtil {
	private DateTimeUtil() {
	}

	// Same patterns as DTM.dateFormat.
	public static String dateFormat(String pattern, Date d) {
		return DTM.dateFormat(pattern, d);
	}
}
