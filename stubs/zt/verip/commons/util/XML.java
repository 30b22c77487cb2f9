// Stand-in for the zt.verip framework's XML, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zt.verip.commons.VeripException;

public final class XML {
	private XML() {
	}

	public static String ver() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	}

	// ' name="escaped value"'; a null value gives name="".
	public static String p(String name, Object v) {
		return " " + name + "=\"" + es(v == null ? null : String.valueOf(v)) + "\"";
	}

	public static String es(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static Document transformXMLToDom(File f) {
		try {
			return builder().parse(f);
		} catch (SAXException | IOException e) {
			throw new VeripException(e);
		}
	}

	static Document parse(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (SAXException | IOException e) {
			throw new VeripException(e);
		}
	}

	private static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// No DOCTYPEs: documents come from files and other nodes, never with external entities.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(null);
			return b;
		} catch (ParserConfigurationException e) {
			throw new VeripException(e);
		}
	}
}
