/*
 * Uploads the files of each present backup-plan record to its target servers, running as a worker
 * thread that polls the execution queue. Each pass asks every target list for a batch of pending
 * files, checks with the server (or the local storage tree) which of them still need sending, then
 * copies or posts only those. Results go back through the list's finished, error or restoreToReady
 * calls and the record's byte and error counters. Finished records are moved and purged each pass.
 * When a pass hands out no files, the thread waits on the shared lock for up to five seconds.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupClient;
import org.syletia.app.ztddbs.backups.core.BackupConfig;
import org.syletia.app.ztddbs.backups.core.BackupFile;
import org.syletia.app.ztddbs.backups.core.BackupFileList;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.BackupServer;

import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;
import zt.verip.commons.core.DataList;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class SapBackupUploaderThread extends StopedThread implements WorkMessage{
	
	/**
	 * Starts the run loop on a new plain Thread immediately, so callers get a handle that is
	 * already running and can stop or resume it through the inherited lock.
	 */
	public static SapBackupUploaderThread newThread(){
		SapBackupUploaderThread t = new SapBackupUploaderThread();
		new Thread(t).start();
		return t;
	}
	
	/**
	 * Shared counter giving each uploader a distinct name suffix, starting at 0.
	 */
	private static int threadid = 0;
	
	private SapBackupUploaderThread(){
		type = "uploader";
		name = "BackupUploader-"+ threadid ++;
	}
	
	public void run(){
		beginRun();
		DataList<BackupFile> cache = new DataList<BackupFile>();
		while(running){
			// Counts the files handed to uploadBat in this pass; zero means nothing was pending,
			// which triggers the idle wait below.
			int c = 0;
			try{
				inWork();
				
				DataList<BackupPlanExecuteRecord> tasks = BackupPlanExecuteQ.getInstance().getTasks();
				for(BackupPlanExecuteRecord r:tasks){
					if(r.isPresent()){
						//获得每个任务列表，上传或更新其中的所有文件
						DataList<BackupFileList> lists = r.listTargets();
						for(BackupFileList list:lists){
							BackupServer server = Backup.findServerNode(list.getServerid());
							// Servers that are unknown or passive are skipped, so their lists stay
							// pending until a later pass.
							if(server!=null && !Backup .isPassive(server)){
								cache.clear();
								try{
									// Plan config upload failures are swallowed so that the file
									// batch for this list is still attempted.
									list.upload_planconfig();
								}catch(Throwable tx){
								}
								// Fetches the next batch for this list into the reused cache with
								// a limit of 200, so one large list cannot hold the thread for its
								// whole file set in a single pass.
								list.nextList(200, cache);
								if(cache.size()>0){
									c+=cache.size();
									try{
										uploadBat(server,cache,r,list);
									}catch(Throwable tx){
									}
								}
								cache.clear();
							}
						}
					}
					// Checked even for records that are not present, so completed records leave
					// the queue whatever their presence state.
					if(r.isFinished()){
						r.moveto("finished");
					}
				}
			}catch(Throwable tx){
			}
			
			try{
				BackupPlanExecuteQ.getInstance().deleteFinished();
			}catch(Throwable tx){
			}
			
			try{
				inSleep();
				// With work found the loop restarts at once; otherwise it sleeps up to 5000 ms,
				// cut short by stop() or resume() notifying the lock.
				if(c==0){
					synchronized(lock){
						lock.wait(5000);
					}
				}
			}catch(Throwable tx){
			}
		}
		endRun();
	}
	
	/**
	 * Local servers are checked against the merged storage tree and filled by file copy; remote
	 * servers are asked over HTTP and sent by POST. In both cases the check step sets needupload,
	 * and only files with status 1 are then sent.
	 */
	private void uploadBat(BackupServer server,DataList<BackupFile> files,BackupPlanExecuteRecord r,BackupFileList list){
		if(Backup.isLocal(server)){
			checkmodified_local(server,files,r,list);
			for(BackupFile b:files){
				if(b.needupload && b.status == 1){
					uploadFile_Local(server,b,r,list);
				}
			}
		}else{
			checkmodified(server,files,r,list);
			for(BackupFile b:files){
				if(b.needupload && b.status == 1){
					uploadFile(server,b,r,list);
				}
			}
		}
	}
	
	/**
	 * Copies one file into two places at once: the record's own storage root and the plan's merged
	 * root, which holds the latest version. The copy goes through temp files so readers never see
	 * a partial file.
	 */
	private void uploadFile_Local(BackupServer server,BackupFile bf,BackupPlanExecuteRecord r,BackupFileList list){
		try{
			BackupClient bc = Backup.findClientNode(BackupConfig.getConfig().getNodeid());//Backup给绑定的nodeid
			int code = 0;
			File fraw = r.getFile(bf);
			// A source that vanished since listing is marked finished rather than failed, so it is
			// not retried.
			if(!fraw.exists()){list.finished(bf);return ;}
			int type = bf.getType();		
			long modify = bf.lastmodify;
			String dirn = bf.getDnd(r);
			String relpath = bf.getRelpath();
			File root = BackupConfig.getConfig().getStorageRoot(bc,r.getPlanid(), r.getRecordid());
			File mRoot = BackupConfig.getConfig().getStorageRoot(bc,r.getPlanid(), Backup.MARGINED);
			if(type==0){//type目录
				File f = new File(root,dirn+"/"+relpath);
				f.mkdirs();
				if(modify>0){
					f.setLastModified(modify);
				}
				code = 200;
			}else if(type==1){
					// Cached files are read from the cache store instead of the original path.
					if(bf.cache==2 && bf.cachefileid>0){
						fraw = Backup.getCacheFile(bf.cachefileid);
					}
					File destfile = new File(root,dirn+"/"+relpath);
					File tempfile = new File(root,dirn+"/"+relpath+".sapbuptempfile");//复制时的临时文件，完成后改名
					OutputStream out = null;
					
					File mdestfile = new File(mRoot,dirn+"/"+relpath);
					File mtempfile = new File(mRoot,dirn+"/"+relpath+".sapbuptempfile");//复制时的临时文件，完成后改名
					OutputStream mout = null;
					InputStream in = null;
					try{
							in = new BufferedInputStream(new FileInputStream(fraw));
						if(!tempfile.getParentFile().exists()){
							tempfile.getParentFile().mkdirs();
						};
						if(!mtempfile.getParentFile().exists()){
							mtempfile.getParentFile().mkdirs();
						}
						
						 out = new BufferedOutputStream(new FileOutputStream(tempfile));
						 mout = new BufferedOutputStream(new FileOutputStream(mtempfile));

						Backup.copy(in, out,mout,Backup.BUFFER_SIZE);
						code = 200;
					}catch(Throwable tx){
						Sys.loga(tx);
						tx.printStackTrace();
						code = 0;
					}finally{
						try{
							if(in!=null){in.close();}
						}catch(IOException e){}
						try{
							if(out!=null){out.flush();out.close();}
						}catch(IOException e){}
						try{
							if(mout!=null){mout.flush();mout.close();}
						}catch(IOException e){}
					}
					if(code!=200){//a failed copy drops its partial temp files and keeps the files stored before
						tempfile.delete();mtempfile.delete();
					}
					// The record copy is only placed if no file exists there yet, so a copy
					// already stored in this record is kept.
					if(tempfile.exists()&&!destfile.exists()){
						tempfile.renameTo(destfile);
						if(modify>0){
							destfile.setLastModified(modify);
						}
					}
					// In the merged tree the old version is deleted first, because renameTo onto
					// an existing file may fail; the new temp then takes its place.
					if(mdestfile.exists()&&mtempfile.exists()){//如果存在就删掉，用新的临时文件替换
						mdestfile.delete();
					}
					if(mtempfile.exists()&&!mdestfile.exists()){
						mtempfile.renameTo(mdestfile);
						if(modify>0){
							mdestfile.setLastModified(modify);
						}
					}
					out = null;mout = null;
					destfile = null;tempfile = null;
					mdestfile = null;mtempfile = null;
			}
			// Success adds the file's full length to the record's byte total; any other code
			// counts an error and marks the index failed for retry by the list.
			if(code==200){
				r.appendFactbytes(bf.length);
				list.finished(bf);
			}else{
				r.appendErrors();
				list.error(bf.index);
			}
		}catch(Throwable tx){
			Sys.loga(tx);	
			list.error(bf.index);
		}
	}
	
	/**
	 * Local counterpart of checkmodified, judging each file against the merged tree. Directories
	 * are created and count as done. A file counts as done only when it exists with the same
	 * nonzero modify time. Other types are skipped, and a per-file exception requeues that file.
	 * The result string is built the same way as the server reply, so both paths share the decode
	 * logic below.
	 */
	private void checkmodified_local(BackupServer server,DataList<BackupFile> files,BackupPlanExecuteRecord r,BackupFileList list){
		try{
			StringBuffer ret = new StringBuffer();
			BackupClient bc = Backup.findClientNode(BackupConfig.getConfig().getNodeid());//Backup给绑定的nodeid
			File root = BackupConfig.getConfig().getStorageRoot(bc,r.getPlanid(),Backup.MARGINED);
			for(int i=0;i<files.size();i++){
				int st = 0;
				try{
					BackupFile n= files.get(i);
					int type =n.type;
					String dn = n.getDnd(r);
					String rp = n.relpath;
					long lm = n.lastmodify;
					File f = new File(root,dn+"/"+rp);
					if(type==0){
						if(!f.exists()||!f.isDirectory()){
							f.mkdirs();
						}
						if(lm>0){
							try{
								f.setLastModified(lm);
							}catch(Throwable tx){}
						}
						st = 1;
					}else if(type == 1){
						// A lastmodify of 0 never matches, so files without a known time are
						// always copied again.
						if(f.exists() && f.isFile() && lm != 0 && f.lastModified() == lm){
							st = 1;
						}
					}else{
						st = 3;
					}
				}catch(Throwable tx){
					st =2;
				}
				ret.append(st);
			}
			//每个文件一位状态：0需上传，1/3已完成，2重新排队
			if(ret!=null && ret.length() == files.size()){
				for(int i=0;i<files.size();i++){
					int st = ZT.parseInt(ret.substring(i,i+1));
					if(st == 1 || st == 3){
						files.get(i).needupload = false;
						list.finished(files.get(i));
					}else if(st == 2){
						list.restoreToReady(files.get(i));
					}else if(st == 0){
						files.get(i).needupload = true;
					}
				}
			}else{
				for(BackupFile f:files){
					list.restoreToReady(f);
				}
			}
		}catch(Throwable tx){
		}
	}
	/**
	 * Sends the batch as a c element of f entries and decodes a reply of one status digit per file
	 * plus optional resume offsets. For example, "0102:0-4096" makes file 0 resume at byte 4096,
	 * finishes file 1, requeues file 2 and uploads file 3 from the start.
	 */
	private void checkmodified(BackupServer server,DataList<BackupFile> files,BackupPlanExecuteRecord r,BackupFileList list){
		try{
			HTTPBuilder hb = HTTPBuilder.get(Backup.getURL(server,Backup.URI_CHECKMODIFYLIST));
			Backup.setVerify(hb, server,"client");
			hb.addUrlPostData("planid",r.getPlanid());
			hb.addUrlPostData("recordid",r.getRecordid());
			StringBuffer sb  = new StringBuffer();
			sb.append("<c>");
			for(BackupFile f:files){
				sb.append(f.toXMLStringAndDirSimple("f",r));
			}
			sb.append("</c>");
			// Shares the list's HTTP context with the upload requests.
			hb.setContext(list.getHctx());
			hb.addUrlPostData("xml", sb.toString());
			String ret = null;
			String uploaded = null;
			HashMap<Integer,Long> uploadedsizes = new HashMap<Integer,Long>();
			try{
				//返回格式：状态串:序号-已传字节,...
				ret = hb.getContent().trim();
				if(ret!=null){
					// A reply with no colon leaves ret as the whole string and no offsets.
					String[] rt = ret.split(":",2);
					if(rt.length==2){
						ret = rt[0]; uploaded = rt[1];
						String[] uds= uploaded.split(",");
						for(String up:uds){
							try{
								String[] ups = up.split("-",2);
								// The index defaults to -1 and the size to 0 when unparseable, so
								// a bad entry never matches a real file index.
								uploadedsizes.put(ZT.parseInt(ups[0],-1),ZT.parseLong(ups[1],0));
							}catch(Throwable tx){}
						}
					}
				}
			}catch(Throwable tx){
			}
			// A failed request leaves ret null, which falls to the requeue branch, so no file is
			// lost or wrongly finished.
			if(ret!=null && ret.length() == files.size()){
				for(int i=0;i<files.size();i++){
					try{
						int st = ZT.parseInt(ret.substring(i,i+1));
						if(st == 1 || st == 3){
							files.get(i).needupload = false;
							list.finished(files.get(i));
						}else if(st == 2){
							list.restoreToReady(files.get(i));
						}else if(st == 0){
							files.get(i).needupload = true;
							if(uploadedsizes.containsKey(i)){
								files.get(i).translength = uploadedsizes.get(i).longValue();
							}
						}
					}catch(Throwable tx){
						Sys.loga(tx);
						tx.printStackTrace();
					}
				}
			}else{
				for(BackupFile f:files){
					list.restoreToReady(f);
				}
			}
		}catch(Throwable tx){
		}
	}
	
	/**
	 * Streams one file to the server as a chunked octet stream. When the server reported a partial
	 * upload, the FILE_TRANSSIZE header announces the offset and the body starts from there.
	 */
	private void uploadFile(BackupServer server,final BackupFile bf,BackupPlanExecuteRecord r,BackupFileList list){
		try{
			HTTPBuilder hb = HTTPBuilder.get(Backup.getURL(server,Backup.URI_UPLOAD));
			Backup.setVerify(hb, server,"client");
			Backup.setFile(hb, r, bf);
			if(bf.translength>0){
				hb.header(Backup.FILE_TRANSSIZE, bf.translength+"");
			}
			bf.uploadstarttime = System.currentTimeMillis();
			bf.sendbytes = 0;
			hb.setContext(list.getHctx());
			hb.typeOctetStream();
			// Sends the body in 81920-byte chunks.
			hb.setChunkedSize(81920);
			File f = r.getFile(bf);
			if(f.isFile()){
				if(bf.cache==2 && bf.cachefileid>0){
					f = Backup.getCacheFile(bf.cachefileid);
				}
				hb.addPostData(new HTTPBuilder.FilePostData(f.getName(),f,Backup.BUFFER_SIZE){
					public void writeData(OutputStream out)throws Throwable{
						if(this.file==null){return;}
						BufferedInputStream bu = new BufferedInputStream(new FileInputStream(this.file));
					    try{
					    	if(bf.translength>0){
					    		try{
					    			// Skips the bytes the server already has; the skipped count is
					    			// added to sendbytes so progress includes them.
					    			long v = bu.skip(bf.translength);//配合上面的header
					    			bf.appendSend(v);
								}catch(Throwable tx){
								}
					    	}
					    	copyxc(bu, out,bufsize);
					    }
					    finally{
					        try{
					            bu.close();bu = null;
					        }
					        catch(Throwable tx){
					        }
					    }
					}
					public void copyxc(InputStream in,OutputStream out,int buffersize)throws IOException{
				        byte[] buf=new byte[buffersize];
				        int len=in.read(buf);
				        while(len>=0){
				            if(len>0){
				            	out.write(buf,0,len);out.flush();bf.appendSend(len);r.appendFactRealbytes(len);
				            }
				            // Backup.sysstatus is cleared by StopedThread.destroy, so shutdown
				            // aborts a long transfer between reads.
				            len=in.read(buf);if(!Backup.sysstatus){throw new VeripException("Backup System Exit!");}
				        }
				        out.flush();
				    }
					// Declares only the remaining bytes; for a 10000-byte file with 4096 already
					// sent, the body length is 5904.
					public long getLength(){
						if(bf.translength>0){
							return super.getLength() - bf.translength;
						}
						return super.getLength();
					}
				});
			}
		    hb.getContent();
		    if(hb.getStatusCode() == 200){
		    	r.appendFactbytes(bf.length);
				list.finished(bf);
		    }else if(hb.getStatusCode() == 0){
		    	r.appendErrors();
		    	list.error(bf.index);
		    }else{
		    	// Any other HTTP status is thrown so that the catch below marks the error and runs
		    	// the network error check.
		    	throw new VeripException("ERROR: "+hb.getStatusCode());
		    	
		    }
			
		}catch(Throwable tx){
			tx.printStackTrace();
			Sys.loga(tx);
			list.error(bf.index);
			try{
				BackupPlanExecuteQ.checkNetworkErrorRecord();
			}catch(Throwable txx){
			}
		}
	}
	
	

}
