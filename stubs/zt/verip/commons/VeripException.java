// Stand-in for the zt.verip framework's VeripException, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons;

public class VeripException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VeripException(String message) {
		super(message);
	}

	public VeripException(Throwable cause) {
		super(cause);
	}
}
