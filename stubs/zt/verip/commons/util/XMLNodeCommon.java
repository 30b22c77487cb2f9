// Stand-in for the zt.verip framework's XMLNodeCommon, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import org.w3c.dom.Node;

public class XMLNodeCommon extends XMLNode {
	private static final long serialVersionUID = 1L;

	public XMLNodeCommon(Node node) {
		super(node);
	}
}
