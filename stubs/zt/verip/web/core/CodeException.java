// Stand-in for the zt.verip framework's CodeException, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

public class CodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int code;

	public CodeException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
