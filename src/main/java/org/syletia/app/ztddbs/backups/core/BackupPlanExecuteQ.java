/*
 * Keeps the process-wide, in-memory queue of backup execution records, created once through
 * getInstance. On first use, init walks /executes/, deletes the directories of plans that no
 * longer exist and reloads each plan's ready and processing records as ready work. Every read or
 * change of the task list happens under one lock object, and getTasks hands out a copy so that
 * callers such as genLists can work without holding it. deleteFinished and clearNetworkErrors take
 * records out of the queue, upload each one's last configuration and then release it.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;

import org.syletia.app.ztddbs.backups.threads.SapBackupListGenerator;

import zt.verip.commons.core.DataList;

public class BackupPlanExecuteQ {

	/**
	 * 单例
	 */
	private static volatile BackupPlanExecuteQ instance = null;

	/**
	 * Double-checked locking: init() runs fully before the queue is stored in the volatile field,
	 * so no thread gets an instance whose records are still loading.
	 */
	public static BackupPlanExecuteQ getInstance() {
		if (instance == null) {
			synchronized (BackupPlanExecuteQ.class) {
				if (instance == null) {
					BackupPlanExecuteQ q = new BackupPlanExecuteQ();
					q.init();
					instance = q;
				}
			}
		}
		return instance;
	}

	private BackupPlanExecuteQ() {
		
	}

	/**
	 * 初始化队列（读取配置文件）
	 */
	private void init() {
		//从磁盘读取记录，目录名代表计划ID
		File dir = Backup.getFile("/executes/");
		// Created on first start so that the scan below has a directory to list.
		if (!dir.exists() || !dir.isDirectory())
			dir.mkdirs();
		
		File[] plans = dir.listFiles();
		BackupPlan plan;
		//逐个计划目录查找
		for (File plandir : plans) {
			if (plandir.isDirectory()) {
				//判断计划是否存在，如不存在，则删除计划目录
				plan = Backup.findPlan(plandir.getName());
				if (plan != null)
					this.loadPlanExecuting(plandir, plan);
				else
					Backup.deleteDir(plandir);
			}
		}
	}

	/**
	 * Resets both ready and processing records and moves them to ready, so interrupted work starts
	 * over. Each record goes through addTask, which also wakes the list generators, and becomes
	 * the plan's cached record, so the last one loaded wins. A file that fails to load is skipped.
	 */
	private void loadPlanExecuting(File plandir, BackupPlan plan) {
		File rf;
		File[] fs;
		BackupPlanExecuteRecord br;

		try {
			//ready目录
			rf = Backup.getFile("/executes/" + plan.getId() + "/ready/");
			fs = rf.listFiles();
			for (File f : fs) {
				try {
					br = (new BackupPlanExecuteRecord(plan.getId(), f)).reset();
					br.moveto("ready");
					addTask(br);
					plan.setRecord(br);
				} catch (Throwable tx) { 
				}
			}
			
			//processing目录，重置后移回ready
			rf = Backup.getFile("/executes/" + plan.getId() + "/processing/");
			fs = rf.listFiles();
			for (File f : fs) {
				try {
					br = (new BackupPlanExecuteRecord(plan.getId(), f)).reset();
					br.moveto("ready");
					addTask(br);
					plan.setRecord(br);						
				} catch (Throwable tx) { 
				}
			}
			
		} catch (Throwable tx) { 

		}
	}

	/**
	 * 线程安全
	 */
	private Object lock = new Object();

	/**
	 * Records waiting or running; every access in this class holds lock.
	 */
	private DataList<BackupPlanExecuteRecord> tasks = new DataList<BackupPlanExecuteRecord>();

	public DataList<BackupPlanExecuteRecord> getTasks() {
		DataList<BackupPlanExecuteRecord> list;
		synchronized (lock) {
			list = DataList.valueOf(tasks);// 这里的复制，是为了让其它线程获得独立的属性
		}
		return list;
	}

	public void addTask(BackupPlanExecuteRecord r) {
		synchronized (lock) {
			tasks.add(r);
		}
		//通知服务
		SapBackupListGenerator.resumeAll();
	}

	/**
	 * Returns null for a null id or when no queued record has that record id.
	 */
	public BackupPlanExecuteRecord findTask(String recordid) {
		if (recordid == null)
			return null;
		synchronized (lock) {
			for (BackupPlanExecuteRecord r : tasks) {
				if (recordid.equals(r.getRecordid())) {
					return r;
				}
			}
		}
		return null;
	}
	
	/**
	 * 检测指定的计划是否正在运行
	 * @param planid
	 * @return
	 */
	public BackupPlanExecuteRecord findRunning(String planid) {
		// Any queued record of the plan counts, including one still in ready; the first match in
		// queue order is returned.
		synchronized (lock) {
			for (BackupPlanExecuteRecord r : tasks) {
				if (planid.equals(r.getPlanid())) {
					return r;
				}
			}
		}
		return null;
	}
	
	/**
	 * Lists queued records that hold a file list for targetid and report isPresent, as
	 * plan:record:run strings, for example p1:r7:2.
	 */
	public DataList<String> findRecords(String targetid) {   
		DataList<String> ids = new DataList<String>();
		synchronized (lock) {
			for (BackupPlanExecuteRecord r : tasks) {
				BackupFileList bfl = r.findList(targetid);
				if (bfl != null && r.isPresent()) {
					ids.add(r.getPlanid() + ":" + r.getRecordid() + ":" + r.getRunid());
				}
			}
		}
		return ids;
	}
	
	/**
	 * Collects the finished records first and removes them afterwards, because removing from the
	 * list while iterating it would break the loop. Each removed record uploads its last
	 * configuration and is then destroyed, and failures in either step are ignored so the
	 * remaining records are still handled.
	 */
	public void deleteFinished () {
		synchronized(lock) {
			DataList<BackupPlanExecuteRecord> dels = new DataList<BackupPlanExecuteRecord>();
			for (BackupPlanExecuteRecord r : tasks) {
				if (r.isFinished()) {
					dels.add(r);
				}
			}
			for (BackupPlanExecuteRecord d : dels) {
				this.tasks.remove(d);
				//保存最后数据文件
				try {
					d.uploadconfigs_last();
				} catch (Throwable tx) {}
				//释放数据
				try {
					d.destrory();
				} catch (Throwable tx) {}
			}
		}
	}
	
	/**
	 * Works on a copy from getTasks, so the lock is not held while lists are generated. Records
	 * with backup status 0 are moved to processing before their lists are built.
	 */
	public void genLists () {
		DataList<BackupPlanExecuteRecord> records = this.getTasks();
		for (BackupPlanExecuteRecord r : records) {
			if (r.getBackupstatus() == 0)
				r.moveto("processing");
			r.genLists();
		}
	}
	
	public BackupPlanExecuteRecord loadRecord (String id, String lastrecordid) {
		
		/**
		 * 优先返回正在运行的记录，否则依次在各状态目录中查找
		 */
		BackupPlanExecuteRecord ber = findRunning(id);
		if (ber != null)
			return ber;
		File f = Backup.getFile("/executes/" + id + "/finished/" + lastrecordid);
		if (f.isFile() && f.exists()) {
			return new BackupPlanExecuteRecord (id, f);
		}
		f = Backup.getFile("/executes/" + id + "/processing/" + lastrecordid);
		if (f.isFile() && f.exists()) {
			return new BackupPlanExecuteRecord (id, f);
		}
		f = Backup.getFile("/executes/" + id + "/ready/" + lastrecordid);
		if (f.isFile() && f.exists()) {
			return new BackupPlanExecuteRecord (id, f);
		}
		f = Backup.getFile("/executes/" + id + "/cancelled/" + lastrecordid);
		if (f.isFile() && f.exists()) {
			return new BackupPlanExecuteRecord (id, f);
		}
		
		return null;
	}
	
	/**
	 * 清理所有因网络错误而导致的备份任务退出
	 */
	public void clearNetworkErrors () {
		
		synchronized(lock) {
			DataList<BackupPlanExecuteRecord> dels = new DataList<BackupPlanExecuteRecord>();
			for (BackupPlanExecuteRecord r : tasks) {
				if (r.isNeedCancel()) {
					dels.add(r);
				}
			}
			for (BackupPlanExecuteRecord d : dels) {
				//发送取消消息
				try {
					// The record is removed from the queue even if cancelling or moving it throws.
					d.cancel(10060);
					d.moveto("cancelled");
				} catch (Throwable tx) {}

				//从队列中去除
				tasks.remove(d);
				
				//保存最后列表
				try {
					d.uploadconfigs_last();
				} catch (Throwable tx) { }
				
				//释放资源
				try {
					d.destrory();
				} catch (Throwable tx) { }
			}
		}
		
	}
	
	/**
	 * 重设备份中的节点（例如，有网络错误的节点）
	 */
	public void resetMayErrors () {
		synchronized (lock) {
			for (BackupPlanExecuteRecord r : tasks) {
				r.resetMayErrors();
			}
		}
	}
	
	/**
	 * Clears the records that need cancelling before resetting the rest. Each step has its own
	 * try, so a failure in the first does not skip the second.
	 */
	public static void checkNetworkErrorRecord () {
		try {
			BackupPlanExecuteQ.getInstance().clearNetworkErrors();
		} catch (Throwable tx) {
		}
		
		try {
			BackupPlanExecuteQ.getInstance().resetMayErrors();
		} catch (Throwable tx) {
		}
	}
	
	/**
	 * Returns the first non-null cache entry, taken from each queued record's first list in queue
	 * order, or null when none has one.
	 */
	public BackupFile nextCache () {
		synchronized (lock) {
			BackupFile bf;
			for (BackupPlanExecuteRecord r : tasks) {
				bf = r.getFirstList().nextCache();
				if (bf != null)
					return bf;
			}
		}
		return null;
	}
	
}
