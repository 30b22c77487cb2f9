// Stand-in for the zt.verip framework's ZTCNode, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import zt.verip.commons.VeripException;

// An answer <result code="CODE"><extinfo>...</extinfo></result> (or any XML text) parsed from its text.
public class ZTCNode extends XMLNode {
	private static final long serialVersionUID = 1L;

	public ZTCNode(String xml) {
		super(XML.parse(check(xml)).getDocumentElement());
	}

	private static String check(String xml) {
		if (xml == null) {
			throw new VeripException("No XML text");
		}
		return xml.trim();
	}

	public int getCode() {
		return iattr("code");
	}

	public ZTExtinfoNode getEnode() {
		return new ZTExtinfoNode(selectSingleNode("extinfo"));
	}
}
