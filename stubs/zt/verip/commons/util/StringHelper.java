// Stand-in for the zt.verip framework's StringHelper, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

public final class StringHelper {
	private StringHelper() {
	}

	// Replaces every occurrence of from; null stays null.
	public static String $replace(String s, String from, String to) {
		if (s == null || from == null || from.isEmpty()) {
			return s;
		}
		return s.replace(from, to == null ? "" : to);
	}

	// Removes every piece from begin through the next end; a begin with no end after it is kept.
	public static String clear(String s, String begin, String end) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int b = s.indexOf(begin, pos);
			int e = b < 0 ? -1 : s.indexOf(end, b + begin.length());
			if (e < 0) {
				sb.append(s, pos, s.length());
				return sb.toString();
			}
			sb.append(s, pos, b);
			pos = e + end.length();
		}
	}
}
