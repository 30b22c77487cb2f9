// Stand-in for the zt.verip framework's DefaultNavMenuNode, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.face.nav;

import java.util.ArrayList;
import java.util.List;

public class DefaultNavMenuNode {
	private String id, name, icon, url;
	private final List<DefaultNavMenuNode> subNodes = new ArrayList<>();

	public DefaultNavMenuNode() {
	}

	public DefaultNavMenuNode(String id, String name, String icon, String url) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.url = url;
	}

	public List<DefaultNavMenuNode> getSubNodes() {
		return subNodes;
	}
}
