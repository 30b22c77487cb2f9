/*
 * Keeps the in-memory queue of pending zip jobs and reads job files from the zippers directory.
 * The single instance is filled by init before it is published. init reloads every job left at
 * status 0 or 1 and resets it to 0, so work interrupted by a restart runs again. Workers take jobs
 * with next, which marks them running, and remove them with delTask; checkRunning and getTasks
 * read the same list under one lock.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import zt.verip.commons.core.DataList;

public class BackupZipperQ {
	private static volatile BackupZipperQ instance = null;

	public static BackupZipperQ getInstance() {
		if (instance == null) {
			synchronized (BackupZipperQ.class) {
				if (instance == null) {
					BackupZipperQ q = new BackupZipperQ();
					// init runs before the volatile field is set, so no other thread sees a queue
					// that has not yet been reloaded.
					q.init();
					instance = q;
				}
			}
		}
		return instance;
	}

	private BackupZipperQ() {
	}

	// requeue zippers that were waiting or running
	private void init() {
		File dir = Backup.getFile("/zippers/");
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		File[] users = dir.listFiles();
		for (File user : users) {
			DataList<BackupZipper> ulist = getUserZip(user.getName());
			for (BackupZipper b : ulist) {
				if (b.getStatus() == 0 || b.getStatus() == 1) {
					synchronized (this.lock) {
						// A job found at 1 was running when the process stopped; writing it back
						// as 0 lets next hand it out again.
						b.setStatus(0);
						b.save();
						this.tasks.add(b);
					}
				}
			}
		}

	}

	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static DataList<BackupZipper> getUserZip(String uid) {
		DataList<BackupZipper> zp = new DataList<BackupZipper>();
		File user = Backup.getFile("/zippers/" + uid);
		// A uid that resolves outside zippers, such as ../x, yields an empty list.
		if (isWithin(Backup.getFile("/zippers/"), user) && user.isDirectory()) {
			File[] zfiles = user.listFiles();
			for (File f : zfiles) {
				BackupZipper bz = new BackupZipper(f);
				zp.add(bz);
			}
		}
		// Sorted newest first by BackupZipper.compareTo.
		Collections.sort(zp);
		return zp;
	}

	public static BackupZipper getUserZip(String uid, String id) {
		File user = Backup.getFile("/zippers/" + uid);
		if (isWithin(Backup.getFile("/zippers/"), user) && user.isDirectory()) {
			File f = new File(user, id);
			// The id is checked against the user folder as well, so it cannot step out of that
			// folder.
			if (isWithin(user, f) && f.isFile()) {
				return new BackupZipper(f);
			}
		}
		return null;
	}

	private Object lock = new Object();

	private DataList<BackupZipper> tasks = new DataList<BackupZipper>();

	public DataList<BackupZipper> getTasks() {
		synchronized (lock) {
			return DataList.valueOf(this.tasks);
		}
	}

	/**
	 * True when the user has any job still waiting or running; userid must not be null, since
	 * equals is called on it.
	 */
	public boolean checkRunning(String userid) {
		synchronized (lock) {
			Iterator<BackupZipper> iter = this.tasks.iterator();
			while (iter.hasNext()) {
				BackupZipper z = iter.next();
				if (userid.equals(z.getUserid())
						&& ((z.getStatus() == 0) || (z.getStatus() == 1))) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns the first job at status 0 in insertion order after marking it 1 and saving it; the
	 * job stays in the list until delTask removes it, and null means none is waiting.
	 */
	public BackupZipper next() {
		synchronized (lock) {
			Iterator<BackupZipper> iter = this.tasks.iterator();
			while (iter.hasNext()) {
				BackupZipper b = iter.next();
				if (b.getStatus() == 0) {
					b.setStatus(1);
					b.save();
					return b;
				}
			}
			return null;
		}
	}

	public void addTask(BackupZipper r) {
		synchronized (lock) {
			this.tasks.add(r);
		}
	}

	public void delTask(String id) {
		if (id == null)
			return;
		synchronized (lock) {
			BackupZipper bz = null;
			for (BackupZipper z : this.tasks) {
				if (id.equals(z.getId())) {
					bz = z;
					break;
				}
			}
			this.tasks.remove(bz);
		}

	}
}
