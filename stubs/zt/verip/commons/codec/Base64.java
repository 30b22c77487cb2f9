// Stand-in for the zt.verip framework's Base64, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.codec;

import java.nio.charset.Charset;

public final class Base64 {
	private Base64() {
	}

	public static String encode(String s, String charset) {
		return s == null ? null : encode(s.getBytes(Charset.forName(charset)));
	}

	public static String encode(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	// Line breaks and other characters outside the alphabet are skipped.
	public static byte[] decode(String s) {
		return s == null ? null : java.util.Base64.getMimeDecoder().decode(s);
	}

	public static String decode2str(String s, String charset) {
		return s == null ? null : new String(decode(s), Charset.forName(charset));
	}
}
