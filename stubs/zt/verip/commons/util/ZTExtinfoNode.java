// Stand-in for the zt.verip framework's ZTExtinfoNode, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import org.w3c.dom.Node;

// The <extinfo> element of a <result code="..."> answer (node is null when there is none).
public class ZTExtinfoNode extends XMLNode {
	private static final long serialVersionUID = 1L;

	public ZTExtinfoNode(Node node) {
		super(node);
	}
}
