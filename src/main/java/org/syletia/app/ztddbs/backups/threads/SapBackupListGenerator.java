/*
 * A pool of lister threads. Each one calls BackupPlanExecuteQ.genLists about every 5 seconds.
 * newThread records every thread in allins so that resumeAll can call resume on each of them.
 */
package org.syletia.app.ztddbs.backups.threads;

import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;

import zt.verip.commons.core.DataList;
import zt.verip.commons.thread.WorkMessage;

public class SapBackupListGenerator extends StopedThread implements WorkMessage{

	/**
	 * Both adding and iterating synchronize on the list itself, so resumeAll never sees the list
	 * while a thread is being registered.
	 */
	static DataList<SapBackupListGenerator> allins = new DataList<SapBackupListGenerator>();
	public static SapBackupListGenerator newThread(){
		SapBackupListGenerator t = new SapBackupListGenerator();
		synchronized(allins){
			allins.add(t);
		}
		new Thread(t).start();
		return t;
	}
	
	public static void resumeAll(){
		try{
			synchronized(allins){
				for(SapBackupListGenerator slg:allins){
					slg.resume();
				}
			}
		}catch(Throwable tx){}
	}
	
	static int threadid = 0;
	
	private SapBackupListGenerator() {
	    this.type = "lister";
		this.name = "BackupLister-"+(threadid++);
	}

	@Override
	public void run() {
		this.beginRun();
		while(running){
			this.inWork();
			try{
				// genLists failures are swallowed so the loop keeps its 5-second cadence.
				try{BackupPlanExecuteQ.getInstance().genLists();}catch(Throwable tx){}
				this.inSleep();
				synchronized(lock){
					lock.wait(5000);
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}
}
