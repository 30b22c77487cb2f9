/*
 * Tracks the files of one backup run or one download as they move between queues: ready (waiting
 * for a worker), processing (keyed by file index), finished, errors and localcaching. Producers
 * feed files in through add or addAll, and add blocks on adderlock while ready holds 1000 or more.
 * Workers take files with next or nextList and report back through finished, error, errordir or
 * restoreToReady. A failing file goes back to ready until its error count reaches 5; the errors
 * list is written to a log file every 100 entries or once all queues are empty. Queue changes
 * happen under lock, and upload_planconfig pushes the plan and record XML to a server or to local
 * storage.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.syletia.app.ztddbs.backups.threads.BCHttpContext;

import zt.verip.commons.core.DataList;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.http.HTTPContext;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.XML;
import zt.verip.web.core.Sys;

public class BackupFileList implements Serializable
{
	private static final long serialVersionUID = -7130484730575563982L;

	private String serverid;

	/**
	 * Sequence number placed in each log file name; savelogs increments it, so successive flushes
	 * of the same list get distinct files.
	 */
	private int logid = 0;

	/**
	 * cfinished, cerrors and cadded are running totals that keep counting after the finished and
	 * errors lists are cleared; cadded grows only in add, addNoLock and addAll, not on retries or
	 * restores.
	 */
	protected long cfinished = 0;

	protected long cerrors = 0;

	protected long cadded = 0;

	/**
	 * Set to false by cancel; after that add, addNoLock, addAll and both restoreToReady methods
	 * return without doing anything.
	 */
	protected boolean valid = true;

	protected String recordid;

	protected String planid;

	/**
	 * Only one of record and download is set, depending on the constructor used; finished()
	 * updates whichever one is non-null.
	 */
	BackupPlanExecuteRecord record;

	BackupDownloadRecord download;

	// 准备好进行处理，但还未处理的文件清单
	LinkedBlockingQueue<BackupFile> ready = new LinkedBlockingQueue<BackupFile>();

	// 正在处理的文件清单
	HashMap<Long, BackupFile> processing = new HashMap<Long, BackupFile>();

	// 成功处理的文件清单
	DataList<BackupFile> finished = new DataList<BackupFile>();

	// 处理错误的文件清单
	DataList<BackupFile> errors = new DataList<BackupFile>();

	// 本地缓存的文件清单
	LinkedBlockingQueue<BackupFile> localcaching = new LinkedBlockingQueue<BackupFile>();

	HTTPContext hctx = null;

	/**
	 * Reads the counters and queue sizes under lock, so the attributes of the single filelist
	 * element come from one consistent moment.
	 */
	public String genXML()
	{
		synchronized( lock )
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<filelist");
			sb.append(XML.p("serverid", serverid));
			sb.append(XML.p("cfinished", cfinished));
			sb.append(XML.p("cerrors", cerrors));
			sb.append(XML.p("cadded", cadded));
			sb.append(XML.p("valid", valid));
			sb.append(XML.p("readycount", ready.size()));
			sb.append(XML.p("processingcount", processing.size()));
			sb.append("/>");
			return sb.toString();
		}
	}

	/**
	 * The getters below read their queue under lock, so no other thread changes it during the
	 * read.
	 */
	public DataList<BackupFile> getReady()
	{
		synchronized( lock )
		{
			return DataList.valueOf(ready);
		}
	}

	public DataList<BackupFile> getProcessing()
	{
		synchronized( lock )
		{
			return DataList.valueOf(processing);
		}
	}

	public DataList<BackupFile> getErrors()
	{
		synchronized( lock )
		{
			return DataList.valueOf(errors);
		}
	}

	public DataList<BackupFile> getFinished()
	{
		synchronized( lock )
		{
			return DataList.valueOf(finished);
		}
	}

	public DataList<BackupFile> getCaching()
	{
		synchronized( lock )
		{
			return DataList.valueOf(localcaching);
		}
	}

	public BackupFileList(String serverid, BackupPlanExecuteRecord record)
	{
		this.serverid = serverid;
		this.record = record;
		this.recordid = record.getRecordid();
		this.planid = record.getPlanid();
		hctx = new BCHttpContext();
	}

	public BackupFileList(String serverid, BackupDownloadRecord d)
	{
		this.serverid = serverid;
		this.download = d;
		this.recordid = download.getRecordid();
		this.planid = download.getPlanid();
		hctx = new BCHttpContext();
	}

	/**
	 * Clears valid first and then wakes every producer waiting in add, so their wait loop sees
	 * valid as false and exits; lock is taken before adderlock, the only nesting order used.
	 */
	void cancel()
	{
		synchronized( lock )
		{
			valid = false;
			synchronized( adderlock )
			{
				adderlock.notifyAll();
			}
		}
	}

	/**
	 * Records a failure without touching processing or the file's status; the list is flushed to a
	 * log file at 100 entries or once every queue is empty.
	 */
	public void adderror(BackupFile bf)
	{
		synchronized( lock )
		{
			errors.add(bf);
			cerrors++;
			if( this.errors.size() >= 100 || this.isFinishedLocal() )
				savelogs(errors, "errors");
		}

	}

	/**
	 * Back-pressure: at 1000 or more ready files, the caller waits on adderlock until ready is below
	 * 1000 again or the list is cancelled; next, isReadyEmpty and cancel wake it to look again. lock
	 * is released before waiting; otherwise next could never take lock to send the wake-up.
	 */
	public void add(BackupFile f)
	{
		if( !valid )
			return;
		boolean needwait = false;
		synchronized( lock )
		{
			needwait = ready.size() >= 1000;
		}
		if( needwait && valid )
		{
			synchronized( adderlock )
			{
				try
				{
					while( valid && ready.size() >= 1000 )
						adderlock.wait();
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		synchronized( lock )
		{
			// Files with cache 1 wait in localcaching rather than ready, and re-enter ready only
			// through cacheToReady; cadded counts them either way.
			if( f.cache == 1 )
			{
				this.localcaching.add(f);
			}
			else
			{
				ready.add(f);
			}
			cadded++;
		}
	}

	public BackupFile nextCache()
	{
		synchronized( lock )
		{
			return this.localcaching.poll();
		}
	}

	/**
	 * Only a file whose cache is 2 is queued; any other file is dropped, and cadded is not
	 * increased.
	 */
	public void cacheToReady(BackupFile bf)
	{
		synchronized( lock )
		{
			if( bf != null && bf.cache == 2 )
			{
				this.ready.add(bf);
			}
		}
	}

	/**
	 * Only accepts a file whose cache is 3; cerrors is not incremented and no log flush is
	 * triggered here.
	 */
	public void cacheToError(BackupFile bf)
	{
		synchronized( lock )
		{
			if( bf != null && bf.cache == 3 )
			{
				this.errors.add(bf);
			}
		}
	}

	/**
	 * Takes lock but never waits on adderlock, so it skips the 1000-file limit; it resets status
	 * to 0 before queueing.
	 */
	public void addNoLock(BackupFile f)
	{
		if( !valid )
			return;
		synchronized( lock )
		{
			f.status = 0;
			ready.add(f);
			cadded++;
		}
	}

	/**
	 * Moves the file back to ready with cleared times; errorcount is left unchanged, so this
	 * return does not count toward the 5-failure limit.
	 */
	public void restoreToReady(BackupFile f)
	{
		if( !valid || f == null )
			return;
		synchronized( lock )
		{
			processing.remove(f.index);
			f.status = 0;
			f.starttime = 0;
			f.finishtime = 0;
			ready.add(f);
		}
	}

	/**
	 * Does nothing when the index is not currently in processing.
	 */
	public void restoreToReady(long index)
	{
		if( !valid )
			return;
		synchronized( lock )
		{
			BackupFile f = processing.remove(index);
			if( f != null )
			{
				f.status = 0;
				f.starttime = 0;
				f.finishtime = 0;
				ready.add(f);
			}
		}
	}

	/**
	 * Adds the whole batch while holding lock once, with no back-pressure wait; valid is checked
	 * again after each file, so a cancel stops the loop.
	 */
	public void addAll(DataList<BackupFile> files)
	{
		if( !valid )
			return;
		synchronized( lock )
		{
			for(BackupFile bf : files)
			{
				ready.add(bf);
				cadded++;
				if( !valid )
					break;
			}
		}
	}

	/**
	 * Moves the head of ready into processing with status 1 and a start time. Waiting producers
	 * are woken only when ready is empty or below 10 after the poll. For example, a producer
	 * blocked at 1000 is not woken by the poll that leaves 999; it is woken once ready drains
	 * below 10, or when isReadyEmpty or cancel is called.
	 */
	public BackupFile next()
	{
		BackupFile bf = null;
		synchronized( lock )
		{
			bf = ready.poll();
			if( bf == null || ready.size() < 10 )
			{
				synchronized( adderlock )
				{
					adderlock.notifyAll();
				}
			}
			if( bf != null )
			{
				bf.status = 1;
				bf.starttime = System.currentTimeMillis();
				processing.put(bf.index, bf);
			}
		}
		return bf;
	}

	/**
	 * Each file taken is already moved to processing. The size check comes after the add, so c of
	 * 0 or less still returns one file when ready is not empty.
	 */
	public DataList<BackupFile> nextList(int c)
	{

		DataList<BackupFile> l = new DataList<BackupFile>();
		for(BackupFile bf = next(); bf != null; bf = next())
		{
			l.add(bf);
			if( l.size() >= c )
				break;
		}
		return l;
	}

	/**
	 * Counts the entries already in cache toward c, so a cache that already holds c or more still
	 * receives one more file.
	 */
	public DataList<BackupFile> nextList(int c, DataList<BackupFile> cache)
	{
		for(BackupFile bf = next(); bf != null; bf = next())
		{
			cache.add(bf);
			if( cache.size() >= c )
				break;
		}
		return cache;
	}

	/**
	 * Wakes blocked producers before checking, so callers that poll this method also release
	 * waiters in add.
	 */
	public boolean isReadyEmpty()
	{
		synchronized( adderlock )
		{
			adderlock.notifyAll();
		}
		synchronized( lock )
		{
			if( this.ready.size() == 0 )
				return true;
			return false;
		}
	}

	public BackupFile getProcessFile(long index)
	{
		synchronized( lock )
		{
			return this.processing.get(index);
		}
	}

	public DataList<BackupFile> getProcessFiles()
	{
		synchronized( lock )
		{
			return DataList.valueOf(this.processing);
		}
	}

	public DataList<BackupFile> getErrorFiles()
	{
		synchronized( lock )
		{
			return DataList.valueOf(this.errors);
		}
	}

	/**
	 * Considers only ready, processing and localcaching; entries left in finished or errors do not
	 * matter.
	 */
	public boolean isFinished()
	{
		synchronized( lock )
		{
			return ready.size() == 0 && processing.size() == 0 && localcaching.size() == 0;
		}
	}

	/**
	 * Unsynchronized copy for callers that already hold lock.
	 */
	private boolean isFinishedLocal()
	{
		return ready.size() == 0 && processing.size() == 0 && localcaching.size() == 0;
	}

	/**
	 * An unknown index gives null, which finished(BackupFile) ignores.
	 */
	public void finished(long index)
	{
		synchronized( lock )
		{
			BackupFile bf = processing.get(index);
			this.finished(bf);
		}
	}

	/**
	 * Adds the file's length and one finished file to the record or download, deletes its cache
	 * file, and clears the finished list at 100 entries or when all queues are empty; unlike
	 * errors, no log is written, and only cfinished keeps the count.
	 */
	public void finished(BackupFile bf)
	{
		if( bf != null )
		{
			synchronized( lock )
			{
				processing.remove(bf.index);
				bf.status = 2;
				bf.finishtime = System.currentTimeMillis();
				finished.add(bf);
				cfinished++;
				if( record != null )
				{
					record.appendSendbytes(bf.length);
					record.appendFinished();
				}
				else if( download != null )
				{
					download.appendSendbytes(bf.length);
					download.appendFinished();
				}
				deleteCache(bf);
				if( this.finished.size() >= 100 || this.isFinishedLocal() )
				{
					finished.clear();
					try
					{
						System.gc();
					}
					catch(Throwable tx)
					{
					}
				}
			}
		}
	}

	/**
	 * Only a file with cache 2 and a positive cachefileid has a cache file to remove; failures are
	 * swallowed so the caller's bookkeeping still completes.
	 */
	private void deleteCache(BackupFile bf)
	{
		try
		{
			if( bf.cache == 2 && bf.cachefileid > 0 )
			{
				File f = Backup.getCacheFile(bf.cachefileid);
				if( f.exists() && f.isFile() )
					f.delete();
			}
		}
		catch(Throwable tx)
		{
		}
	}

	public String getServerid()
	{
		return serverid;
	}

	/**
	 * Writes a timestamp header and then each file's logString to executes/serverid/planid (or
	 * defaults)/logs/recordid_name_logid.backuplist, and then empties the list; for recordid R,
	 * the first errors flush is R_errors_0.backuplist.
	 */
	private void savelogs(DataList<BackupFile> bfs, String name)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[DATETIME] " + DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS")).append("\r\n");
		for(BackupFile bf : bfs)
		{
			sb.append(bf.logString());
		}
		name = recordid + "_" + name + "_" + (logid++) + ".backuplist";
		IO.saveString(Backup.getFile("/executes/" + serverid + "/" + (planid == null ? "defaults" : planid) + "/logs/" + name), sb.toString());
		bfs.clear();
		try
		{
			System.gc();
		}
		catch(Throwable tx)
		{
		}
	}

	/**
	 * Increments errorcount and retries the file while the count stays under 5; on the fifth
	 * failure the count becomes 5, so the file gets status 4 and moves to errors.
	 */
	public void error(long index)
	{
		synchronized( lock )
		{
			BackupFile bf = processing.get(index);
			if( bf != null )
			{
				bf.errorcount++;
				processing.remove(bf.index);
				if( bf.errorcount < 5 )
				{
					bf.status = 3;
					ready.add(bf);
				}
				else
				{
					bf.status = 4;
					bf.finishtime = System.currentTimeMillis();
					errors.add(bf);
					cerrors++;
					deleteCache(bf);
					if( this.errors.size() >= 100 || this.isFinishedLocal() )
						savelogs(errors, "errors");
				}
			}
		}
	}

	/**
	 * Sends the file straight to errors whatever its errorcount, with no retry.
	 */
	public void errordir(long index)
	{
		synchronized( lock )
		{
			BackupFile bf = processing.get(index);
			if( bf != null )
			{
				bf.errorcount++;
				processing.remove(bf.index);
				bf.status = 4;
				bf.finishtime = System.currentTimeMillis();
				errors.add(bf);
				cerrors++;
				deleteCache(bf);
				if( this.errors.size() >= 100 || this.isFinishedLocal() )
					savelogs(errors, "errors");
			}
		}
	}

	/**
	 * Flushes remaining errors and then sets ready, processing, errors and finished to null, so
	 * any later call that uses them throws NullPointerException; call it last.
	 */
	public void destrory()
	{
		synchronized( lock )
		{
			try
			{
				if( this.errors.size() > 0 )
					savelogs(errors, "errors");
			}
			catch(Throwable tx)
			{
			}
			this.ready.clear();
			this.processing.clear();
			this.errors.clear();
			this.finished.clear();
			ready = null;
			processing = null;
			errors = null;
			finished = null;
		}
	}

	/**
	 * Iterates over a copy of the keys so that removing entries from processing inside the loop
	 * does not throw ConcurrentModificationException; start times and errorcount are kept.
	 */
	public void resetProcesstoReady()
	{
		synchronized( lock )
		{
			Set<Long> ks = new HashSet<Long>(processing.keySet());
			for(Long k : ks)
			{
				BackupFile bf = processing.get(k);
				if( bf != null )
				{
					processing.remove(bf.index);
					bf.status = 0;
					ready.add(bf);
				}
			}
		}
	}

	/**
	 * Matching files are dropped from processing and ready without being counted or moved
	 * elsewhere; ready matches are collected first and removed afterwards.
	 */
	public void clearRunidFiles(long rrunid)
	{
		synchronized( lock )
		{
			Set<Long> ks = new HashSet<Long>(processing.keySet());
			for(Long k : ks)
			{
				BackupFile bf = processing.get(k);
				if( bf != null && bf.rrunid == rrunid )
				{
					processing.remove(bf.index);
				}
			}
			DataList<BackupFile> dels = new DataList<BackupFile>();
			for(BackupFile b : ready)
			{
				if( b.getRrunid() == rrunid )
				{
					dels.add(b);
				}
			}
			for(BackupFile d : dels)
			{
				ready.remove(d);
			}
		}
	}

	/**
	 * Treats a processing file as failed when it started more than 3 hours ago with downloadstart
	 * still 0, or when downloadend is more than 30 minutes old. For example, a file started 4
	 * hours ago that never began downloading is retried like in error(), but its cache file is not
	 * deleted.
	 */
	public void resetMayErrors()
	{
		synchronized( lock )
		{
			Set<Long> ks = new HashSet<Long>(processing.keySet());
			for(Long k : ks)
			{
				BackupFile bf = processing.get(k);
				if( bf != null )
				{
					boolean neederror = false;
					long ds = System.currentTimeMillis() - bf.starttime;
					if( bf.starttime > 0 && ds > (1000l * 60 * 60 * 3) && bf.downloadstart == 0 )
					{
						//超过3小时，还没有开始备份
						neederror = true;
					}
					else if( bf.downloadend != 0 && (System.currentTimeMillis() - bf.downloadend) > (1000l * 60 * 30) )
					{
						//文件备份到存储已经结束超过30min
						neederror = true;
					}
					if( neederror )
					{
						bf.errorcount++;
						processing.remove(bf.index);
						if( bf.errorcount < 5 )
						{
							bf.status = 3;
							ready.add(bf);
						}
						else
						{
							bf.status = 4;
							bf.finishtime = System.currentTimeMillis();
							errors.add(bf);
							cerrors++;
							if( this.errors.size() >= 100 || this.isFinishedLocal() )
								savelogs(errors, "errors");
						}
					}
				}
			}
		}
	}

	/**
	 * Only removes the file from processing; it is not requeued, counted or logged.
	 */
	public void errordownload(BackupFile bf)
	{
		if( bf != null )
		{
			synchronized( lock )
			{
				processing.remove(bf.index);
			}
		}
	}

	public int getQsize()
	{
		synchronized( lock )
		{
			return ready.size();
		}
	}

	public int getLogid()
	{
		return logid;
	}

	public long getCfinished()
	{
		return cfinished;
	}

	public long getCerrors()
	{
		return cerrors;
	}

	public long getCadded()
	{
		return cadded;
	}

	public boolean isValid()
	{
		return valid;
	}

	public String getRecordid()
	{
		return recordid;
	}

	public String getPlanid()
	{
		return planid;
	}

	public BackupPlanExecuteRecord getRecord()
	{
		return record;
	}

	public BackupDownloadRecord getDownload()
	{
		return download;
	}

	/**
	 * Becomes true only when both uploads in one upload_planconfig call succeed; after that every
	 * call returns true at once.
	 */
	private boolean configuploaded = false;

	// 正在上传配置的标记
	private boolean configuploadedstatus = false;

	/**
	 * configuploadedstatus, set under lock, marks an upload in progress, so a concurrent caller
	 * gets false instead of uploading twice. It returns true even when an upload reports false;
	 * configuploaded then stays false and the next call retries. It returns false only on a throw
	 * or a concurrent call.
	 */
	public boolean upload_planconfig()
	{
		if( configuploaded )
			return true;
		synchronized( lock )
		{
			if( configuploadedstatus )
				return false;
			configuploadedstatus = true;
		}
		if( configuploaded )
		{
			configuploadedstatus = false;
			return true;
		}
		try
		{
			boolean a = upload_planconfig(0);
			boolean b = upload_planconfig(1);
			configuploaded = a && b;
			return true;
		}
		catch(Throwable tx)
		{
			Sys.loga(tx);
			tx.printStackTrace();
			return false;
		}
		finally
		{
			synchronized( lock )
			{
				configuploadedstatus = false;
			}
		}
	}

	/**
	 * Uploads both files every time, ignoring the results and both flags.
	 */
	public void upload_planconfig_last()
	{
		try
		{
			upload_planconfig(0);
			upload_planconfig(1);
		}
		catch(Throwable tx)
		{
			Sys.loga(tx);
			tx.printStackTrace();
		}
	}

	// fileid 0: 计划配置，其他: 执行记录
	private boolean upload_planconfig(int fileid)
	{
		HTTPBuilder hb = null;
		try
		{
			BackupServer bc = Backup.findServerNode(serverid);
			if( Backup.isLocal(bc) )
				return upload_planconfig_local(fileid);
			if( Backup.isPassive(bc) )
				return false;
			String url = Backup.getURL(bc, Backup.URI_UPLOADCONFIG);
			hb = HTTPBuilder.get(url);
			HashMap<String, String> hds = Backup.getVerifyHds(bc, "client");
			Set<String> ks = hds.keySet();
			for(String k : ks)
			{
				hb.header(k, hds.get(k));
			}
			hds.clear();
			hds = null;
			hb.addUrlPostData("fileid", fileid + "");
			hb.addUrlPostData("planid", getPlanid());
			hb.addUrlPostData("recordid", getRecordid());
			String content = null;
			if( fileid == 0 )
				content = record.getPlan().genXML();
			else
				content = record.genXML();
			hb.addUrlPostData("content", content);
			hb.getContent();
			return true;
		}
		catch(Throwable tx)
		{
			Sys.loga(tx);
			tx.printStackTrace();
			if( hb != null && (hb.getStatusCode() == 401 || hb.getStatusCode() == 500) )
			{
				record.cancel(100401);
				record.moveto("cancelled");
			}
			return false;
		}
	}

	/**
	 * Writes to a .tmp file first, then deletes the old file and renames the temp file over it, so
	 * the target is replaced only after a full write. The plan config lives in the plan root and
	 * is also copied into the record root as sapbackup_currentplan.backupconfig, and a failed copy
	 * is ignored.
	 */
	private boolean upload_planconfig_local(int fileid)
	{
		try
		{
			BackupClient bc = Backup.findClientNode(serverid);
			File root = BackupConfig.getConfig().getStorageRoot(bc, planid);
			String content = null;
			if( fileid == 0 )
				content = record.getPlan().genXML();
			else
				content = record.genXML();
			File file = null;
			File tempfile = null;
			if( fileid == 0 )
			{
				tempfile = new File(root, "sapbackup_planconfig.backupconfig.tmp");
				file = new File(root, "sapbackup_planconfig.backupconfig");
			}
			else
			{
				root = BackupConfig.getConfig().getStorageRoot(bc, planid, recordid);
				tempfile = new File(root, "sapbackup_planconfig.backupconfig.tmp");
				file = new File(root, "sapbackup_planconfig.backupconfig");
			}
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(tempfile);
				out.write(content.getBytes("utf-8"));
				out.flush();
			}
			finally
			{
				if( out != null )
				{
					try
					{
						out.close();
					}
					catch(Throwable tx)
					{
					}
				}
			}
			if( file.exists() )
				file.delete();
			if( tempfile.exists() )
			{
				tempfile.renameTo(file);
				if( fileid == 0 )
				{
					try
					{
						IO.copy(file, new File(BackupConfig.getConfig().getStorageRoot(bc, planid, recordid), "sapbackup_currentplan.backupconfig"));
					}
					catch(Throwable tx)
					{
					}
				}
			}
			return true;
		}
		catch(Throwable tx)
		{
			Sys.loga(tx);
			tx.printStackTrace();
			return false;
		}
	}

	public HTTPContext getHctx()
	{
		return hctx;
	}

	/**
	 * Guards the queues, the counter updates and configuploadedstatus.
	 */
	Object lock = new Object();

	/**
	 * Monitor on which add waits; next, isReadyEmpty and cancel notify it, and lock is never taken
	 * while adderlock is held.
	 */
	Object adderlock = new Object();

}
