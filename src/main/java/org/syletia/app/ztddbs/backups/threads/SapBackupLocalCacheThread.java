/*
 * A single background loop that copies files to be backed up into local cache files. For every
 * present task in BackupPlanExecuteQ, it takes the next uncached file from each target list and
 * copies it under a shared file lock. It then marks the file ready in its list, or marks it
 * errored after repeated failures. The loop sleeps 3 seconds only when a whole pass found nothing
 * to cache.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupFile;
import org.syletia.app.ztddbs.backups.core.BackupFileList;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;

import zt.verip.commons.Verip;
import zt.verip.commons.core.DataList;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class SapBackupLocalCacheThread extends StopedThread implements WorkMessage{

	private static SapBackupLocalCacheThread instance = null;
	public static SapBackupLocalCacheThread getInstance(){
		if(instance==null){
			instance = new SapBackupLocalCacheThread();
			Verip.getExecutor().execute(instance);
		}
		return instance;
	}
	
	private SapBackupLocalCacheThread() {
	    this.type = "localcache";
		this.name = "BackupCache";
	}

	@Override
	public void run() {
		this.beginRun();
		while(running){
			try{
				boolean worked = false;
				this.inWork();{
					try{
						DataList<BackupPlanExecuteRecord> tasks = BackupPlanExecuteQ.getInstance().getTasks();
						for(BackupPlanExecuteRecord r:tasks){
							if(!r.isPresent())continue;
							DataList<BackupFileList> lists = r.listTargets();
							for(BackupFileList list:lists){
								// Only one file per list is handled in each pass, so all lists and
								// tasks advance in turn rather than one list being drained first.
								BackupFile bf = list.nextCache();
								if(bf!=null){
									worked = true;
									boolean st = this.cacheFile(r,list,bf);
									// A failed copy is retried up to 3 more times, 4 attempts in
									// all. If the thread is stopped meanwhile, the file is left
									// unmarked instead of being flagged as an error.
									if(!st){
										int i = 0;
										while(running&&(!st)&&i<3){
											st = this.cacheFile(r,list,bf);
											i++;
										}
									}
									if((!st)&&running){
										// cache=3 records that every attempt failed before
										// cacheToError is called.
										bf.cache = 3;
										list.cacheToError(bf);
									}
								}
							}
						}
					}catch(Throwable tx){tx.printStackTrace();}
				}
				this.inSleep();
				if(!worked){
					synchronized(lock){
						lock.wait(3000);
					}
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}
	
	/**
	 * Copies the source file to a new cache file. The cache file is named by the next value of the
	 * "sapbackupfilecacheid" sequence. On success it fills in the BackupFile fields and calls
	 * cacheToReady. On a failure or a stop it returns false.
	 */
	private boolean cacheFile(BackupPlanExecuteRecord r, BackupFileList list, BackupFile bf) {
		FileInputStream fin = null;
		InputStream in = null;
		OutputStream out =null;
		FileChannel channel = null;
		FileLock filelock = null;
		File fout = null;
		try{
			long fileid = Sys.next("sapbackupfilecacheid");
			fout = Backup.getCacheFile(fileid);
			File file = r.getFile(bf);
			fin = new FileInputStream(file);
			channel = fin.getChannel();
			// Takes a shared lock over the whole possible range, from 0 to Long.MAX_VALUE, so the
			// lock covers the file even if it grows.
			filelock = channel.lock(0, Long.MAX_VALUE, true);
			in = new BufferedInputStream(fin);
			out=new BufferedOutputStream(new FileOutputStream(fout));
			ByteBuffer bb = ByteBuffer.allocate(8192);
			// Bytes are read through the channel into an 8 KB buffer.
			int len=channel.read(bb);
			int fw = 0;
			while(true){
				if(len<0)break;
				fw+=len;
				if(len>0){
					out.write(bb.array(), 0, len);
				}
				// Flushes after more than 1,024,000 bytes. For example, 125 full reads total
				// exactly 1,024,000 bytes and do not flush, while the 126th read, at 1,032,192
				// bytes, does.
				if(fw>1024000){
					fw=0;out.flush();
				}
				bb.clear();
				len = channel.read(bb);
				// On a stop, the method returns before cache is set to 2, so the finally block
				// deletes the partial cache file.
				if(!running)return false;
			}
			bb = null;
			out.flush();
			// The cache copy keeps the source's modification time, which is also stored in
			// lastmodify.
			fout.setLastModified(file.lastModified());
			bf.cachefileid = fileid;
			// cache must be 2 before finally runs, or finally deletes the finished cache file.
			bf.cache = 2;
			bf.length = file.length();
			bf.lastmodify = file.lastModified();
			list.cacheToReady(bf);
			return true;
		}catch(Throwable tx){
			tx.printStackTrace();
			Sys.loga(tx);
			// cacheerror counts failed copy attempts on this BackupFile.
			bf.cacheerror++;
		}finally{
			// Lock is released before the channel closes. Each close has its own try, so one
			// failure does not skip the rest. A copy that failed or was stopped leaves no cache file.
			try{if(filelock!=null)filelock.release();}catch(Throwable tx){}
			try{if(channel!=null)channel.close();}catch(Throwable tx){}
			try{if(in!=null)in.close();}catch(Throwable tx){}
			try{if(fin!=null)fin.close();}catch(Throwable tx){}
			try{if(out!=null)out.flush();}catch(Throwable tx){}
			try{if(out!=null)out.close();}catch(Throwable tx){}
			if(fout!=null&&bf.cache!=2)fout.delete();
		}
		in=null;
		out=null;
		channel=null;
		filelock=null;
		fin=null;
		return false;
	}
}
