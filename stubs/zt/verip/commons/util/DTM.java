// Stand-in for the zt.verip framework's DTM, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Patterns: yyyy year; hmm month, hdd day, HHH hour, HMM minute, HSS second (two digits);
// mm, dd, HH, MM, SS the same unpadded; the longest token wins, other characters are kept.
public final class DTM {
	private static final String[] TOKENS = { "yyyy", "hmm", "hdd", "HHH", "HMM", "HSS", "mm", "dd", "HH", "MM", "SS" };
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE, Calendar.SECOND, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE, Calendar.SECOND };
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	private DTM() {
	}

	public static String dateFormat(String pattern) {
		return dateFormat(pattern, Calendar.getInstance());
	}

	public static String dateFormat(String pattern, Date d) {
		if (d == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return dateFormat(pattern, c);
	}

	public static String dateFormat(String pattern, Calendar c) {
		if (c == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		outer: while (i < pattern.length()) {
			for (int t = 0; t < TOKENS.length; t++) {
				if (pattern.startsWith(TOKENS[t], i)) {
					int v = c.get(FIELDS[t]) + (FIELDS[t] == Calendar.MONTH ? 1 : 0);
					boolean pad = t >= 1 && t <= 5;
					sb.append(pad && v < 10 ? "0" + v : String.valueOf(v));
					i += TOKENS[t].length();
					continue outer;
				}
			}
			sb.append(pattern.charAt(i++));
		}
		return sb.toString();
	}

	// Reads the digit groups year, month, day[, hour, minute[, second]]; a run of digits longer
	// than its field (e.g. 20261217090503) is split by position. Null for empty or unreadable text.
	public static Date string2Date(String s) {
		Calendar c = string2Cal(s);
		return c == null ? null : c.getTime();
	}

	public static Calendar string2Cal(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		int[] widths = { 4, 2, 2, 2, 2, 2 };
		List<Integer> parts = new ArrayList<Integer>();
		Matcher m = DIGITS.matcher(s);
		while (m.find() && parts.size() < widths.length) {
			String g = m.group();
			while (g.length() > widths[parts.size()] && parts.size() < widths.length - 1) {
				int w = widths[parts.size()];
				parts.add(Integer.parseInt(g.substring(0, w)));
				g = g.substring(w);
			}
			if (g.length() > 9) {
				return null;
			}
			parts.add(Integer.parseInt(g));
		}
		if (parts.size() < 3) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setLenient(false);
		c.set(parts.get(0), parts.get(1) - 1, parts.get(2), parts.size() > 3 ? parts.get(3) : 0,
				parts.size() > 4 ? parts.get(4) : 0, parts.size() > 5 ? parts.get(5) : 0);
		try {
			c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			return null;
		}
		c.setLenient(true);
		return c;
	}
}
