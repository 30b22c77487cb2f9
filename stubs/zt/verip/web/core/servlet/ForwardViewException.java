// Stand-in for the zt.verip framework's ForwardViewException, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.servlet;

public class ForwardViewException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ForwardViewException(String viewName) {
		super(viewName);
	}
}
