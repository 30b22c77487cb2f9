// Stand-in for the zt.verip framework's MD5, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import zt.verip.commons.VeripException;

public final class MD5 {
	private MD5() {
	}

	// Lowercase hex of the MD5 of the UTF-8 bytes.
	public static String md5(String s) {
		return digest("MD5", s);
	}

	static String digest(String algorithm, String s) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new VeripException(e);
		}
	}
}
