// Stand-in for the zt.verip framework's ZT, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import zt.verip.commons.util.DTM;

public final class ZT {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private ZT() {
	}

	public static void loga(Object o) {
		String text;
		if (o instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) o).printStackTrace(new PrintWriter(sw));
			text = sw.toString().stripTrailing();
		} else {
			text = String.valueOf(o);
		}
		String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		synchronized (System.out) {
			System.out.println("[" + ts + "] " + text);
		}
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static long parseLong(String s) {
		return parseLong(s, 0L);
	}

	public static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static Date parseDate(String s, Date def) {
		Date d = DTM.string2Date(s);
		return d == null ? def : d;
	}

	public static String getRandomString(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	public static long[] s2la(String[] s) {
		long[] r = new long[s.length];
		for (int i = 0; i < s.length; i++) {
			r[i] = parseLong(s[i]);
		}
		return r;
	}
}
