/*
 * An HTTPContext whose setContext and readContext both synchronize on one per-instance lock, so on
 * one object these calls run one at a time and cannot overlap.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.net.URLConnection;

import zt.verip.commons.http.HTTPContext;

public class BCHttpContext extends HTTPContext {
	Object lock = new Object();
    @Override
    public void setContext(URLConnection conn) {
	    synchronized(lock){
	    	super.setContext(conn);
	    }

	}

	@Override
	public void readContext(URLConnection conn) {
		synchronized(lock){
			super.readContext(conn);
		}
	}
}
