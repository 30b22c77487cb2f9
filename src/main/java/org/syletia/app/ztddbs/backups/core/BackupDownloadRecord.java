/*
 * Pulls the files of one client backup record onto this server. It fetches the plan config files,
 * fetches the file list from the client into a BackupFileList, and streams each queued file into
 * both the record's storage root and a mirrored copy while it counts progress. downloadlist
 * fetches config and list only when it holds the single list slot, fewer than five files are
 * queued and the client has not answered 202. downloadnext then pops one queued file and downloads
 * it. Counters are guarded by block and thread slots by lock; runid, rrunid and cancelled decide
 * whether a file or a finished transfer still counts.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.syletia.app.ztddbs.backups.threads.SapBackupPassiveStatusUpdater;
import org.w3c.dom.Node;

import zt.verip.commons.VeripException;
import zt.verip.commons.codec.Base64;
import zt.verip.commons.core.DataList;
import zt.verip.commons.core.DataOrderedMap;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.http.HTTPContext;
import zt.verip.commons.util.DateTimeUtil;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNodeCommon;
import zt.verip.web.core.Sys;

/**
 * One instance covers one client, plan and record. Its runid is fixed at construction, so a new
 * instance is needed to start a fresh run tag.
 */
public class BackupDownloadRecord {
	
	public String recordid;
	public String planid;
	public String clientid;
	
	private long errors=0;
	private Date createdate=new Date();
	
	private BackupFileList list=null;
	/**
	 * Stamped into each listed file's drunid by downloadlist_private; download drops any file
	 * whose drunid differs.
	 */
	private long runid=System.currentTimeMillis();
	
	/**
	 * Supplied by the caller and sent with every request. A finished, streaming or failed transfer
	 * is only honoured while the file's rrunid still equals it.
	 */
	private long rrunid=0;
	
	/**
	 * Set by cancel; it stops the list loop and keeps finished transfers from being moved into
	 * place.
	 */
	private boolean cancelled=false;
	
