// Stand-in for the zt.verip framework's NavMenuConfigFactory, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.face.nav;

import java.util.ArrayList;
import java.util.List;

public class NavMenuConfigFactory {
	private static final NavMenuConfigFactory instance = new NavMenuConfigFactory();
	private final List<NavMenuNodeConfig> configs = new ArrayList<>();

	public static NavMenuConfigFactory getInstance() {
		return instance;
	}

	public synchronized void addConfig(NavMenuNodeConfig config) {
		configs.add(config);
	}
}
