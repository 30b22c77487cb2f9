// Stand-in for the zt.verip framework's Cipher, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.codec;

public interface Cipher {
	// mode: 0 encrypt, 1 decrypt
	void init(int mode, byte[] key, byte[] iv);

	byte[] doFinal(byte[] data, int off, int len);
}
