// Stand-in for the zt.verip framework's InitObject, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.core;

import zt.verip.commons.GlobalContext;

public interface InitObject {
	void init(GlobalContext globalContext);
}
