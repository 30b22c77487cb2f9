/*
 * Remembers ids it has seen, so each id is accepted once until clearExp forgets it.
 */
package org.syletia.app.ztddbs.backups.core;

import java.util.HashMap;
import java.util.Set;

import zt.verip.commons.core.DataList;

public class RandomIDManager {

	private static RandomIDManager instance = null;

	public static synchronized RandomIDManager getInstance() {
		if (instance == null) {
			instance = new RandomIDManager();
		}
		return instance;
	}

	private RandomIDManager() {
	}

	private HashMap<String, Long> rids = new HashMap<String, Long>();

	private Object lock = new Object();

	/**
	 * Returns true and records the time the first time rid is seen; any later call with the same
	 * rid returns false until clearExp has dropped it.
	 */
	public boolean validRID(String rid) {
		synchronized (lock) {
			if (this.rids.containsKey(rid)) {
				return false;
			} else {
				this.rids.put(rid, System.currentTimeMillis());
				return true;
			}
		}
	}

	// drops ids older than ten minutes
	public void clearExp() {
		synchronized (lock) {
			Set<String> ks = this.rids.keySet();
			// Keys are gathered first and removed after the loop, since removing from the map
			// while iterating its key set would throw.
			DataList<String> dels = new DataList<String>();
			for (String k : ks) {
				try {
					long v = this.rids.get(k);
					// Ten minutes is 600000 ms: an id recorded 600001 ms ago is removed, while one
					// recorded exactly 600000 ms ago stays.
					if (System.currentTimeMillis() - v > (10 * 60 * 1000L)) {
						dels.add(k);
					}
				} catch (Throwable tx) {
					dels.add(k);
				}
			}
			for(String d: dels){
				this.rids.remove(d);
			}
		}
	}

}
