// Stand-in for the zt.verip framework's SHA1, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.codec;

public final class SHA1 {
	private SHA1() {
	}

	// Lowercase hex of the SHA-1 of the UTF-8 bytes.
	public static String sha1(String s) {
		return MD5.digest("SHA-1", s);
	}
}
