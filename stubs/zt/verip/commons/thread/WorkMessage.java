// Stand-in for the zt.verip framework's WorkMessage, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.thread;

public interface WorkMessage extends Runnable {
}
