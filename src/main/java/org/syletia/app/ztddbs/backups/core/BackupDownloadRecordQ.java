/*
 * Keeps the process-wide list of pending download records and a queue of file status updates. Each
 * is guarded by its own lock, so task handling and status updates do not block each other. Workers
 * claim records through lockNext, and addTask deduplicates records by client id and record id. The
 * delete methods remove records and tear down their state. addStatusDir feeds the status queue and
 * wakes the passive status updater once 50 items are waiting, and nextStatus drains the queue.
 */
package org.syletia.app.ztddbs.backups.core;

import java.util.concurrent.LinkedBlockingQueue;

import org.syletia.app.ztddbs.backups.threads.SapBackupPassiveStatusUpdater;

import zt.verip.commons.core.DataList;

public class BackupDownloadRecordQ {
	private static volatile BackupDownloadRecordQ instance = null;
	public static BackupDownloadRecordQ getInstance() {
		if(instance == null) {
			synchronized (BackupDownloadRecordQ.class) {
				if(instance==null) {
					instance = new BackupDownloadRecordQ();
				}
			}
		}
		return instance;
	}
	private BackupDownloadRecordQ() {
		
	}
	/**
	 * lock guards tasks, and qlock guards statusq.
	 */
	private Object lock = new Object();
	private DataList<BackupDownloadRecord> tasks = new DataList<BackupDownloadRecord>();
	private LinkedBlockingQueue<BackupFile> statusq = new LinkedBlockingQueue<BackupFile>();
	private Object qlock = new Object();
	public DataList<BackupFile> getStatusList(){
		synchronized (qlock) {
			return DataList.valueOf(statusq);
		}
	}
	/**
	 * Records the status on the file object before queuing it. At 50 or more queued entries the
	 * updater is resumed, and every later add calls resume again until the queue drops below 50.
	 */
	public void addStatusDir(BackupFile bf,int status) {
		synchronized (qlock) {
			bf.upstatus = status;
			statusq.add(bf);
			if(statusq.size() >= 50) {
				SapBackupPassiveStatusUpdater.getInstance().resume();
			}
		}
	}
	public BackupFile nextStatus() {
		synchronized (qlock) {
			return statusq.poll();
		}
	}
	/**
	 * Moves up to c entries into cache in queue order and stops early when the queue runs dry. A c
	 * of zero or less moves nothing.
	 */
	public void nextStatus(int c,DataList<BackupFile> cache) {
		synchronized (qlock) {
			for(int i=0;i<c;i++) {
				BackupFile bf = statusq.poll();
				if(bf == null) {
					return;
				}
				cache.add(bf);
			}
			return;
		}
	}
	public DataList<BackupDownloadRecord> getTasks() {
		synchronized (lock) {
			return DataList.valueOf(tasks);
		}
	}
	/**
	 * Returns the first record, in list order, whose enterThread accepts the caller, or null if
	 * none does. The record stays in tasks.
	 */
	public BackupDownloadRecord lockNext() {
		synchronized (lock) {
			for(BackupDownloadRecord dr:tasks) {
				if(dr.enterThread()) {
					return dr;
				}
			}
			return null;
		}
	}
	/**
	 * Returns true when a record was added. For example, addTask("c1","p1","r1",5) on an empty
	 * list adds one record. Repeating it with 5 returns false. Calling it with 6 cancels and
	 * removes the old record, then adds a new one.
	 */
	public boolean addTask(String id,String planid,String recordid,long runid) {
		synchronized (lock) {
			BackupDownloadRecord l = findTaskNosyn(id,recordid);
			if(l == null) {
				l = new BackupDownloadRecord(id, planid, recordid,runid);
				tasks.add(l);
				return true;
			}else {
				if(l.getRrunid() == runid) {
					//same run already queued, nothing to do
					return false;
				}else {
					//cancel this rid and recreate
					cancelAndDelete(l);
					System.out.println("Cancel and recreate!" + l.getRunid() + "," + runid);
					l = new BackupDownloadRecord(id,planid,recordid,runid);
					tasks.add(l);
					
					return true;
				}
			}
		}
	}
	/**
	 * The caller must hold lock. It matches on client id and record id only, so planid plays no
	 * part, and null arguments throw.
	 */
	private BackupDownloadRecord findTaskNosyn(String clientid,String recordid) {
		for(BackupDownloadRecord r:tasks) {
			if(clientid.equals(r.clientid) && recordid.equals(r.recordid)) {
				return r;
			}
		}
		return null;
	}
	public BackupDownloadRecord findTask(String clientid,String recordid) {
		synchronized (lock) {
			return findTaskNosyn(clientid, recordid);
		}
	}
	/**
	 * Matching records are collected first, so tasks is not changed while it is being iterated.
	 * Each cleanup step has its own catch, so a failure in one still lets the other run.
	 */
	public void deleteTasksByNodeId(String id) {
		synchronized (lock) {
			DataList<BackupDownloadRecord> dels = new DataList<BackupDownloadRecord>(); 
			for(BackupDownloadRecord bdr:tasks) {
				if(id.equals(bdr.getClientid())) {
					dels.add(bdr);
				}
			}
			for(BackupDownloadRecord d:dels) {
				tasks.remove(d);
				try {
					d.download_planconfig_last();
				}catch (Throwable tx) {
				}
				try {
					d.getList().destrory();
				}catch (Throwable tx) {
				}
			}
		}
	}
	/**
	 * Keeps this client's records that are named in rids and removes the rest; other clients are
	 * untouched. For example, rids {"p1:r1:9"} keeps p1/r1 but removes p1/r2. An entry with no
	 * colon makes prid[1] throw, which counts as a match, so the record being checked is kept.
	 */
	public void deleteTasksByNodeId(String id,String rids[]) {
		synchronized (lock) {
			//rids entries: "planid:recordid:logid"
			DataList<BackupDownloadRecord> dels = new DataList<BackupDownloadRecord>(); 
			for(BackupDownloadRecord bdr:tasks) {
				if(id.equals(bdr.getClientid())) {
					boolean find = false;
					for(String eid:rids) {
						try {
							if(eid==null) continue;
							String prid[] = eid.split(":",3);
							if(eid!=null && bdr.getRecordid().equals(prid[1]) && bdr.getPlanid().equals(prid[0])) {
								find = true;
								break;
							}
						}catch (Throwable tx) {
							find = true;
						}
					}
					if(!find) {
						dels.add(bdr);
					}
				}
			}
			for(BackupDownloadRecord d:dels) {
				tasks.remove(d);
				try {
					d.download_planconfig_last();
				}catch (Throwable tx) {
				}
				try {
					d.getList().destrory();
				}catch (Throwable tx) {
				}
			}
		}
	}
	/**
	 * Matches on client id and record id, as findTask does, whatever the plan.
	 */
	public void deleteTasksByNodeIdAndRecordid(BackupDownloadRecord dr) {
		synchronized (lock) {
			DataList<BackupDownloadRecord> dels = new DataList<BackupDownloadRecord>(); 
			for(BackupDownloadRecord bdr:tasks) {
				if(dr.getClientid().equals(bdr.getClientid()) && dr.getRecordid().equals(bdr.getRecordid())) {
					dels.add(bdr);
				}
			}
			for(BackupDownloadRecord d:dels) {
				tasks.remove(d);
				try {
					d.download_planconfig_last();
				}catch (Throwable tx) {
				}
				try {
					d.getList().destrory();
				}catch (Throwable tx) {
				}
			}
		}
	}
	/**
	 * Called from addTask while lock is already held, which works because the monitor is
	 * reentrant. Unlike the delete methods, this calls cancel instead of the cleanup steps.
	 */
	private void cancelAndDelete(BackupDownloadRecord dr) {
		synchronized (lock) {
			tasks.remove(dr);
			try {
				dr.cancel();
			}catch (Throwable tx) {
				
			}
		}
	}
}
