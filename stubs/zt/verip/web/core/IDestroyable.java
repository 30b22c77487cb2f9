// Stand-in for the zt.verip framework's IDestroyable, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

public interface IDestroyable {
	void destroy();
}
