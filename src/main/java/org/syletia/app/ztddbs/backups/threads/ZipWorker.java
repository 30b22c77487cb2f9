/*
 * Builds password-protected zip downloads of stored backup directories using an external 7z
 * command. A single worker instance takes the next queued zipper task every 30 seconds or when
 * woken, and resolves the requested directory. That directory comes from a record, a mirror source
 * or the merged tree, and must stay inside the plan root. The worker then runs 7z and records the
 * outcome as a status on the task. The task is removed from the queue whatever the outcome.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupClient;
import org.syletia.app.ztddbs.backups.core.BackupConfig;
import org.syletia.app.ztddbs.backups.core.BackupPlan;
import org.syletia.app.ztddbs.backups.core.BackupZipper;
import org.syletia.app.ztddbs.backups.core.BackupZipperQ;

import zt.verip.commons.Verip;
import zt.verip.commons.ZT;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class ZipWorker extends StopedThread implements WorkMessage{
	
	private static ZipWorker instance = null;
	/**
	 * Creates the single instance and submits it to the shared executor on first call only.
	 */
	public synchronized static ZipWorker getInstance(){
		if(instance==null){
			instance = new ZipWorker();
			Verip.getExecutor().execute(instance);
		}
		return instance;
	}
	
	private ZipWorker(){
		type = "zipworker";
		name = "ZipWorker";
	}
	String cmd7z = "7z";
	/**
	 * Runs plain 7z and falls back to ../../7z/7z.exe under app.path when the output lacks "7-Zip"
	 * and that file exists; otherwise 7z is kept.
	 */
	private void test7z(){
		String cmd = "7z";
		try{
			String s = Backup.exec(cmd);
			if(s.indexOf("7-Zip")<0){
				File file = new File(Sys.get("app.path"));
				file = new File(file,"../../7z/7z.exe");
				if(file.exists()&&file.isFile()){
					cmd = file.getCanonicalPath();
				}
			}
		}catch(Throwable tx){}
		this.cmd7z = cmd;
		System.out.println(this.cmd7z);
	}
	public void run() {
		beginRun();
		test7z();
		while(running){
			try{
				inWork();
				executeNext();
				inSleep();
				synchronized(lock){lock.wait(30000);}
			}catch(Throwable tx){}
		}
		endRun();
	}
	boolean hl (String s){
		return s!=null&&!"".equals(s.trim());
	}
	/**
	 * Compares canonical paths with a trailing separator, so base /data/p contains /data/p/x but
	 * not /data/p2/x.
	 */
	private static boolean isInside(File base, File f) throws IOException{
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
	/**
	 * Status codes set here: 4 no storage directory, 5 missing node, plan or dir, 3 root, path or
	 * directory not found or outside the root, 6 no plan config, 1 zipping, 2 done, 7 no zip
	 * produced, 8 exception.
	 */
	private void executeNext(){
		BackupZipper z = null;
		try{
			z = BackupZipperQ.getInstance().next();
			if(z!= null){
				if(BackupConfig.getConfig().getStoragedir()==null||"".equals(BackupConfig.getConfig().getStoragedir())){
					z.setStatus(4);z.save();
					return;
				}
				if(!hl(z.getNodeid())||!hl(z.getPlanid())||!hl(z.getDir())){
					z.setStatus(5);z.save();
					return;
				}
				String zipdir = BackupConfig.getConfig().getZipdir();
				if(zipdir == null || "".equals(zipdir)){
					zipdir = BackupConfig.getConfig().getStoragedir()+"/userdownloadszippers/";
				}
				// Any zipdir other than "/" gets a slash appended, so "/z" becomes "/z/" before
				// the task id and .zip are added.
				if(!(zipdir.equals("/"))){
					zipdir+="/";
				}
				BackupClient bc = Backup.findClientNode(z.getNodeid());//Backup给绑定的nodeid
				File proot = BackupConfig.getConfig().getStorageRootNoC(bc, z.getPlanid());//包含plan 和 record对应的root
				if(!proot.exists()){
					z.setStatus(3);z.save();return;
				}
				File cfgfile = new File(proot,"sapbackup_planconfig.backupconfig");
				BackupPlan plan = null;
				if(cfgfile.exists()){
					plan = new BackupPlan(cfgfile);
				}
				if(plan!=null){
					long mirror = plan.isMirror()?1:0;
					String recordid = z.getRecordid();
				
					File file = null;
					String dirname = z.getDir();
					// The stripped name is used only by the mirror branch; the other branches join
					// z.getDir() as given and rely on isInside.
					while(dirname.startsWith("/")){dirname = dirname.substring(1);}
					if(hl(recordid)){
						File rroot = new File(proot,recordid);
						file = new File(proot,recordid+"/"+z.getDir());
						if(!isInside(proot,rroot)||!isInside(rroot,file)){
							z.setStatus(3);z.save();return;
						}
					}else if(mirror==1 && !Backup.isLocal(bc)){//镜像源
						// The first path segment names a dir-map entry of the plan and the rest is
						// the path inside that source; "docs/a/b" looks up "docs" with subpath
						// "a/b".
						String[] sp = dirname.split("/",2);
						String subpath = "";
						if(sp.length==2){
							subpath = sp[1];
						}
						LinkedHashMap<String,String> dirmaps = Backup.splitDirMap(plan.getDirlists());
						String rawname = dirmaps.get(sp[0]);
						file = Backup.getMirrorFile(rawname,subpath);						
					}else{
						file = new File(proot,Backup.MARGINED+"/"+z.getDir());//以root所有最新版本
						if(!isInside(new File(proot,Backup.MARGINED),file)){
							z.setStatus(3);z.save();return;
						}
					}
					String dir = file.getPath();
					if(file.isDirectory()){
						z.setStatus(1);
						// A task without a password gets a random six-character one, saved before
						// zipping so it is stored with the task.
						if(!hl(z.getPassword())){
							z.setPassword(ZT.getRandomString(6));
						}
						z.save();
						String cmd = cmd7z;
						// Runs with the target directory as the working directory so the archive
						// holds paths relative to it, adding everything under it recursively.
						String s = Backup.execNoTimeout(cmd, new String[]{"a","-tzip","-p"+z.getPassword(),"-r",zipdir+z.getId()+".zip","*"},true,dir);
						Sys.loga(cmd+","+s);
						File zf = new File(zipdir+z.getId()+".zip");
						z.setFilesize(zf.length());
						// Success is judged only by the zip file existing afterwards, not by the
						// command output.
						z.setStatus(zf.exists()?2 : 7);
						z.save();
						return;
					}else{
						z.setStatus(3);z.save();return;
					}
				}else{
					z.setStatus(6);z.save();return;
				}
			}
		}catch(Throwable tx){
			tx.printStackTrace();
			Sys.loga(tx);
			try{
				if(z!=null){
					z.setStatus(8);
					z.save();
				}
			}catch(Throwable txx){}
		}finally{
			try{
				if(z!=null){
					BackupZipperQ.getInstance().delTask(z.getId());
				}
			}catch(Throwable tx){}
		}
	}

}
