/*
 * A single background loop that polls remote passive clients about every 5 seconds. For each
 * passive client that is not flagged expired, it sends an authenticated request to the client's
 * list-plan URL. A 200 reply holds a comma-separated list of plan:record:runid entries. Each entry
 * becomes a download task in BackupDownloadRecordQ, and the node's tasks not in the reply are then
 * deleted.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.util.HashMap;
import java.util.Set;

import org.syletia.app.ztddbs.backups.EasyLicense;
import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupClient;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecordQ;

import zt.verip.commons.Verip;
import zt.verip.commons.ZT;
import zt.verip.commons.core.DataList;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.commons.util.ZTCNode;
import zt.verip.web.core.Sys;

public class SapBackupPassiveChecker extends StopedThread implements WorkMessage{

	private static SapBackupPassiveChecker instance = null;
	public static SapBackupPassiveChecker getInstance(){
		if(instance==null){
			instance = new SapBackupPassiveChecker();
			Verip.getExecutor().execute(instance);
		}
		return instance;
	}
	
	private SapBackupPassiveChecker() {
	    this.type = "passivechecker";
		this.name = "BackupPassiveChecker";
	}

	@Override
	public void run() {
		this.beginRun();
		while(running){
			try{
				this.inWork();{
					try{
						this.checkPassiveClient();
					}catch(Throwable tx){tx.printStackTrace();}
				}
				this.inSleep();
				synchronized(lock){
					lock.wait(5000);
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}

	private void checkPassiveClient() {
		DataList<BackupClient> bcs = Backup.listClients();
		EasyLicense.BackupLicense lic = EasyLicense.getLicense();
		int i = 0;
		for(BackupClient bc:bcs){
			// The counter covers every client in list order, passive or not. With a license for 2
			// clients, counts 0, 1 and 2 pass and the fourth client returns, so at most
			// getClients()+1 clients are examined.
			if(i>lic.getClients())return;
			i++;
			if(!Backup.isPassive(bc))continue;
			if(bc.getExpFlag()==1)continue;
			try{
				this.checkPassive(bc);
			}catch(Throwable tx){tx.printStackTrace();Sys.loga(tx);}
		}
	}

	private void checkPassive(BackupClient bc) {
		EasyLicense.BackupLicense lic = EasyLicense.getLicense();
		if(!lic.isValid()){
			// Without a valid license, clients of type "passive" are skipped. So are non-local
			// clients whose host does not end with the fixed suffix.
			if("passive".equals(bc.getClienttype())||(!Backup.isLocal(bc)&&!bc.getHost().endsWith("vendor-service.example"))){
				return;
			}
		}
		String url = Backup.getURL(bc, Backup.URI_LISTPLAN);
		HTTPBuilder hb = HTTPBuilder.get(url);
		hb.setTimeout(30000);
		// Every verification header for the "server" role is copied onto the request.
		HashMap<String,String> hds = Backup.getVerifyHds(bc,"server");
		hb.setContext(bc.getHctx());
		Set<String> ks = hds.keySet();
		for(String k:ks){
			hb.header(k, hds.get(k));
		}
		String s = null;
		// A failed or empty fetch returns without touching the node's tasks.
		try{s = hb.getContent();}catch(Throwable tx){}
		if(s==null||"".equals(s))return;
		ZTCNode c = new ZTCNode(s);
		if(c.getCode()==200){
			String recordids = c.getEnode().getValue();
			// An empty list in a 200 reply removes all download tasks for this node.
			if(recordids==null||"".equals(recordids)){
				BackupDownloadRecordQ.getInstance().deleteTasksByNodeId(bc.getId());
				return;
			}
			String[] rids = recordids.split(",");
			for(String recordid:rids){
				if(recordid==null||"".equals(recordid))continue;
				// Splits at most three ways. "p1:r7:42" gives plan p1, record r7 and runid 42, and
				// entries with fewer parts are not added.
				String[] prid = recordid.split(":",3);
				String planid = null;
				if(prid.length==3){
					planid = prid[0];
					recordid = prid[1];
					long runid = ZT.parseLong(prid[2]);
					BackupDownloadRecordQ.getInstance().addTask(bc.getId(), planid, recordid, runid);
				}
			}
			// Reassigning the loop variable does not change rids, so the delete receives the full
			// original entries.
			BackupDownloadRecordQ.getInstance().deleteTasksByNodeId(bc.getId(), rids);
		}
	}
	
}
