/*
 * A single background loop that reports download status back to passive client nodes. Each pass
 * takes a batch of pending file statuses from BackupDownloadRecordQ and groups them by client
 * node. It then sends each group in one request through sendBat. The loop repeats at once while
 * batches keep arriving and waits 5 seconds only when a pass fetched nothing. The collections are
 * created once and cleared each pass.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.util.HashMap;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecordQ;
import org.syletia.app.ztddbs.backups.core.BackupFile;
import org.syletia.app.ztddbs.backups.core.BackupServerNode;

import zt.verip.commons.Verip;
import zt.verip.commons.core.DataList;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class SapBackupPassiveStatusUpdater extends StopedThread implements WorkMessage{

	private static SapBackupPassiveStatusUpdater instance = null;
	public static SapBackupPassiveStatusUpdater getInstance(){
		if(instance==null){
			instance = new SapBackupPassiveStatusUpdater();
			Verip.getExecutor().execute(instance);
		}
		return instance;
	}
	
	private SapBackupPassiveStatusUpdater() {
	    this.type = "statusupdater";
		this.name = "BackupPassiveStatus";
	}

	@Override
	public void run() {
		this.beginRun();
		DataList<BackupFile> cache = new DataList<BackupFile>();
		HashMap<String, BackupServerNode> cnmap = new HashMap<String, BackupServerNode>();
		HashMap<String, DataList<BackupFile>> datas = new HashMap<String, DataList<BackupFile>>();
		while(running){
			try{
				this.inWork();{
					try{
						cache.clear();
						this.updatePassiveStatusBat(cache,cnmap,datas);
					}catch(Throwable tx){tx.printStackTrace();}
				}
				// cache is filled by updatePassiveStatusBat, so a non-empty batch means more may
				// be waiting and the loop skips the wait.
				if(cache.size()==0){
					this.inSleep();
					synchronized(lock){
						lock.wait(5000);
					}
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}

	private void updatePassiveStatusBat(DataList<BackupFile> cache, HashMap<String, BackupServerNode> cnmap, HashMap<String, DataList<BackupFile>> datas){
		DataList<BackupServerNode> nodes = new DataList<BackupServerNode>();
    	cnmap.clear();
    	datas.clear();
    	cache.clear();
    	// Fills cache from the queue, with 50 passed as the batch size. The earlier clears ensure
    	// that no entries from the last pass are resent.
    	BackupDownloadRecordQ.getInstance().nextStatus(50, cache);
    	if(cache.size()==0)return;
    	for(BackupFile bf:cache){
    		String clientid = bf.getClientnode().getId();
    		// The first file of each client creates that client's list and appends its node, so
    		// nodes keeps first-seen order with no duplicates.
    		if(!cnmap.containsKey(clientid)){
    			cnmap.put(clientid,bf.getClientnode());
        		datas.put(clientid, new DataList<BackupFile>());
        		nodes.add(bf.clientnode);
    		}
    		DataList<BackupFile> files = datas.get(clientid);
    		files.add(bf);
    	}
    	for(BackupServerNode node:nodes){
    		// Each group starts with a retry budget of 3.
    		sendBat(node, datas.get(node.getId()),3);
    	}
	}

	/**
	 * Sends every status in v in one request. A 200 returns true, and any other nonzero status
	 * returns false. Status 0 retries with a budget one smaller: budgets 3, 2, 1 and 0 give 4
	 * attempts, and then -1 falls into the requeue branch.
	 */
	public static boolean sendBat(BackupServerNode bc, DataList<BackupFile> v, int retry){
		// When attempts are exhausted, each file goes back to the status queue unless updateaction
		// has reached 5, in which case its path is logged and dropped. An empty v also lands here
		// and returns false.
		if(retry<0||v.size()==0){
			for(BackupFile bf:v){try{
				if(bf.updateaction<5){
					BackupDownloadRecordQ.getInstance().addStatusDir(bf, bf.upstatus);
				}else{
					Sys.loga("下载状态更新失败: "+bf.relpath);
					System.out.println("下载状态更新失败: "+bf.relpath);
				}
			}catch(Throwable tx){}}
			return false;
		}
		try{
			HTTPBuilder up = HTTPBuilder.get(Backup.getURL(bc, Backup.URI_UPDATESTATUSBAT));
    		Backup.setVerify(up,bc,"server");
    		up.setContext(bc.getHctx());
    		DataList<String> entries = new DataList<String>();
    		for(int i=0;i<v.size();i++){
    			BackupFile bf = v.get(i);
    			// updateaction grows on every attempt and is kept across batches. A file whose 4
    			// attempts all fail reaches 4 and is requeued, and it is dropped after failing
    			// again once past 5.
    			bf.updateaction++;
    			// Each entry is recordid:index:upstatus:drunid, and entries are joined with ";"
    			// into the statusdatas field.
    			entries.add(bf.recordid+":"+bf.index+":"+bf.upstatus+":"+bf.drunid);
    		}
    		up.addUrlPostData("statusdatas", entries.join(";"));
    		up.getContentNoError();
    		if(up.getStatusCode()==200){
    			return true;
    		}else if(up.getStatusCode()!=0){
    			return false;
    		}else{
    			return sendBat(bc,v,retry-1);
    		}
		}catch(Throwable tx){tx.printStackTrace();return false;}
	}
	
}
