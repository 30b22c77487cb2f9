/*
 * Tracks one run of a backup plan. Construction copies the plan's target ids, source directories
 * and name filters, compiles the filters into case-insensitive patterns and builds one
 * BackupFileList per target. genLists walks every source directory once per target, applies depth,
 * include and exclude rules, and hands each accepted entry to that target's list while it counts
 * files, bytes and directories. Progress counters are raised by other callers through the append
 * methods under their own monitor, while list-generation state is guarded by lock. The run is
 * written as XML attributes into per-state folders under the plan's executes directory, and the
 * file constructors read that XML back through parse.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import zt.verip.commons.core.DataList;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.DateTimeUtil;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.Num;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNode;
import zt.verip.web.core.Sys;

public class BackupPlanExecuteRecord extends  XMLNode implements Comparable<BackupPlanExecuteRecord>{
	
	private static final long serialVersionUID = -4321467987158442661L;

	// 计划id
	private String planid;
	
	// 执行id 
	private String recordid;
	
	// 备份目标
	private String targetids;
	
	// 备份 dirlist 
	private String dirlists;
	
	// 排除的filename
	private String exnames;
	
	// 排除的dirname
	private String exdirnames;
	
	// 仅备份的filename
	private String incnames;
	
	// 备份目录深度
	private int nlevel=0;
	
	// 完成的文件个数
	private long finished=0;
	
	/**
	 * Raised by appendErrors. isNeedCancel asks for cancellation once this passes 50.
	 */
	private long errors=0L;
	
	// 启动类型
	private int starttype=0;
	
	/**
	 * Filled from targetids by initLists. One BackupFileList is built per entry, and genLists
	 * walks every directory once per entry.
	 */
	private String[] targets=new String[0];
	
	/**
	 * Canonical, forward-slash root paths that existed when initLists ran. The array index is the
	 * dirid stored in each BackupFile.
	 */
	private String[] dirs = new String[0];
	
	/**
	 * Raw comma-split filter tokens. initP compiles exs, exdirs and incs into pxfiles, pxdirs and
	 * pifiles.
	 */
	private String[] exs = new String[0];
	
	private String[] exdirs = new String[0];
	
	private String[] incs = new String[0];
	
	/**
	 * Stamped on every queued BackupFile as rrunid. reset() gives it a new value.
	 */
	private long runid= System.currentTimeMillis();
	
	/**
	 * setDrunid compares a new value with this one, and any change sends processing entries back
	 * to ready.
	 */
	private long drunid=0;
	
	/**
	 * Set only once by setFirstlist. While it is still zero, isNeedCancel may give up on a passive
	 * server after 1800 seconds.
	 */
	private long firstlist=0;
	
	/**
	 * Like firstlist, setFirstdownload keeps only the first value it receives.
	 */
	private long firstdownload=0;
	
	// 排除文件 正则处理
	
	DataList<Pattern> pxfiles = new DataList<Pattern>();
	
	// 排除dir名称
	DataList<Pattern> pxdirs = new DataList<Pattern>();
	
	// include 文件 正则处理
	DataList<Pattern> pifiles = new DataList<Pattern>();
	
	/**
	 * These two lists are filled only when the plan has its cache flag set. They are read by
	 * isNeedCache.
	 */
	DataList<Pattern> cachefiles = new DataList<Pattern>();
	DataList<Pattern> cachedirs = new DataList<Pattern>();
	
	/**
	 * Each pattern must match the whole name, because matches() is used rather than find(). It
	 * returns true on the first hit, and false for an empty list or if matching throws.
	 */
	private boolean isMatch(DataList<Pattern> pxs, String filename)
	{
		try
		{
			for(Pattern p:pxs)
			{
				if(p.matcher(filename).matches()) return true;
			}
			
			return false;
		}
		catch (Throwable e) {
		}
		
		return false;
	}

	
	/**
	 * Compiles the three configured filter sets. The cache sets are compiled only when a plan was
	 * found and its cache flag is on, so a record restored without a plan has none.
	 */
	private void initP()
	{
		initP(pxfiles,exs);
		initP(pxdirs,exdirs);
		initP(pifiles,incs);
		
		if(plan!=null && plan.isCacheflag())
		{
			initP(cachedirs,plan.getCachedirs());
			initP(cachefiles,plan.getCachefiles());
		}
	}
	
	/**
	 * A null or empty config leaves the list untouched. Otherwise the string is split on commas,
	 * so "*.tmp,*.bak" yields two patterns.
	 */
	private void initP(DataList<Pattern> pxfiles,String cfg)
	{
		try
		{
			if (cfg == null || "".equals(cfg))
				return;
			initP(pxfiles, cfg.split(","));
		}
		catch (Throwable e) {
		}
	}
	
	// 通配符(* ?)转换为不区分大小写的正则
	private void initP(DataList<Pattern> pxfiles,String[] exs)
	{
		try {
			
			for (String ex : exs) {
				
				try {
					
					if (ex == null || "".equals(ex))
						continue;

					// Dots are escaped before "*" becomes ".*", so the dots inserted for wildcards
					// are not escaped again. For example "*.log" becomes "*\.log" and then
					// ".*\.log", which also matches "A.LOG" because of the case flags. "?" becomes
					// ".?", which matches zero or one character.
					ex = StringHelper.$replace(ex, ".", "\\.");
					
					ex = StringHelper.$replace(ex, "*", ".*");
					ex = StringHelper.$replace(ex, "?", ".?");

					// The two flags are distinct bits, so adding them equals OR-ing them. A token
					// that fails to compile is printed and skipped, and the remaining tokens still
					// load.
					Pattern np = Pattern.compile(ex, Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);

					pxfiles.add(np);

				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Looked up by planid in every constructor. Only the planid-only constructors throw when it is
	 * null.
	 */
	private BackupPlan plan=null;
	
	// 文件列表生成 状态
	private int fileliststatus=0;
	
	
	/*
	 * 0未开始;3正准备生成列表,4生成列表成功,6正在执行precmd
	 */
	
	// 执行目标列表 id=>目标列表
	private HashMap<String,BackupFileList> lists = new HashMap<String,BackupFileList>();
	
	// 执行目标列表
	private DataList<BackupFileList> targetslist = new DataList<BackupFileList>();
	
	// plan执行状态 0未开始;1正在执行;2执行成功;3中止执行
	private int backupstatus=0;
	
	/*
	 * 出现问题的代码
	 */
	private int reasoncode=0;
	
	/**
	 * The sum of every file length that reaches addFile. It includes files skipped by the date
	 * filter and counts a file once per target.
	 */
	private long totalbytes=0;
	
	/**
	 * factbytes and factrealbytes are raised only through their append methods. getSpeedFact and
	 * getSpeedReal read them.
	 */
	private long factbytes=0;
	
	private long factrealbytes = 0L;
	
	private long totalfiles=0;
	
	private long totaldirs=0;
	
	/**
	 * The start time for getSeconds, the speed figures and compareTo.
	 */
	private Date createdate=new Date();
	
	/**
	 * reset() renews it, and isNeedCancel measures elapsed time from it in preference to
	 * createdate.
	 */
	private Date recreatedate=new Date();
	
	// 结束时间
	private Date finisheddate=null;	
	
	/**
	 * Raised by appendSendbytes. addFile also credits it with the size of files left unchanged
	 * since the last successful run.
	 */
	private long sendbytes=0;
	
	/**
	 * emptydirs counts listed directories that have no children. transdirs counts directory
	 * entries that addFile actually accepts, which are the empty non-root directories.
	 */
	private long emptydirs = 0;
	private long transdirs = 0;
	
	
	/**
	 * Guards fileliststatus, firstlist, firstdownload and drunid. Every constructor assigns it
	 * before anything can use it.
	 */
	private Object lock = null;
	
	/**
	 * The next index given to a queued BackupFile. It is shared across all targets and set back to
	 * 1 when genLists starts walking.
	 */
	private long backfileindex=1;
	
	// 老备份 时间
	
	private long lastsucdate=0L;
	
	private long lastsuclen=0L;
	
	private String lastsucid=null;
	
	/**
	 * Binary units, so KB_F is 1024 and GB_F is 1073741824.0. Doubles keep the divisions in the
	 * getTotal methods fractional.
	 */
	static final double TB_F = 1024 * 1024 * 1024.0 * 1024;

	static final double GB_F = 1024 * 1024 * 1024.0;

	static final double MB_F = 1024 * 1024.0;

	static final double KB_F = 1024;
	
	
	/**
	 * Takes a copy first and clears both collections before destroying each list. A failure in one
	 * list does not stop the others from being destroyed.
	 */
	public void destrory()
	{
		DataList<BackupFileList> bfls=DataList.valueOf(targetslist);
		targetslist.clear();
		lists.clear();
		
		for(BackupFileList bfl:bfls)
		{
			try
			{
				bfl.destrory();
			}
			catch (Throwable e) {
			}
		}
		
		bfls.clear();
		bfls=null;
	}
	
	
	/**
	 * Passes 0, so the date filter applies whenever the plan enables it.
	 */
	public BackupPlanExecuteRecord(String planid)
	{
		this(planid,0);
	}
	
	/**
	 * A non-zero donotfilterdate turns off the unchanged-file filter for this run. An unknown
	 * planid throws a RuntimeException.
	 */
	public BackupPlanExecuteRecord(String planid,int donotfilterdate)
	{
		lock = new Object();
		
		this.planid=planid;
		// The record id joins the formatted current time with the next value of the
		// backupplanrecordid sequence.
		this.recordid="br_"+DTM.dateFormat("yyyyhmmhddHHHHMMHSS")+"_"+Sys.nextid("backupplanrecordid",8);
		
		plan = Backup.findPlan(planid);
		
		if(plan==null) 
		{
			throw new RuntimeException("ERROR Planid: "+planid);
		}
		
		nlevel=plan.getCopylevel();
		
		targetids=plan.getTargetids();
		dirlists=plan.getDirlists();
		exnames=plan.getExnames();
		incnames = plan.getIncnames();
		exdirnames=plan.getExdirnames();
		
		fileliststatus=0;
		initLists();
		
		// The record registers itself with its plan only after its lists and patterns are built.
		plan.setRecord(this);
		
		try {
			
			// 按上次成功备份的时间过滤
			if (plan.isUsedatefilter() && donotfilterdate == 0) {

				BackupPlanExecuteRecord bpe = plan.getLastSuc();

				// The filter is taken only from a last run whose status is 2, the value
				// moveto("finished") sets. Files modified before that run's creation time are
				// later counted as sent without being queued.
				if (bpe != null && bpe.getCreatedate() != null && bpe.getBackupstatus() == 2) {

					lastsucdate = bpe.getCreatedate().getTime();

					lastsucid = bpe.getRecordid();
					
					lastsuclen=bpe.getTotalbytes();

				}

			}
			else
			{
				// Without the date filter only the previous size is copied. Any failure in this
				// lookup is swallowed, which leaves the last-success fields at 0 or null.
				BackupPlanExecuteRecord bpe = plan.getLastSuc();
				
				if(bpe.getBackupstatus()==2)
				{
					lastsuclen=bpe.getTotalbytes();
				}
			}

		} catch (Throwable e) {
		}
		
	}
	
	// 从保存的记录文件恢复
	public BackupPlanExecuteRecord(String planid,File file)
	{
		
		lock = new Object();
		
		this.planid=planid;
		
		plan = Backup.findPlan(planid);
		
		try {
			node = XML.transformXMLToDom(file).getDocumentElement();
			parse();
			
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(file);
		}
		
		fileliststatus=0;
		
		initLists();
		
	}
	
	// 从保存的记录文件恢复
	public BackupPlanExecuteRecord(File file)
	{
		lock = new Object();
		
		try {
			node = XML.transformXMLToDom(file).getDocumentElement();
			parse();
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println(file);
		}
		
		fileliststatus=0;
		
		initLists();
		
		
	}
	
	/*
	 * 重置状态
	 * 
	 */
	protected BackupPlanExecuteRecord reset()
	{
		backupstatus = 0;
		fileliststatus = 0;
		runid=System.currentTimeMillis();
		firstdownload=0;
		firstlist=0;
		sendbytes=0;
		factbytes=0;
		recreatedate=new Date();
		
		return this;
	}
	
	/**
	 * Blank config strings leave the matching arrays empty. Because list tokens are not trimmed
	 * individually, "a, b" yields the target id " b".
	 */
	private void initLists()
	{
		if(targetids!=null && !"".equals( targetids.trim()))
		{
			targets = targetids.trim().split(",");
		}
		
		if(dirlists!=null && ! "".equals(dirlists.trim()))
		{
			// Newlines become commas, so one path per line also works: "/a\n/b" becomes "/a,/b".
			// The stored dirlists field is rewritten with this form.
			dirlists = StringHelper.$replace(dirlists,"\n", ",");
			
			String[] tmpdirs = dirlists.trim().split(",");
			DataList<String> tmps = new DataList<String>();
			
			for(int i=0;i<tmpdirs.length;i++)
			{
				// Each configured path is trimmed and canonicalised, and any path that is blank or
				// does not exist is dropped. The position in dirs is the dirid stored in each
				// BackupFile, so getRoot and addFile depend on this filtered order.
				tmpdirs[i] = "".equals(tmpdirs[i].trim()) ? "" : resolvePath(tmpdirs[i].trim());
				if(tmpdirs[i]!=null &&! "".equals(tmpdirs[i].trim()))
				{
					File f = new File(tmpdirs[i].trim());
					
					if(f.exists())
					{
						tmps.add(tmpdirs[i]);
					}
					
				}
			}
			
			dirs = new String[tmps.size()];
			
			for(int i=0;i<dirs.length;i++)
			{
				dirs[i] = tmps.get(i);
			}
			
		}
		
		if(exnames!=null && ! "".equals( exnames.trim()))
		{
			exs = exnames.trim().split(",");
		}
		
		if(exdirnames!=null && ! "".equals( exdirnames.trim()))
		{
			exdirs = exdirnames.trim().split(",");
		}
		
		if(incnames!=null && ! "".equals(incnames.trim()))
		{
			incs = incnames.trim().split(",");
		}
		
		initP();
		
		
		// Runs after the patterns are compiled, so each new BackupFileList sees a fully
		// initialised record.
		for(String id:targets)
		{
			BackupFileList bfl = new BackupFileList(id,this);
			lists.put(id, bfl);
		}
		
		targetslist = DataList.valueOf(lists);
	}
	
	
	/**
	 * Returns the live list itself rather than a copy.
	 */
	public DataList<BackupFileList> listTargets()
	{
		return  targetslist;
	}
	
	/**
	 * These three queries gather entries from every target into a new list on each call.
	 */
	public DataList<BackupFile> getProcessFile()
	{
		DataList<BackupFile> result = new DataList<BackupFile>();
		
		for(BackupFileList f:targetslist)
		{
			result.addAll(f.getProcessFiles());
		}
		
		return result;
	}
	
	public DataList<BackupFile> getErrorsFile()
	{
		DataList<BackupFile> result = new DataList<BackupFile>();
		
		for(BackupFileList f:targetslist)
		{
			result.addAll(f.getErrorFiles());
		}
		
		return result;
	}
	
	public DataList<BackupFile> getReadyFile()
	{
		DataList<BackupFile> result = new DataList<BackupFile>();
		
		for(BackupFileList f:targetslist)
		{
			result.addAll(f.getReady());
		}
		
		return result;
	}
	
	/**
	 * Uses the canonical path and falls back to getPath() if canonicalisation throws. Backslashes
	 * are then replaced, so "C:\data\x" becomes "C:/data/x", the form that addFile strips from
	 * walked paths.
	 */
	private String resolvePath(String s) {	    
		return path(new File(s));
	}
	
	private String path(File f) {
		String s = f.getPath();

		try {
			s = f.getCanonicalPath();
		} catch (Throwable e) {
		}
		
		s=toForwardSlashes(s);
		
		return s;
	}
	
	private String toForwardSlashes(String s) {
		s = StringHelper.$replace(s,"\\","/");
	    return s;
	}
	
	
	/**
	 * Returns null for an id that is not among the targets. addFile relies on this to skip unknown
	 * targets.
	 */
	public BackupFileList findList(String serverid)
	{
		return lists.get(serverid);
	}
	
	/**
	 * A cancelled run (status 3) counts as finished without taking the lock. Otherwise list
	 * generation must have reached 2 or 4 and every target list must report finished. With no
	 * targets and status 4, the result is true.
	 */
	public boolean isFinished()
	{
		if(backupstatus==3) return true;
		
		synchronized (lock) {
			
			if(fileliststatus!=2 && fileliststatus!=4)
			{
				return false;
			}
			
			for(BackupFileList bfl:targetslist)
			{
				if(! bfl.isFinished())
				{
					return false;
				}
			}
			
			return true;
			
		}
	}
	
	
	/**
	 * True once genLists has moved past 0, unless it is still running the pre-command (status 6).
	 */
	public boolean isPresent()
	{
		synchronized (lock) {
			return fileliststatus!=0 && fileliststatus!=6;
		}
	}
	
	
	
	/**
	 * Elapsed time is measured from recreatedate, or from createdate when that is null. For
	 * example, 1801 seconds with a passive first-target server and firstlist still 0 returns true.
	 * Only the first target's server is checked, and any exception, such as having no targets,
	 * yields false.
	 */
	public boolean isNeedCancel()
	{
		// 错误太多, 或被动连接长时间无响应
		try
		{
			
			Date ct = getRecreatedate();
			if(ct==null) ct = getCreatedate();
			
			long dt=(System.currentTimeMillis() - ct.getTime())/1000;
			
			String serverid=targetslist.get(0).getServerid();
			BackupServerNode bsn = Backup.findServerNode(serverid);
			
			if(getErrors() >50 || ( Backup.isPassive(bsn) && dt>1800 && firstlist==0))
			{
				return true;
			}
			
		}
		catch (Throwable e) {
		}
		
		return false;
		
	}
	
	
	
	/**
	 * Does nothing unless fileliststatus is 6. The command's output is logged, and any failure is
	 * swallowed, so list generation still proceeds.
	 */
	private void executePrecmd() {
	
		try {
						
			if (fileliststatus == 6) {
				
				if(plan.getPrecmd()!=null &&  !"".equals(plan.getPrecmd().trim()))
				{
					String ret = Backup.exec(plan.getPrecmd(), true);
					
					Sys.loga(ret);
					
				}
				
			}
			
		} catch (Throwable e) {
		}
		
		
	}

	/**
	 * The first check under lock lets only one caller leave state 0, so a second caller returns at
	 * once. The states then run 6 (pre-command), 3 (walking) and 4 (done). A cancel returns early
	 * and leaves the status at 3, so it never reaches 4.
	 */
	public void genLists()
	{
		
		synchronized (lock) {
			
			if(fileliststatus!=0) return;
			
			if(fileliststatus==0 && plan.getPrecmd()!=null &&  ! "".equals(plan.getPrecmd().trim()))
			{
				fileliststatus=6;
			}
			else
			{
				fileliststatus=3;
			}
			
		}
		
		if(fileliststatus==6)
		{
			
			executePrecmd();
			
			synchronized (lock) {
				fileliststatus = 3;
			}
			
		}
		
		if(fileliststatus==3)
		{
			executePrecmd();
			
			// Totals and the index restart here, so after reset() a second walk does not add to
			// the first one's counts.
			totalbytes=0;
			totalfiles=0;
			totaldirs=0;
			backfileindex=1;
			
			// Directories form the outer loop and targets the inner one, so each tree is walked
			// once per target. Two targets over a tree of 10 files give totalfiles 20.
			for(int dirid=0;dirid<dirs.length;dirid++)
			{
			
				for(String targetid:targets)
				{
					addDirPart(new File(dirs[dirid]), targetid, dirid, 0);
					
					if(backupstatus==3) return;
					
				}
		
				if(backupstatus==3) return;
				
			}
			
		}
		
		synchronized (lock) {
			if(fileliststatus!=3) return;
			fileliststatus=4;
		}
		
	}
	
	
	/**
	 * Include patterns apply only to files. With nlevel above 0, entries deeper than nlevel are
	 * rejected, so nlevel 2 keeps level-2 entries and drops level 3. Exclude patterns test only
	 * the bare file or directory name.
	 */
	private boolean isNeedbackup(File file,int level)
	{
		
		if(pifiles.size()>0 && file.isFile())
		{
			if(!isMatch(pifiles,file.getName())) return false;
		}
		
		if(nlevel>0)
		{
			if(level>nlevel) return false;
		}
		
		if(file.isFile() && pxfiles.size()>0)
		{
			if(isMatch(pxfiles,file.getName())) return false;
		}
		else if(file.isDirectory() && pxdirs.size()>0)
		{
			if(isMatch(pxdirs,file.getName())) return false;
		}
		
		return true;
	}
	
	/**
	 * Only regular files qualify. A file matches if its own name matches cachefiles or its parent
	 * directory's name matches cachedirs. Any exception gives false.
	 */
	private boolean isNeedCache(File file)
	{
		if(!file.isFile()) return false;
		
		
		try
		{
			if(cachefiles.size()>0)
			{
				if(isMatch(cachefiles,file.getName())) return true;
			}
			
			if(cachedirs.size()>0  )
			{
				if(isMatch(cachedirs,file.getParentFile().getName())) return true;
			}
			
			
			return false;
		}
		catch (Throwable e) {
			
		}
		
		return false;
	}
	
	
	
	// 非递归方式遍历目录(广度优先)
	private void addDirNoRS(File root, String target, int dirid, int blevel)
	{
		if(backupstatus==3) return;
		
		if(!root.exists()) return;
		
		if(!isNeedbackup(root,blevel)) return;
		
		LinkedBlockingQueue<FileInfo> queue = new LinkedBlockingQueue <FileInfo>();
		
		queue.add(new FileInfo(root, blevel));
		
		while(!queue.isEmpty()) {  
			
			FileInfo dirInfo=queue.poll();            
			File dir= dirInfo.file;  
		
			File[] children = dir.listFiles();  
			int level=dirInfo.level;
			
			dirInfo=null;
		
			if(children==null) continue;
		
			if(children.length==0)
			{
				emptydirs++;
				
				// An empty directory is queued as an entry only below the root, so an empty source
				// root adds nothing.
				if(level>0)
				{
					addFile(dir, target, dirid, level);
				}
			}  
			else
			{

				for(File f:children)
				{ 
					
					if(f.isDirectory())
					{  					
						totaldirs++;
						
						if(isNeedbackup(f,level+1)) queue.add(new FileInfo(f, level+1));  
					}  
					else  
					{  
						addFile(f, target, dirid, level+1);  
					}  
				
					if(backupstatus==3) return;
				}
				
			}
			
			if(backupstatus==3) return;
			
		} 
		
		System.gc();
		queue = null;
		
		
	}
	
	/**
	 * The entry point genLists uses. It recurses through levels 0 to 2 and then hands
	 * subdirectories to the queue walker. For example: root at level 0, child at 1, grandchild at
	 * 2, and a great-grandchild at level 3 goes to addDirNoRS.
	 */
	private void addDirPart(File dir,String target,int dirid,int level)
	{
		if(backupstatus==3) return;
		
		if(!dir.exists()) return;
		
		if(!isNeedbackup(dir,level)) return;
		
		File[] fs = dir.listFiles();
		
		if(fs==null) return;
		
		if(fs.length==0)
		{
			emptydirs++;
			
			if(level>0)
			{
				
				addFile(dir, target, dirid, level);
			}
		}
		else
		{
			for(File f:fs)
			{
				if(f.isDirectory())
				{
					
					totaldirs++;
					
					if(level>=2)
					{
						addDirNoRS(f, target, dirid, level+1);
					}
					else
					{
						addDirPart(f, target, dirid, level+1);
					}
					
				}
				else
				{
					addFile(f, target, dirid, level+1);
				}
				
				if(backupstatus==3) return;
				
			}
		}
		
	}
	
	/**
	 * A fully recursive depth-first walk with the same filtering and empty-directory rules as
	 * addDirPart, but without the hand-off to addDirNoRS.
	 */
	private void addDir(File dir,String target,int dirid,int level)
	{
		if(backupstatus==3) return;
		
		if(!dir.exists()) return;
		
		if(!isNeedbackup(dir,level)) return;
		
		File[] fs = dir.listFiles();
		
		if(fs==null) return;
		
		if(fs.length==0)
		{
			emptydirs++;
			
			if(level>0)
			{
				
				addFile(dir, target, dirid, level);
			}
		}
		else
		{
			for(File f:fs)
			{
				if(f.isDirectory())
				{
					
					totaldirs++;
					addDir(f, target, dirid, level+1);
				}
				else
				{
					addFile(f, target, dirid, level+1);
				}
				
				if(backupstatus==3) return;
				
			}
		}
		
	}
	
	/**
	 * Totals are raised before the date filter, so unchanged files still appear in totalfiles and
	 * totalbytes. An empty directory that reaches here is queued with type 0 and length 0. An
	 * unreadable entry goes to the target's error list instead of the ready list.
	 */
	private void addFile(File file,String target,int dirid,int level)
	{
		if(backupstatus==3) return;
		
		if(!file.exists()) return;
		
		
		if(!isNeedbackup(file,level)) return;
		
		if(file.isDirectory()) transdirs++;
		
		
		if(file.isFile())
		{  
			
			totalfiles++;
			totalbytes +=  file.length();
			
			// With lastsucdate T, a file last modified at T minus 1 ms has its length added to
			// sendbytes and is never queued.
			if(lastsucdate>0)
			{
				// 上次成功备份后未修改的文件直接计为已发送
				if(file.lastModified() < lastsucdate)
				{
					appendSendbytes(file.length());
					
					return;
				}
			}
		}
		
		BackupFileList list = findList(target);
		
		if(list!=null)
		{
			
			
			String path = toForwardSlashes(file.getPath());
			// The walk starts at the canonical root, so every walked path begins with it, also
			// below a link that points out of the root. For example root "/data/a" and file
			// "/data/a/x/y.txt" give "x/y.txt".
			String relpath = path.substring(dirs[dirid].length());
			
			// Leading slashes are removed so relpath can be joined onto the root in getFile.
			while(relpath.startsWith("/"))
			{
				relpath = relpath.substring(1);
			}
			
			BackupFile bf = new BackupFile();
			bf.type=file.isDirectory() ? 0:1;
			bf.dirid=dirid;
			bf.lastmodify=file.lastModified();
			bf.length=file.isFile() ? file.length():0;
			bf.relpath=relpath;
			bf.status=0;
			// The index is taken only for entries that get queued, so skipped files leave no gaps
			// in the numbering.
			bf.index=backfileindex++;
			bf.createdate=System.currentTimeMillis();
			bf.rrunid=runid;
			bf.cache=isNeedCache(file)?1:0;
			bf.mirror=plan.isMirror()?1:0;
			
			
			if(file.canRead())
			{
				list.add(bf);
			}
			else
			{
				list.adderror(bf);
			}
		}
		
		
	}
	
	/**
	 * The dirlists child element that save writes as CDATA takes priority. If that element is
	 * empty, any value that sparseToAttr set is kept.
	 */
	protected void parse()

	{
		
		try {
			
			sparseToAttr(BackupPlanExecuteRecord.class, this);
			
			// 默认使用目录列表
			String s = getValue(selectSingleNode("dirlists"), false);
			if (s != null && !"".equals(s)) {
				dirlists = s;
			}
			

			
		} catch (Throwable e) {
		}

	}
	
	// 按字段名从节点属性读取值并写入字段
	protected <T> void sparseToAttr(Class<T> cls, T owner) {

		try {
			
			Field[] fields = cls.getDeclaredFields();
			
			for (Field field : fields) {
				try {

					String name = field.getName();

					Object value = null;

					String raw = getAttribute(name);
					
					if (raw == null) {
						continue;
					}

					if (int.class == field.getType() || Integer.class == field.getType()) {
						value = getIntAttr(name, new int[] { 0 });
					} else if (boolean.class == field.getType() || Boolean.class == field.getType()) {
						value = ("true".equalsIgnoreCase(raw)) ? true : false;
					} else if (Long.class == field.getType() || long.class == field.getType()) {
						value = lattr(name);
					} else if (Short.class == field.getType() || short.class == field.getType()) {
						value =(short) iattr(name);
					} else if (field.getType() == Float.class || float.class == field.getType()) {
						value =Float.parseFloat(getAttribute(name));
					} else if (Double.class == field.getType() || double.class == field.getType()) {
						value = Double.parseDouble(getAttribute(name));
					} else if (String.class == field.getType()) {
						
						value = getAttribute(name);
						
					} else if (Date.class == field.getType()) {
						value = DTM.string2Date(getAttribute(name));
					} else if (Calendar.class == field.getType()) {
						value = DTM.string2Cal(getAttribute(name));
					}

					field.setAccessible(true);
					field.set(this, value);

				} catch (Exception e) {
				}
			}
			
		} catch (Exception e) {
		}

	}

	public String getPlanid() {
		return planid;
	}

	public String getRecordid() {
		return recordid;
	}

	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}
	
	
	
	/**
	 * Dates are formatted to a string first. Every other value is passed to XML.p unchanged.
	 */
	String xmlAttr(String name,Object value)
	{
		if(value!=null && value instanceof Date)
		{
			value=DateTimeUtil.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", (Date)value);
		}
		
		return XML.p(name, value);
	}


	
	/*
	 * 保存在历史中
	 * 
	 */
	public synchronized  void save(String dir)
	{
		String s=XML.ver();
	    
	    s+="<node";
	    
	    s+=xmlAttr("planid",planid);
	    
	    s+=xmlAttr("recordid",recordid);
	    
	    s+=xmlAttr("targetids", targetids);
	    
	    s+=xmlAttr("exnames", exnames);
	    
	    s+=xmlAttr("exdirnames", exdirnames);
	    
	    s+=xmlAttr("incnames", incnames);
	    
	    s+=xmlAttr("nlevel",nlevel);
	    
	    s+=xmlAttr("errors", errors);
	    
	    s+=xmlAttr("starttype",starttype);
	    
	    s+=xmlAttr("lastsucdate",lastsucdate);
	   
	    if(lastsucdate>0)
		{
		    s+=xmlAttr("lastsucid",lastsucid);
		    s+=xmlAttr("lsdformat",DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS",new Date(lastsucdate)));
		}
	   
	    
	    s+=xmlAttr("fileliststatus",fileliststatus);
	    
	    s+=xmlAttr("backupstatus",backupstatus);
	    
	    s+=xmlAttr("totalbytes",totalbytes);
	    
	    s+=xmlAttr("sendbytes",sendbytes);
	    
	    s+=xmlAttr("factbytes",factbytes);
	    
	    s+=xmlAttr("factrealbytes",factrealbytes);
	    
	    s+=xmlAttr("totalfiles",totalfiles);
	    
	    s+=xmlAttr("totaldirs",totaldirs);
	    
	    s+=xmlAttr("createdate",createdate);
	    
	    s+=xmlAttr("recreatedate", recreatedate);
	    
	    s+=xmlAttr("finisheddate", finisheddate);
	    s+=">";
	    
	    s+="<dirlists><![CDATA["+(dirlists==null?"":dirlists)+"]]>";
	    s+="</dirlists>";
	    
	    s+="</node>";
	    
	    
		
		IO.saveString(Backup.getFile("/executes/"+planid+"/"+dir+"/"+recordid), s,"utf-8");
		
	}
	
	
	/**
	 * A superset of the saved attributes: it adds runid, finished, reasoncode, the directory
	 * counts and, once finished, useseconds and speed in KB/s. For example, 10485760 bytes over 20
	 * seconds gives "512.000".
	 */
	public String genXML() {
		
	    String s=XML.ver();
	    
	    s+="<node";
	    
	    s+=xmlAttr("planid",planid);
	    
		try {
			s+=xmlAttr("planname",plan.getName());
		} catch (Throwable e) {
		}
		
	    s+=xmlAttr("recordid",recordid);
	    
	    s+=xmlAttr("targetids", targetids);
	    
	    s+=xmlAttr("exnames", exnames);
	    
	    s+=xmlAttr("exdirnames", exdirnames);
	    
	    s+=xmlAttr("incnames", incnames);
	    
	    s+=xmlAttr("nlevel",nlevel);
	    
	    s+=xmlAttr("errors", errors);
	    s+=xmlAttr("finished", finished);
	    
	    s+=xmlAttr("runid", runid);
	   
	    s+=xmlAttr("fileliststatus",fileliststatus);
	    
	    s+=xmlAttr("backupstatus",backupstatus);
	    
	    s+=xmlAttr("totalbytes",totalbytes);
	    
	    s+=xmlAttr("sendbytes",sendbytes);
	    
	    s+=xmlAttr("factbytes",factbytes);
	    
	    s+=xmlAttr("factrealbytes",factrealbytes);
	    
	    s+=xmlAttr("totalfiles",totalfiles);
	    
	    s+=xmlAttr("totaldirs",totaldirs);
	    
	    s+=xmlAttr("createdate",createdate);
	    
	    s+=xmlAttr("recreatedate", recreatedate);
	    
	    s+=xmlAttr("finisheddate", finisheddate);
	      
	    s+=xmlAttr("reasoncode", reasoncode);
	    
	    s+=xmlAttr("starttype", starttype);
	    
	    s+=xmlAttr("lastsuclen",lastsuclen);
	    
	    s+=xmlAttr("lastsucdate",lastsucdate);
	    
	    if(lastsucdate>0)
		{
		    s+=xmlAttr("lastsucid",lastsucid);
		    s+=xmlAttr("lsdformat",DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS",new Date(lastsucdate)));
		}
	    
	    s+=xmlAttr("emptydirs", emptydirs);
	    
	    s+=xmlAttr("transdirs", transdirs);
	    
	    if(finisheddate!=null && createdate!=null)
		{
			double secs= (finisheddate.getTime()-createdate.getTime())/1000.0;
			
			s+=xmlAttr("useseconds", secs);
			
			s+=xmlAttr("speed", Num.format(totalbytes/secs/1024.0, "0.000"));
		}
	    
	    s+=">";
	    
	    s+="<dirlists><![CDATA["+(dirlists==null?"":dirlists)+"]]>";
	    s+="</dirlists>";
	    
	    s+="</node>";
	    
	    
		
	    return s;
	    
		
	}
	
	/**
	 * Has no XML declaration and ends with a newline, so the result can be embedded. The plan name
	 * and each target list's XML are added only when haslist is true.
	 */
	public String genXML(boolean haslist) {
		
	    String s="";
	    
	    s+="<node";
	    
	    s+=xmlAttr("planid",planid);
	    
	    if(haslist)
	    {
			try {
				s+=xmlAttr("planname",plan.getName());
			} catch (Throwable e) {
			}
		}
	    
	    s+=xmlAttr("recordid",recordid);
	    
	    s+=xmlAttr("targetids", targetids);
	    
	    s+=xmlAttr("exnames", exnames);
	    
	    s+=xmlAttr("exdirnames", exdirnames);
	    
	    s+=xmlAttr("incnames", incnames);
	    
	    s+=xmlAttr("nlevel",nlevel);
	    
	    s+=xmlAttr("errors", errors);
	    s+=xmlAttr("finished", finished);
	    
	    s+=xmlAttr("runid", runid);
	   
	    s+=xmlAttr("fileliststatus",fileliststatus);
	    
	    s+=xmlAttr("backupstatus",backupstatus);
	    
	    s+=xmlAttr("totalbytes",totalbytes);
	    
	    s+=xmlAttr("sendbytes",sendbytes);
	    
	    s+=xmlAttr("factbytes",factbytes);
	    
	    s+=xmlAttr("factrealbytes",factrealbytes);
	    
	    s+=xmlAttr("totalfiles",totalfiles);
	    
	    s+=xmlAttr("totaldirs",totaldirs);
	    
	    s+=xmlAttr("createdate",createdate);
	    
	    s+=xmlAttr("recreatedate", recreatedate);
	    
	    s+=xmlAttr("finisheddate", finisheddate);
	      
	    s+=xmlAttr("reasoncode", reasoncode);
	    
	    s+=xmlAttr("starttype", starttype);
	    
	    s+=xmlAttr("lastsuclen",lastsuclen);
	    
	    s+=xmlAttr("lastsucdate",lastsucdate);
	    
	    if(lastsucdate>0)
		{
		    s+=xmlAttr("lastsucid",lastsucid);
		    s+=xmlAttr("lsdformat",DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS",new Date(lastsucdate)));
		}
	    
	    s+=xmlAttr("emptydirs", emptydirs);
	    
	    s+=xmlAttr("transdirs", transdirs);
	    
	    if(finisheddate!=null && createdate!=null)
		{
			double secs= (finisheddate.getTime()-createdate.getTime())/1000.0;
			
			s+=xmlAttr("useseconds", secs);
			
			s+=xmlAttr("speed", Num.format(totalbytes/secs/1024.0, "0.000"));
		}
	    
	    s+=">";
	    
	    s+="<dirlists><![CDATA["+(dirlists==null?"":dirlists)+"]]>";
	    s+="</dirlists>";
	    
	    try {
			if(haslist)
			{
				for(BackupFileList list:targetslist)
				{
					s+=list.genXML();
				}
			}
		} catch (Throwable e) {
		}
	    
	    
	    s+="</node>\n";
	    
	    
		
	    return s;
	    
		
	}
	
	public Date getLastrefdate() {
		
		if(lastsucdate==0) return null;
		
		return new Date(lastsucdate);
	}
	
	
	/**
	 * A cancelled record is always written to "cancelled" whatever folder is requested. "finished"
	 * sets status 2 and stamps the finish date once. The XML goes to the state folder and to
	 * <planid>.lastrun, and then the copy in the preceding state folder is deleted. Cancelling
	 * removes the ready, processing and finished copies.
	 */
	public synchronized void moveto(String dir)
	{
		
		if(backupstatus==3) dir="cancelled";
		
		if("processing".equals(dir))
		{
			backupstatus=1;
		}
		else if("finished".equals(dir))
		{
			if(backupstatus!=2)
			{
				backupstatus=2;
				
				if(finisheddate==null)
				{
					finisheddate=new Date();
				}
			}
			
		}
		
		
		if("cancelled".equals(dir))
		{
			if(finisheddate==null) finisheddate=new Date();
		}
		
		
		String s=genXML();
		
		IO.saveString(Backup.getFile("/executes/"+planid+"/"+dir+"/"+recordid), s,"utf-8");
		IO.saveString(Backup.getFile("/executes/"+planid+".lastrun"), s,"utf-8");
		
		if("processing".equals(dir))
		{
			File f = Backup.getFile("/executes/"+planid+"/ready/"+recordid);
			if(f.exists()) f.delete();
		}
		else if("finished".equals(dir))
		{
			File f = Backup.getFile("/executes/"+planid+"/processing/"+recordid);
			if(f.exists()) f.delete();
		}
		
		if("cancelled".equals(dir))
		{
			File f = Backup.getFile("/executes/"+planid+"/processing/"+recordid);
			if(f.exists()) f.delete();
			
			f = Backup.getFile("/executes/"+planid+"/ready/"+recordid);
			if(f.exists()) f.delete();
			
			f = Backup.getFile("/executes/"+planid+"/finished/"+recordid);
			if(f.exists()) f.delete();
		}
		
	}
	
	/**
	 * Uses the finish time if set, or the current time while running. It returns -1 when there is
	 * no createdate.
	 */
	public double getSeconds()
	{
		if(finisheddate!=null && createdate!=null)
		{
			return (finisheddate.getTime()-createdate.getTime())/1000.0;
		}
		else if(createdate!=null)
		{
			return (System.currentTimeMillis() -createdate.getTime())/1000.0;
		}
		
		return -1;
	}
	
	/**
	 * After the finish, this measures totalbytes; while running, it measures sendbytes. Both are
	 * divided by elapsed seconds and by 1024 to give KB/s.
	 */
	public double getSpeed()
	{
		if(finisheddate!=null && createdate!=null)
		{
			double secs= (finisheddate.getTime()-createdate.getTime())/1000.0;
			return (totalbytes/secs)/1024.0;
		}
		else if(createdate!=null)
		{
			double secs= (System.currentTimeMillis() -createdate.getTime())/1000.0;
			return (sendbytes/secs)/1024.0;
		}
		
		return 0;
	}
	
	
	/**
	 * Has the same time base as getSpeed but always uses factbytes. getSpeedReal does the same
	 * with factrealbytes.
	 */
	public double getSpeedFact() {
		if (finisheddate != null && createdate != null) {
			double secs = (finisheddate.getTime() - createdate.getTime()) / 1000.0;
			return (factbytes / secs) / 1024.0;
		} else if (createdate != null) {
			double secs = (System.currentTimeMillis() - createdate.getTime()) / 1000.0;
			return (factbytes / secs) / 1024.0;
		}

		return 0;
	}
	
	
	public double getSpeedReal() {
		if (finisheddate != null && createdate != null) {
			double secs = (finisheddate.getTime() - createdate.getTime()) / 1000.0;
			return (factrealbytes / secs) / 1024.0;
		} else if (createdate != null) {
			double secs = (System.currentTimeMillis() - createdate.getTime()) / 1000.0;
			return (factrealbytes / secs) / 1024.0;
		}
		return 0;
	}
	
	public BackupPlanExecuteRecord setToMe(BackupPlanExecuteRecord t)
	{
		return this;
	}
	
	/**
	 * bf.dirid must index this record's dirs array as built by initLists.
	 */
	public File getFile(BackupFile bf)
	{
		return new File(getRoot(bf),bf.relpath);
	}


	public String getRoot(BackupFile bf)
	{
		return dirs[bf.dirid];
	}	
	
	public String getTargetids() {
		return targetids;
	}


	public String getDirlists() {
		return dirlists;
	}


	public String getExnames() {
		return exnames;
	}


	public String[] getTargets() {
		return targets;
	}

	public String[] getDirs() {
		return dirs;
	}


	public String[] getExs() {
		return exs;
	}

	public BackupPlan getPlan() {
		return plan;
	}

	public int getFileliststatus() {
		return fileliststatus;
	}

	public HashMap<String, BackupFileList> getLists() {
		return lists;
	}

	public DataList<BackupFileList> getTargetslist() {
		return targetslist;
	}

	public int getBackupstatus() {
		return backupstatus;
	}

	public long getTotalbytes() {
		return totalbytes;
	}

	


	public double getTotalkb()
	{
		return totalbytes/KB_F;
	}
	
	public double getTotalmb()
	{
		return totalbytes/MB_F;
	}
	
	public double getTotalgb()
	{
		return totalbytes/GB_F;
	}
	
	public double getTotaltb()
	{
		return totalbytes/TB_F;
	}


	/**
	 * Divides by the largest unit that gives at least 1, so 1572864 bytes gives 1.5, and
	 * getTotalautoUnit then returns "MB". Below 1024 the raw byte count is returned.
	 */
	public double getTotalauto() {

		try {

			if (totalbytes / TB_F >= 1.00)
				return totalbytes / TB_F;

			if (totalbytes / GB_F >= 1.00)
				return totalbytes / GB_F;

			if (totalbytes / MB_F >= 1.00)
				return totalbytes / MB_F;

			if (totalbytes / KB_F >= 1.00)
				return totalbytes / KB_F;

		} catch (Throwable e) {
		}

		return totalbytes;

	}
	
	public String getTotalautoUnit()
	{
		if (totalbytes / TB_F >= 1.00)
			return "TB";

		if (totalbytes / GB_F >= 1.00)
			return "GB";

		if (totalbytes / MB_F >= 1.00)
			return "MB";

		if (totalbytes / KB_F >= 1.00)
			return "KB";

		return "Bytes";
	}


	public long getTotalfiles() {
		return totalfiles;
	}


	public long getTotaldirs() {
		return totaldirs;
	}


	public Date getCreatedate() {
		return createdate;
	}
	

	public Date getFinisheddate() {
		return finisheddate;
	}

	public Object getLock() {
		return lock;
	}

	public long getBackfileindex() {
		return backfileindex;
	}

	public long getSendbytes() {
		return sendbytes;
	}

	
	/**
	 * A monitor separate from lock, so frequent counter updates do not contend with
	 * list-generation state.
	 */
	private Object block=new Object();
	
	public void appendSendbytes(long sendbytes) {
		synchronized (block) {
			this.sendbytes += sendbytes;
		}
	}
	
	public void appendFactbytes(long bytes)
	{
		synchronized (block) {
			this.factbytes += bytes;
		}
	}
	
	public void appendFactRealbytes(long bytes)
			{
		synchronized (block) {
			this.factrealbytes += bytes;
		}
			}
	
	/**
	 * The status is set to 3 first, so any running walk stops at its next check, and then every
	 * target list is cancelled. No lock is taken.
	 */
	public void cancel()
	{
		backupstatus=3;
		
		for(BackupFileList list:targetslist)
		{
			list.cancel();
		}
	}
	
	public void cancel(int reasoncode)
	{
		this.reasoncode=reasoncode;
		cancel();
	}


	public void setBackupstatus(int backupstatus) {
		this.backupstatus = backupstatus;
	}


	public int getReasoncode() {
		return reasoncode;
	}


	public void setReasoncode(int reasoncode) {
		this.reasoncode = reasoncode;
	}


	public int getNlevel() {
		return nlevel;
	}


	public void setNlevel(int nlevel) {
		this.nlevel = nlevel;
	}


	public void appendFinished()
	{
		synchronized (block) {
			this.finished++;
		}
	}
	
	
	public void appendErrors()
	{
		synchronized (block) {
			this.errors++;
		}
	}


	public long getFinished() {
		return finished;
	}


	public long getErrors() {
		return errors;
	}
	
	public BackupFileList getFirstList()
	{
		return targetslist.get(0);
	}
	
	public void resetMayErrors()
	{
		for(BackupFileList f:targetslist)
		{
			f.resetMayErrors();
		}
	}
	
	public void uploadconfigs_last()
	{
		for(BackupFileList f:targetslist)
		{
			f.upload_planconfig_last();
		}
	}


	/**
	 * The comparison is reversed, so sorting puts newer records first. If comparing throws, for
	 * example on a null createdate, the result is 0.
	 */
	@Override
	public int compareTo(BackupPlanExecuteRecord o) {
		
		try
		{
			return o.createdate.compareTo(createdate);
		}
		catch (Throwable e) {
		}
		
		return 0;
	}


	/**
	 * Type 0 moves the entry back to ready and type 1 moves it to errors, applied on every target
	 * list. Other types do nothing.
	 */
	public void moveTaskFile(long id,int type) {
		
		try
		{
			for(BackupFileList f:targetslist)
			{
				if(type==0)
				{
					f.restoreToReady(id);
				}
				else if(type==1)
				{
					f.errordir(id);
				}
				
			}
		}
		catch (Throwable e) {
		}
		
	}


	public long getEmptydirs() {
		return emptydirs;
	}


	public long getTransdirs() {
		return transdirs;
	}


	public long getFactbytes() {
		return factbytes;
	}


	public int getStarttype() {
		return starttype;
	}


	public void setStarttype(int starttype) {
		this.starttype = starttype;
	}


	public long getLastsucdate() {
		return lastsucdate;
	}


	public String getLastsucid() {
		return lastsucid;
	}
	
	/**
	 * Loads the last successful record from the plan's finished folder by its id. It returns null
	 * when no id was recorded.
	 */
	public BackupPlanExecuteRecord getLastRefRecord()
	{
		
		if(lastsucid==null || "".equals(lastsucid)) return null;
		
		return new BackupPlanExecuteRecord(planid, Backup.getFile("/executes/"+planid+"/finished/"+lastsucid));
		
	}


	public long getRunid() {
		return runid;
	}


	public void setRunid(long runid) {
		this.runid = runid;
	}


	public long getDrunid() {
		return drunid;
	}


	/**
	 * Under lock, a changed value first returns every target's processing entries to ready and
	 * then stores the new value.
	 */
	public void setDrunid(long drunid) {
		synchronized (lock) {
			if(drunid!=this.drunid)
			{
				
				for(BackupFileList list:targetslist)
				{
					list.resetProcesstoReady();
				}
				
			}
			
			this.drunid = drunid;
		}
	}


	public Date getRecreatedate() {
		return recreatedate;
	}


	public void setRecreatedate(Date recreatedate) {
		this.recreatedate = recreatedate;
	}


	public long getFirstlist() {
		return firstlist;
	}


	/**
	 * Only the call that finds the stored value still zero takes effect. Passing 0 leaves it unset
	 * for later callers.
	 */
	public void setFirstlist(long firstlist) {
		
		synchronized (lock) {
			if(this.firstlist==0)
			{
				this.firstlist = firstlist;
			}
		}
	}


	public long getFirstdownload() {
		return firstdownload;
	}


	public void setFirstdownload(long firstdownload) {
		
		synchronized (lock) {
			if(this.firstdownload==0)
			{
				this.firstdownload = firstdownload;
			}
		}
	}


	public long getLastsuclen() {
		return lastsuclen;
	}


	public void setLastsuclen(long lastsuclen) {
		this.lastsuclen = lastsuclen;
	}


	public long getFactrealbytes() {
		return factrealbytes;
	}


	public void setFactrealbytes(long factrealbytes) {
		this.factrealbytes = factrealbytes;
	}

}