	/**
	 * The constructor's parameters are clientid, planid, recordid in that order. The file list is
	 * created bound to this record and the client id.
	 */
	public BackupDownloadRecord(String c,String pid,String r,long rrunid)
	{
		this.clientid=c;
		this.recordid=r;
		this.planid=pid;
		this.rrunid=rrunid;
		this.cancelled=false;
		list=new BackupFileList(c,this);
	}
	public BackupServerNode getNode(){
		return Backup.findClientNode(clientid);
	}
	/**
	 * threads and listthread are guarded by lock, which is separate from block, the lock for the
	 * transfer counters.
	 */
	private int threads=0;
	private int listthread=0;
	private Object lock=new Object();
	public void adderror(){
		synchronized (lock) {
			errors++;
		}
	}
	/**
	 * Admits only one list fetch at a time: with listthread at 0 the caller gets true and the
	 * count becomes 1, and any later caller gets false. Call leaveListThread only after a true
	 * result, as downloadlist does in its finally block.
	 */
	public boolean enterListThread(){
		synchronized (lock) {
			if(listthread==0){
				listthread++;
				return true;
			}
			return false;
		}
	}
	public void leaveListThread(){
		synchronized (lock) {
			listthread--;
		}
	}
	/**
	 * Admits at most two download workers: with threads at 2 it returns false. A true result must
	 * be paired with leaveThread.
	 */
	public boolean enterThread(){
		synchronized (lock) {
			if(threads<2){
				threads++;
				return true;
			}else{
				return false;
			}
		}
	}
	public void leaveThread(){
		synchronized (lock) {
			threads--;
		}
	}
	/**
	 * Canonical paths resolve ".." and links before comparing. The separator is appended so that
	 * base /data/rec accepts /data/rec/a but not /data/rec2/a. If a path cannot be resolved, the
	 * result is false, so the caller treats it as outside.
	 */
	private static boolean isInside(File base,File f){
		try{
			String b=base.getCanonicalPath();
			String p=f.getCanonicalPath();
			return p.equals(b)||p.startsWith(b.endsWith(File.separator)?b:b+File.separator);
		}catch(IOException e){
			return false;
		}
	}
	/**
	 * Date values are formatted with DateTimeUtil and the pattern shown before reaching XML.p; all
	 * other values, including null, pass unchanged.
	 */
	String p(String name,Object o)
	{
		if(o!=null){
			if(o instanceof Date){
				o=DateTimeUtil.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", (Date)o);
			}
		}
		return XML.p(name, o);
	}
	/**
	 * Counters are read without taking block or lock. Any error while serialising the file list is
	 * swallowed so the element is still closed; hasver prefixes the XML.ver() header.
	 */
	public String genXML(boolean haslist,boolean hasver){
		String s=hasver?XML.ver():"";
		s+="<download";
		s+=p("planid",planid);
		s+=p("planname",planname);
		
		s+=p("recordid",recordid);
		s+=p("clientid",clientid);
		s+=p("errors",errors);
		s+=p("finished",finished);
		s+=p("threads",threads);
		s+=p("listthread",listthread);
		s+=p("totalbytes",totalbytes);
		s+=p("sendbytes",sendbytes);
		s+=p("realdownloadbytes",realdownloadbytes);
		s+=p("createdate",createdate);
		s+=p("files",files);
		s+=p("dirs",dirs);
		s+=p("runid",runid);
		s+=p("lastsuclen",lastsuclen);
		s+=p("needdownload",needdownload);
		s+=p("serverfinished",serverfinished);
		s+=">";
		if(haslist&&list!=null){
			try{
				s+=list.genXML();
			}catch(Throwable tx){
				
			}
		}
		s+="</download>";
		return s;
	}
	public String getRecordid() {
		return recordid;
	}
	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}
	public String getClientid() {
		return clientid;
	}
	public void setClientid(String clientid) {
		this.clientid = clientid;
	}
	public String getPlanid() {
		return planid;
	}
	public void setPlanid(String planid) {
		this.planid = planid;
	}
	public long getErrors() {
		return errors;
	}
	public int getThreads() {
		return threads;
	}
	
	private Object block=new Object();
	/**
	 * Set to true when the client answers 202 to a list or download request, and never reset here.
	 */
	private boolean serverfinished=false;
	private long sendbytes=0;
	private long finished=0;
	private long realdownloadbytes=0;
	private long files=0;
	private long dirs=0;
	private long needdownload=0;
	private long totalbytes=0;
	/**
	 * lastsuclen and planname are filled from the config file fetched with fileid 1.
	 */
	private long lastsuclen=0;
	private String planname=null;

	public void appendSendbytes(long sendbytes){
		synchronized(block){
			this.sendbytes+=sendbytes;
		}
	}
	public void appendRealDownloadbytes(long len){
		synchronized(block){
			this.realdownloadbytes+=len;
		}
	}
	public long getSendbytes(){
		return this.sendbytes;
	}
	public void appendFinished(){
		synchronized(block){
			this.finished++;
		}
	}
	public void appendFiles(long size){
		synchronized(block){
			this.totalbytes+=size;
			this.files++;
		}
	}
	public void appendDirs(){
		synchronized(block){
			this.dirs++;
		}
	}
	public void appendNeeds(){
		synchronized(block){
			this.needdownload++;
		}
	}
	/**
	 * Type 1 counts a file and type 0 a directory; any other type only adds size and the need
	 * count. For example, appendAll(1,true,500) adds 1 to needdownload, 500 to totalbytes and 1 to
	 * files.
	 */
	public void appendAll(int type,boolean needdown,long size){
		synchronized(block){
			if(needdown){
				this.needdownload++;
			}
			totalbytes+=size;
			if(type==1){
				this.files++;
			}else{
				if(type==0){
					this.dirs++;
				}
			}
		}
	}
	public long getFinished() {
		return finished;
	}
	public BackupFileList getList() {
		return list;
	}
	/**
	 * The next file may be null, and download ignores null. With no file and the server finished,
	 * the record's queued tasks are deleted; while the server is not finished, the status updater
	 * is resumed. The result tells whether a file was taken.
	 */
	public boolean downloadnext(){
		BackupFile bf=this.list.next();
		download(bf,list.getHctx());
		if(bf==null&&serverfinished){
			try{
				BackupDownloadRecordQ.getInstance().deleteTasksByNodeIdAndRecordid(this);
			}catch(Throwable tx){}
		}else if(!serverfinished){
			SapBackupPassiveStatusUpdater.getInstance().resume();
		}
		return bf!=null;
	}
	/**
	 * The result tells whether this caller held the list slot, not whether a fetch happened.
	 * Errors from the config or list fetch are swallowed, and the slot is always released when it
	 * was taken.
	 */
	public boolean downloadlist(){
		
		boolean need=enterListThread();
		try{
			if(need&&this.list.getQsize()<5&&!serverfinished){
				download_planconfig();
				downloadlist_private(this.list.getHctx());
			}
		}catch(Throwable tx){
			
		}finally{
			if(need){
				leaveListThread();
			}
		}
		return need;
	}
	/**
	 * Sends an authenticated GET for one file, carrying record id, run ids and the file index. The
	 * body is handled by the callback object below, which writes the record copy and the mirrored
	 * copy.
	 */
	private void download(final BackupFile bf,HTTPContext hctx){
		if(bf==null){
			return;
		}
		// Files queued under a different runid are dropped without a request.
		if(bf.getDrunid()!=this.runid){
			return;
		}
		final BackupDownloadRecord dr=this;
		final BackupClient bc=Backup.findClientNode(this.getClientid());
		String url=Backup.getURL(bc, Backup.URI_DOWNLOAD);
		HTTPBuilder hb=HTTPBuilder.get(url);
		HashMap<String,String> hds=Backup.getVerifyHds(bc,"server");
		Set<String> ks=hds.keySet();
		for(String k:ks){
			hb.header(k, hds.get(k));
		}
		hds.clear();
		hds=null;
		hb.setContext(hctx);
		hb.addUrlPostData("recordid", this.getRecordid());
		hb.setTimeout(2*60*1000);
		hb.addUrlPostData("runid", this.runid+"");
		hb.addUrlPostData("rrunid", this.rrunid+"");
		hb.header("EX_ZTB_FILE_INDEX", bf.index+"");
		bf.recordid=this.recordid;
		bf.clientnode=bc;
		long m_transsize=0;
		// resume from existing temp files when both copies match the same file record
		try{
			File tempfile=null;
			File mtempfile=null;
			File root=null;
			File mroot=null;
			if(bf.type==1){
				root=BackupConfig.getConfig().getStorageRoot(bc,planid,recordid);
				mroot=BackupConfig.getConfig().getStorageRoot(bc,planid,Backup.MARGINED);
				// The temp names here are built from bf's own fields, while the callback builds
				// them from response headers; resume works only when both name the same file.
				tempfile=new File(root,bf.dirname+"/"+bf.relpath+".sapbuptempfile");
				if(bf.getMirror()==1&&Backup.isLocal(bc)==false){
					mtempfile=Backup.getMirrorFile(bf.rawname,bf.relpath+".sapbuptempfile");
				}else{
					mtempfile=new File(mroot,bf.dirname+"/"+bf.relpath+".sapbuptempfile");
				}
				if(tempfile!=null&&mtempfile!=null){
					boolean issame=Backup.Server.isSameFileRecord(bc,this.planid, this.recordid, bf.dirname, bf.relpath, bf.length, bf.lastmodify);
					// The transfer resumes only when the stored record still matches size and
					// mtime and both temp files have the same length. For example, two 4096-byte
					// temps send FILE_TRANSSIZE 4096 and count 4096 bytes as already downloaded.
					// Otherwise transsize stays 0 and the temps are truncated later.
					if(issame&&mtempfile.isFile()&&tempfile.isFile()&&mtempfile.length()==tempfile.length()){
						m_transsize=tempfile.length();
						hb.header(Backup.FILE_TRANSSIZE, m_transsize+"");
						bf.appendDownload(m_transsize);
					}
				}
			}
		}catch(Throwable tx){
			Sys.loga(tx);
			tx.printStackTrace();
		}
		final long transsize=m_transsize;
		
		// Per-response state lives in this anonymous control. type stays -1 unless a file's
		// headers arrive, and finished relies on that.
		hb.forceEndOnLengthArrival(true);
		hb.getContentRawControled(new HTTPBuilder.IHttpControl(){
			OutputStream out=null;
			OutputStream mout=null;
			File tempfile=null;
			File destfile=null;
			File mtempfile=null;
			File mdestfile=null;
			long modify=0;
			String recordid=null;
			String planid=null;
			long index=-1;
			File root=null;
			File mroot=null;
			String relpath=null;
			String dirn=null;
			int type=-1;
			public void onResponseHeaders(HTTPBuilder hb) {
				DataOrderedMap dm=hb.getResponseHeadersUpper();
				// 202 marks the server as finished and 204 means nothing was sent. Both return
				// before type is read.
				if(hb.getStatusCode()==202){
					try{
						serverfinished=true;
					}catch(Throwable tx){
						
					}
					return;
				}else{
					if(hb.getStatusCode()==204){
						return;
					}
				}
				// The path and directory headers are Base64 UTF-8 text; a decode failure is
				// swallowed and leaves them unset.
				index=dm.getLong("EX_ZTB_FILE_INDEX");
				type=dm.getInt("EX_ZTB_FILE_TYPE",-1);
				recordid=dm.getString("EX_ZTB_FILE_RECORDID");
				String path=dm.getString("EX_ZTB_FILE_PATH");
				String dirname=dm.getString("EX_ZTB_FILE_DIRNAME");
				modify=dm.getLong("EX_ZTB_FILE_MODIFY");
				planid=dm.getString("EX_ZTB_FILE_PLANID");
				long filelength=dm.getLong("EX_ZTB_FILE_SIZE");
				try{
					relpath=Base64.decode2str(path,"utf-8");
					dirn=Base64.decode2str(dirname,"utf-8");
				}catch(Exception e){}
				
				// The roots use the plan id from the response headers, not the planid field.
				root=BackupConfig.getConfig().getStorageRoot(bc,planid,dr.recordid);
				mroot=BackupConfig.getConfig().getStorageRoot(bc,planid,Backup.MARGINED);
				
				
				if(type==1){
					
					destfile=new File(root,dirn+"/"+relpath);
					tempfile=new File(root,dirn+"/"+relpath+".sapbuptempfile");
					// A decoded path that leaves the storage root aborts the response with an
					// exception before any stream is opened.
					if(!isInside(root,destfile)||!isInside(root,tempfile)){
						throw new VeripException("ErrorFile!");
					}
					try{
						if(!tempfile.getParentFile().exists()){
							tempfile.getParentFile().mkdirs();
						}
						// When resuming, append to the existing temp; otherwise truncate it.
						if(transsize>0){
							out=new BufferedOutputStream(new FileOutputStream(tempfile,true));
						}else{
							out=new BufferedOutputStream(new FileOutputStream(tempfile));
						}
					}catch(Exception e){
					}
					// For a remote client with mirroring on, the mirror copy goes to Backup's
					// mirror file; otherwise it goes under the MARGINED root, with the same
					// containment check.
					if(bf.getMirror()==1&&Backup.isLocal(bc)==false){
						mdestfile=Backup.getMirrorFile(bf);
						mtempfile=Backup.getMirrorFile(bf.rawname,bf.relpath+".sapbuptempfile");
					}else{
						mdestfile=new File(mroot,dirn+"/"+relpath);
						mtempfile=new File(mroot,dirn+"/"+relpath+".sapbuptempfile");
						if(!isInside(mroot,mdestfile)||!isInside(mroot,mtempfile)){
							throw new VeripException("ErrorFile!");
						}
					}
					if(mdestfile==null){
						throw new VeripException("ErrorFile!");
					}
					try{
						
						if(!mtempfile.getParentFile().exists()){
							mtempfile.getParentFile().mkdirs();
						}
						if(transsize>0){
							mout=new BufferedOutputStream(new FileOutputStream(mtempfile,true));
						}else{
							mout=new BufferedOutputStream(new FileOutputStream(mtempfile));
						}
						// The processing record is created after both streams open. finished
						// deletes it only on the successful path, so a failed transfer leaves it
						// for the next attempt.
						Backup.Server.createProcessingFileRecord(bc, planid, recordid, dirn, relpath, filelength, modify);
					}catch(Exception e){
					}
				}
			}
			// checkInterupt copies each chunk into mout itself, while out is only flushed there.
			public OutputStream getOut() {
				return out;
			}
			public int getBufferSize() {
				return Backup.BUFFER_SIZE;
			}
			// Both streams are closed first. The temps are moved into place only when the run is
			// unchanged and the record is not cancelled; otherwise they stay on disk and a later
			// attempt can resume from them.
			public void finished(HTTPBuilder hb, OutputStream out, long len) {
				if(type<0){
					// 202 and 204 bring no file: it leaves processing unfinished, as after an error.
					BackupDownloadRecord.this.list.errordownload(bf);
					return;
				}
				try{
					if(out!=null){
						out.flush();
						out.close();
					}
				}catch(IOException e){}
				try{
					if(mout!=null){
						mout.flush();
						mout.close();
					}
				}catch(IOException e){}
				if(bf.rrunid==BackupDownloadRecord.this.rrunid&&BackupDownloadRecord.this.cancelled==false){
					try{
						// The old destination is deleted first because File.renameTo may fail onto
						// an existing file on some platforms. The mtime is restored only when the
						// header gave a positive value.
						if(destfile.exists()){
							destfile.delete();
						}
						if(tempfile!=null&&destfile!=null){
							if(tempfile.exists()&&destfile.exists()==false){
								tempfile.renameTo(destfile);
								if(modify>0){
									destfile.setLastModified(modify);
								}
							}
						}
					}catch(Throwable tx){
						tx.printStackTrace();
					}
					try{
						if(mdestfile.exists()){
							mdestfile.delete();
						}
						if(mtempfile!=null&&mdestfile!=null){
							if(mtempfile.exists()&&mdestfile.exists()==false){
								mtempfile.renameTo(mdestfile);
								if(modify>0){
									mdestfile.setLastModified(modify);
								}
							}
						}
					}catch(Throwable tx){
						tx.printStackTrace();
					}
					// The list entry, directory status and processing record are updated only on
					// this path, after both renames were tried.
					BackupDownloadRecord.this.list.finished(bf);
					try{
						if(type>=0){
							BackupDownloadRecordQ.getInstance().addStatusDir(bf,1);
						}
					}catch(Throwable tx){}
					Backup.Server.deleteProcessingFileRecord(bc, planid, recordid, dirn, relpath);
				}
				out=null;
			}
			// Runs after each chunk. Only the chunk written to mout is added to the file's and the
			// record's downloaded bytes. Throwing aborts the transfer: when the file's rrunid no
			// longer matches, or when Backup.sysstatus is false. Returning false lets it continue.
			public boolean checkInterupt(HTTPBuilder hb, byte[] buf, long len,
					int count) {
				try{
					if(out!=null){
						out.flush();
					}
				}catch(IOException e){
					e.printStackTrace();
				}
				try{
					if(mout!=null){
						mout.write(buf, 0, count);
						mout.flush();
						bf.appendDownload(count);
						dr.appendRealDownloadbytes(count);
					}
				}catch(IOException e){
					e.printStackTrace();
				}
				if(bf.rrunid!=BackupDownloadRecord.this.rrunid){
					throw new VeripException("Download Task Changed!");
				}
				if(!Backup.sysstatus){
					throw new VeripException("Backup System Exit!");
				}
				return false;
			}
			// Temp files are kept for a later resume. The file is marked as failed, with status 0,
			// only when it still belongs to the current rrunid.
			public void onError(HTTPBuilder hb, Throwable tx, String errorstring) {
				Sys.loga(tx);
				try{
					if(out!=null){
						out.flush();
						out.close();
					}
				}catch(IOException e){}
				try{
					if(mout!=null){
						mout.flush();
						mout.close();
					}
				}catch(IOException e){}
				if(bf.rrunid==BackupDownloadRecord.this.rrunid){
					BackupDownloadRecord.this.list.errordownload(bf);
					BackupDownloadRecordQ.getInstance().addStatusDir(bf,0);
				}
			}
			
		});
	}
	/**
	 * Fetches one list batch and sorts each entry. Directories are created at once and counted. A
	 * file already present in the mirrored copy is counted but not queued; any other file is
	 * queued for download.
	 */
	private void downloadlist_private(HTTPContext hctx){
		try{
			final BackupClient bc=Backup.findClientNode(this.getClientid());
			String url=Backup.getURL(bc, Backup.URI_DOWNLOADLIST);
			HTTPBuilder hb=HTTPBuilder.get(url);
			HashMap<String,String> hds=Backup.getVerifyHds(bc,"server");
			Set<String> ks=hds.keySet();
			for(String k:ks){
				hb.header(k, hds.get(k));
			}
			hds.clear();
			hds=null;
			hb.setContext(hctx);
			hb.addUrlPostData("recordid", this.getRecordid());
			final long currunid=this.runid;
			hb.addUrlPostData("runid", currunid+"");
			hb.addUrlPostData("rrunid", this.rrunid+"");
			String xml=null;
			try{
				xml=hb.getContent();
			}catch(Throwable tx){}
			// Status 0 or 500 counts one error and adds nothing. 202 marks the server finished and
			// 204 returns quietly.
			if(hb.getStatusCode()==0||hb.getStatusCode()==500){
				adderror();
				return;
			}
			if(hb.getStatusCode()==202){
				try{
					serverfinished=true;
				}catch(Throwable tx){
					
				}
				return;
			}else{
				if(hb.getStatusCode()==204){
					return;
				}
			}
			DataList<BackupFile> files=BackupFile.fromXML(xml);
			BackupConfig.getConfig().getStorageRoot(bc,planid,recordid);
			File mroot=BackupConfig.getConfig().getStorageRoot(bc,planid,Backup.MARGINED);
			for(BackupFile bf:files){
				try{
					// A changed runid or a cancel stops the rest of the batch; files already
					// queued stay in the list.
					if(currunid!=this.runid||this.cancelled){
						return;	
					}
					bf.drunid=currunid;
					bf.recordid=this.recordid;
					bf.clientnode=bc;
					// Directories are created in the mirrored location only, stamped with the
					// listed mtime when positive, and reported with status 1 and no bytes.
					if(bf.type==0){
						File fm=null;
						if(bf.getMirror()==1&&Backup.isLocal(bc)==false){
							fm=Backup.getMirrorFile(bf);
						}else{
							fm=new File(mroot,bf.dirname+"/"+bf.relpath);
							if(!isInside(mroot,fm)){
								throw new VeripException("ErrorFile!");
							}
						}
						if((fm==null||(!fm.exists()))||(!fm.isDirectory()))
						{
							fm.mkdirs();
						}
						if(bf.lastmodify>0&&fm!=null){
							try{
								fm.setLastModified(bf.lastmodify);
							}catch(Throwable tx){}
						}
						BackupDownloadRecordQ.getInstance().addStatusDir(bf,1);
						appendAll(bf.type,false,0);
					}else if(bf.type==1){
						
						boolean needdown=false;
						
						File mdest=null;
						if(bf.getMirror()==1&&Backup.isLocal(bc)==false){
							mdest=Backup.getMirrorFile(bf);
						}else{
							mdest=new File(mroot,bf.dirname+"/"+bf.relpath);
							if(!isInside(mroot,mdest)){
								throw new VeripException("ErrorFile!");
							}
						}
						// A file is skipped only when the mirrored copy has the same length and
						// the same nonzero mtime. For example, a 1000-byte copy with matching
						// mtime adds 1000 to totalbytes but is not queued. A zero mtime always
						// forces a download.
						if(mdest.exists()&&mdest.isFile()){
							if(mdest.length()==bf.length&&mdest.lastModified()==bf.lastmodify&&(bf.lastmodify!=0)){
								
							}else{
								needdown=true;
							}
						}else{
							needdown=true;
						}
						if(needdown==false){
							BackupDownloadRecordQ.getInstance().addStatusDir(bf,1);
							appendAll(bf.type,false,bf.length);
						}else{
							appendAll(bf.type,true,bf.length);
							// Each failing entry is logged and skipped, so one bad path does not
							// end the batch.
							list.addNoLock(bf);
						}
					}
				}catch(Throwable tx){
					tx.printStackTrace();
					Sys.loga(tx);
				}
			}
			files.clear();
			files=null;
			System.gc();
		}catch(Throwable tx){
			Sys.loga(tx);
			tx.printStackTrace();
		}
	}
	/**
	 * configdownloaded becomes true only after both config files were fetched.
	 * configdownloadstatus, guarded by lock, marks a fetch in progress.
	 */
	private boolean configdownloaded=false;
	private boolean configdownloadstatus=false;
	/**
	 * Only one caller fetches at a time; a concurrent caller gets false. A fetch where either file
	 * fails still returns true but leaves configdownloaded false, so the next call tries again.
	 * The result is false only when busy or on an exception.
	 */
	public boolean download_planconfig(){
		if(configdownloaded)return true;
		synchronized(lock){
			if(configdownloadstatus)return false;
			configdownloadstatus=true;
		}
		if(configdownloaded==true){
			configdownloadstatus=false;
			return true;
		}
		try{
			boolean currentOk=download_planconfig(0);
			boolean lastRunOk=download_planconfig(1);
			configdownloaded=(currentOk&&lastRunOk);
			return true;
		}catch(Throwable tx){
			Sys.loga(tx);
			tx.printStackTrace();
		}finally{
			synchronized(lock){
				configdownloadstatus=false;
			}
		}
		return false;
	}
	/**
	 * Fetches both files regardless of the flags, without the in-progress guard; failures are only
	 * logged.
	 */
	public void download_planconfig_last(){
		try{
			download_planconfig(0);
			download_planconfig(1);
		}catch(Throwable tx){
			Sys.loga(tx);
		}
	}
	/**
	 * fileid 0 writes the plan-level config and copies it into the record root as the current
	 * plan. fileid 1 writes into the record root, copies it to the plan root as the last run, and
	 * reads lastsuclen and planname from its root attributes. The download goes to a temp file,
	 * which replaces the target under this object's monitor.
	 */
	private boolean download_planconfig(int fileid){
		try{
			BackupClient bc=Backup.findClientNode(this.getClientid());
			String url=Backup.getURL(bc, Backup.URI_DOWNLOADCONFIG);
			HTTPBuilder hb=HTTPBuilder.get(url);
			HashMap<String,String> hds=Backup.getVerifyHds(bc,"server");
			Set<String> ks=hds.keySet();
			for(String k:ks){
				hb.header(k, hds.get(k));
			}
			hds.clear();
			hds=null;
			hb.addUrlPostData("fileid", fileid+"");
			hb.addUrlPostData("planid", this.getPlanid());
			hb.addUrlPostData("recordid", this.getRecordid());
			final long currunid=this.runid;
			hb.addUrlPostData("runid", currunid+"");
			hb.addUrlPostData("rrunid", this.rrunid+"");
			hb.setContext(bc.getHctx());
			File root=BackupConfig.getConfig().getStorageRoot(bc,planid);
			File file=null;
			File tempfile=null;
			if(fileid==0){
				tempfile=new File(root,"sapbackup_planconfig.backupconfig.tmp");
				file=new File(root,"sapbackup_planconfig.backupconfig");
			}else{
				root=BackupConfig.getConfig().getStorageRoot(bc,planid,recordid);
				tempfile=new File(root,"sapbackup_planconfig.backupconfig.tmp");
				file=new File(root,"sapbackup_planconfig.backupconfig");
			}
			OutputStream out=null;
			try{
				try{
					if(tempfile.isFile()){
						tempfile.delete();
					}
				}catch(Throwable tx){
					
				}
				out=new FileOutputStream(tempfile);
				hb.getContent(out);
			}finally{
				if(out!=null){
					try{
						out.close();
					}catch(Throwable tx){}
				}
			}
			synchronized(this){
				if(file.exists()){
					file.delete();
				}
				// A missing temp means nothing was saved, and the result is false; the old file is
				// already deleted by then.
				if(tempfile.exists()==false){
					return false;
				}
				tempfile.renameTo(file);
				if(fileid==0){
					try{
						IO.copy(
							file,new File(BackupConfig.getConfig().getStorageRoot(bc,planid,recordid),"sapbackup_currentplan.backupconfig")
						);
					}catch(Throwable tx){
						
					}
				}else{
					if(fileid==1){
						try{
							IO.copy(
								file,new File(BackupConfig.getConfig().getStorageRoot(bc,planid),"sapbackup_lastrun.backupconfig")
							);
						}catch(Throwable tx){
							
						}
						try{
							Node node=XML.transformXMLToDom(file).getDocumentElement();
							XMLNodeCommon xn=new XMLNodeCommon(node);
							this.lastsuclen=xn.lattr("lastsuclen");
							this.planname=xn.sattr("planname");
						}catch(Throwable tx){
							
						}
					}
				}
				return true;
			}
		}catch(Throwable tx){
			Sys.loga(tx);
			tx.printStackTrace();
		}
		return false;
	}
	public boolean isServerfinished() {
		return serverfinished;
	}
	public long getFiles() {
		return files;
	}
	public long getDirs() {
		return dirs;
	}
	public long getNeeddownload() {
		return needdownload;
	}
	public long getTotalbytes() {
		return totalbytes;
	}
	
	/**
	 * Picks the largest binary unit the total reaches. For example, 3,221,225,472 bytes divided by
	 * GB_F gives 3.0, and getTotalautoUnit returns "GB" under the same thresholds. Totals below
	 * 1024 come back as raw bytes.
	 */
	public double getTotalauto(){
		try{
			if((totalbytes/TB_F)>=1){
				return totalbytes/TB_F;
			}else if((totalbytes/GB_F)>=1){
				return totalbytes/GB_F;
			}else if((totalbytes/MB_F)>=1){
				return totalbytes/MB_F;
			}else if((totalbytes/KB_F)>=1){
				return totalbytes/KB_F;
			}
		}catch(Throwable tx){}
		return totalbytes;
	}
	public String getTotalautoUnit(){
		if((totalbytes/TB_F)>=1){
			return "TB";
		}else if((totalbytes/GB_F)>=1){
			return "GB";
		}else if((totalbytes/MB_F)>=1){
			return "MB";
		}else if((totalbytes/KB_F)>=1){
			return "KB";
		}
		return "Bytes";
	}
	static final double TB_F=1024.0*1024.0*1024.0*1024.0;
	static final double GB_F=1024.0*1024.0*1024.0;
	static final double MB_F=1024.0*1024.0;
	static final double KB_F=1024.0;
	public long getRunid() {
		return runid;
	}
	public long getRrunid() {
		return rrunid;
	}
	/**
	 * Sets the flag before stopping and destroying the list, so running list loops and finishing
	 * transfers see it. Errors are swallowed.
	 */
	public void cancel() {
		try{
			this.cancelled=true;
			this.list.cancel();
			this.list.destrory();
		}catch(Throwable tx){}
	}
	public long getLastsuclen() {
		return lastsuclen;
	}
	public void setLastsuclen(long lastsuclen) {
		this.lastsuclen = lastsuclen;
	}
	public String getPlanname() {
		return planname;
	}
	public void setPlanname(String planname) {
		this.planname = planname;
	}
	public long getRealdownloadbytes() {
		return realdownloadbytes;
	}
	public void setRealdownloadbytes(long realdownloadbytes) {
		this.realdownloadbytes = realdownloadbytes;
	}
}
