// Stand-in for the zt.verip framework's AES128CFB, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.codec;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zt.verip.commons.VeripException;

// AES-128 in CFB mode without padding, keyed by the first 16 bytes of key and iv.
public class AES128CFB implements Cipher {
	private static final int ENCRYPT = 0;
	private static final int DECRYPT = 1;

	private javax.crypto.Cipher cipher;

	public void init(int mode, byte[] key, byte[] iv) {
		if (mode != ENCRYPT && mode != DECRYPT) {
			throw new IllegalArgumentException("mode must be 0 (encrypt) or 1 (decrypt): " + mode);
		}
		if (key.length < 16 || iv.length < 16) {
			throw new IllegalArgumentException("key and iv need at least 16 bytes");
		}
		try {
			cipher = javax.crypto.Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(mode == ENCRYPT ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					new SecretKeySpec(Arrays.copyOf(key, 16), "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
		} catch (GeneralSecurityException e) {
			throw new VeripException(e);
		}
	}

	public byte[] doFinal(byte[] data, int off, int len) {
		if (cipher == null) {
			throw new IllegalStateException("init was not called");
		}
		try {
			return cipher.doFinal(data, off, len);
		} catch (GeneralSecurityException e) {
			throw new VeripException(e);
		}
	}
}
