// Stand-in for the zt.verip framework's DataMap, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.core;

import java.io.File;
import java.util.HashMap;

import zt.verip.commons.ZT;
import zt.verip.commons.util.IO;

public class DataMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public DataMap add(String k, Object v) {
		put(k, v);
		return this;
	}

	public String getString(String k) {
		return str(get(k));
	}

	public int getInt(String k) {
		return getInt(k, 0);
	}

	public int getInt(String k, int def) {
		return ZT.parseInt(str(get(k)), def);
	}

	public long getLong(String k) {
		return getLong(k, 0L);
	}

	public long getLong(String k, long def) {
		return ZT.parseLong(str(get(k)), def);
	}

	static String str(Object v) {
		return v == null ? null : String.valueOf(v);
	}

	// Reads key=value lines (CRLF or LF); a missing file gives an empty map.
	public static DataMap fromFile(File f) {
		DataMap dm = new DataMap();
		if (!f.exists()) {
			return dm;
		}
		for (String line : IO.read(f).split("\r?\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				dm.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return dm;
	}
}
