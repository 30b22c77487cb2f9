/*
 * A pool of download workers. Each worker repeatedly locks the next download record from
 * BackupDownloadRecordQ, fetches its list and then the next file, and calls leaveThread on the
 * record. It waits 3 seconds when there was no record or no download happened. newThread starts
 * each worker on its own Thread, naming it with an incrementing counter.
 */
package org.syletia.app.ztddbs.backups.threads;

import org.syletia.app.ztddbs.backups.core.BackupDownloadRecord;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecordQ;

import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class SapBackupDownloadThread extends StopedThread implements WorkMessage{

	public static SapBackupDownloadThread newThread(){
		SapBackupDownloadThread t = new SapBackupDownloadThread();
		new Thread(t).start();
		return t;
	}
	
	private static int threadid = 0;
	
	private SapBackupDownloadThread() {
	    this.type = "downloader";
		this.name = "BackupDownloader-"+(threadid++);
	}

	@Override
	public void run() {
		this.beginRun();
		while(running){
			this.inWork();
			BackupDownloadRecord dr = null;
			try{
				dr = BackupDownloadRecordQ.getInstance().lockNext();
			}catch(Throwable tx){}
			boolean download = false;
			try{
				if(dr!=null){
					download = dr.downloadlist();
					// downloadnext is written first in the OR, so it is always called, even when
					// downloadlist already returned true.
					download = dr.downloadnext()||download;
				}
			}catch(Throwable tx){
				Sys.loga(tx);
			}
			this.inSleep();
			try{
				// With no record there is nothing to leave, so leaveThread is skipped and the
				// worker just waits.
				if(dr==null){
					synchronized(lock){
						lock.wait(3000);
					}
					continue;
				}
				// Runs after every pass that obtained a record from lockNext, whether or not the
				// download steps threw.
				dr.leaveThread();
				if(!download){
					synchronized(lock){
						lock.wait(3000);
					}
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}
}
