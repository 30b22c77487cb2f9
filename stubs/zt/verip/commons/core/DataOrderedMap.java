// Stand-in for the zt.verip framework's DataOrderedMap, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.core;

import java.util.LinkedHashMap;

import zt.verip.commons.ZT;

// Keeps its keys in insertion order; same getters as DataMap.
public class DataOrderedMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public String getString(String k) {
		return DataMap.str(get(k));
	}

	public int getInt(String k, int def) {
		return ZT.parseInt(getString(k), def);
	}

	public long getLong(String k) {
		return ZT.parseLong(getString(k), 0L);
	}
}
