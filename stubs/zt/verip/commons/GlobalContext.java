// Stand-in for the zt.verip framework's GlobalContext, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons;

import zt.verip.web.core.defaultuser.DefaultUserSupport;

public class GlobalContext {
	private static final GlobalContext instance = new GlobalContext();
	private final DefaultUserSupport userSupport = new DefaultUserSupport();

	public static GlobalContext getInstance() {
		return instance;
	}

	public DefaultUserSupport getUserSupport() {
		return userSupport;
	}
}
