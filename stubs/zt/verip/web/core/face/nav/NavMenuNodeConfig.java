// Stand-in for the zt.verip framework's NavMenuNodeConfig, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.face.nav;

public class NavMenuNodeConfig {
	private final String id, name;
	private final DefaultNavMenuNode root;

	public NavMenuNodeConfig(String id, String name, DefaultNavMenuNode root) {
		this.id = id;
		this.name = name;
		this.root = root;
	}

	public DefaultNavMenuNode getRoot() {
		return root;
	}
}
