// Stand-in for the zt.verip framework's XMLNode, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zt.verip.commons.ZT;

// A DOM node with typed attribute getters and reflective filling of fields from attributes.
public abstract class XMLNode implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Node node;

	public XMLNode() {
	}

	public XMLNode(Node node) {
		this.node = node;
	}

	// Sets each non-static, non-final field declared by cls on owner from the attribute of the same name.
	public <T> void parseToAttr(Class<T> cls, T owner) {
		if (node == null) {
			return;
		}
		for (Field f : cls.getDeclaredFields()) {
			int mod = f.getModifiers();
			String raw = getAttribute(f.getName());
			if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || raw == null) {
				continue;
			}
			try {
				Object v = convert(f.getType(), raw);
				if (v != NONE) {
					f.setAccessible(true);
					f.set(owner, v);
				}
			} catch (RuntimeException | IllegalAccessException e) {
				// not convertible: the field keeps its value
			}
		}
	}

	private static final Object NONE = new Object();

	private static Object convert(Class<?> t, String raw) {
		String s = raw.trim();
		if (t == String.class) {
			return raw;
		} else if (t == int.class || t == Integer.class) {
			return Integer.parseInt(s);
		} else if (t == long.class || t == Long.class) {
			return Long.parseLong(s);
		} else if (t == short.class || t == Short.class) {
			return Short.parseShort(s);
		} else if (t == float.class || t == Float.class) {
			return Float.parseFloat(s);
		} else if (t == double.class || t == Double.class) {
			return Double.parseDouble(s);
		} else if (t == boolean.class || t == Boolean.class) {
			return "true".equalsIgnoreCase(s);
		} else if (t == Date.class || t == Calendar.class) {
			// empty text is how a null date is written; other unreadable text is not converted
			Object v = t == Date.class ? DTM.string2Date(s) : DTM.string2Cal(s);
			return v != null || s.isEmpty() ? v : NONE;
		}
		return NONE;
	}

	// The attribute's value, or null when absent.
	public String getAttribute(String name) {
		if (node instanceof Element && ((Element) node).hasAttribute(name)) {
			return ((Element) node).getAttribute(name);
		}
		return null;
	}

	public String sattr(String name) {
		return getAttribute(name);
	}

	public int iattr(String name) {
		return iattr(name, 0);
	}

	public int iattr(String name, int def) {
		return ZT.parseInt(getAttribute(name), def);
	}

	public long lattr(String name) {
		return lattr(name, 0L);
	}

	public long lattr(String name, long def) {
		return ZT.parseLong(getAttribute(name), def);
	}

	public int getIntAttr(String name, int... def) {
		return ZT.parseInt(getAttribute(name), def != null && def.length > 0 ? def[0] : 0);
	}

	// First child element of that name.
	public Node selectSingleNode(String childName) {
		if (node == null) {
			return null;
		}
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && childName.equals(c.getNodeName())) {
				return c;
			}
		}
		return null;
	}

	// Text content of n (CDATA included), trimmed when trim is true; null for null.
	public String getValue(Node n, boolean trim) {
		if (n == null) {
			return null;
		}
		String s = n.getTextContent();
		return trim && s != null ? s.trim() : s;
	}

	// Own text content, trimmed.
	public String getValue() {
		return getValue(node, true);
	}

	public XMLNode getDataTag(String name) {
		NodeList l = descendants(name);
		return l == null || l.getLength() == 0 ? null : new XMLNodeCommon(l.item(0));
	}

	public XMLNode[] getDataTags(String name) {
		return getDataTagList(name).toArray(new XMLNode[0]);
	}

	public List<XMLNode> getDataTagList(String name) {
		List<XMLNode> r = new ArrayList<XMLNode>();
		NodeList l = descendants(name);
		for (int i = 0; l != null && i < l.getLength(); i++) {
			r.add(new XMLNodeCommon(l.item(i)));
		}
		return r;
	}

	private NodeList descendants(String name) {
		if (node instanceof Element) {
			return ((Element) node).getElementsByTagName(name);
		} else if (node instanceof Document) {
			return ((Document) node).getElementsByTagName(name);
		}
		return null;
	}

	public Node getRawDomNode() {
		return node;
	}
}
