// Stand-in for the zt.verip framework's MsgFormat, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.tags;

import zt.verip.web.core.Sys;

public class MsgFormat {
	public static String format(String key) {
		return Sys.msg(key);
	}
}
