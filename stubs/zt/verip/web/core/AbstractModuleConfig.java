// Stand-in for the zt.verip framework's AbstractModuleConfig, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

public abstract class AbstractModuleConfig {
	public abstract String getId();

	public abstract String getName();

	public abstract String getVersion();

	public abstract int joiner();

	public abstract int major();
}
