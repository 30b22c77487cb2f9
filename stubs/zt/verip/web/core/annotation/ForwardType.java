// Stand-in for the zt.verip framework's ForwardType, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.annotation;

public enum ForwardType {
	FRONT_JSP, ADMIN_JSP
}
