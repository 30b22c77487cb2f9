/*
 * Holds one backup plan's settings as an XML-backed object and links the plan to its execution
 * records on disk. A plan is loaded from a file under /plans/, through the file constructor or
 * findNode, where parse() fills the fields from the XML node. It is written back by saveToFile(),
 * which serialises the fields with genXML() into /plans/<id>. setToMe copies settings between
 * instances by reflection over the getter/setter pairs, while the record methods read files under
 * /executes/<id> and cache the last record and the resolved server node per instance.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

import zt.verip.commons.ZT;
import zt.verip.commons.core.DataList;
import zt.verip.commons.util.DateTimeUtil;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNode;

public class BackupPlan extends XMLNode implements Comparable<BackupPlan> {

	private static final long serialVersionUID = -8108530148126752127L;
	
	/**
	 * Plan identifier; it is also the file name under /plans/ used by saveToFile and the directory
	 * name under /executes/ that holds this plan's records.
	 */
	private String id;
	private String name;

	/**
	 * 复制备份相关
	 */
	//是否复制子目录
	private boolean copysubdir = true; 
	//是否复制空目录
	private boolean copyemptydir = true; 
	//是否复制目录属性信息
	private boolean copyattr = true; 
	//是否备份时间戳
	private boolean copytimes = true; 
	//是否复制NTFS的ACL权限列表
	private boolean copyntfsacl = false; 
	//是否复制Linux的文件拥有者和组信息
	private boolean copyowner = false; 
	//是否校验复制结果
	private boolean copyverify = false; 
	//是否设定目录的最后修改时间为原始时间
	private boolean copydirtime = false; 
	//是否启用增量模式
	private boolean copyincr = true; 
	//是否使用时间筛选
	private boolean usedatefilter = true;
	//复制开始时间
	private Date copystartdate = null; 
	//复制结束时间
	private Date copyenddate = null;
	//上一次复制开始时间
	private Date lastcopystartdate = null; 
	//开始时间的小时
	private int copystartdatehour = 0; 
	//开始时间的分钟
	private int copystartdatemin = 0; 
	//重复间隔（分钟）
	private int repeatmin = 0; 
	//按星期重复的日期列表
	private String repeatweek = ""; 
	//上一次复制结束时间
	private Date lastcopyenddate = null;
	private boolean incrcopyfirst = true; 
	
	/**
	 * 日志相关
	 */
	private boolean recordlog = true;
	//日志级别
	private int copylevel = 0;
	
	/**
	 * 目标节点相关
	 */
	//目标节点ID
	private String targetids; 
    
	/**
	 * 需要排除或备份的文件名或目录路径相关
	 */
	private String dirlists; 
	private String exnames; 
	private String exdirnames;
	private String incnames;
	
	/**
	 * 需要在备份前运行的命令
	 */
	private String precmd;
	
	/**
	 * 缓存相关
	 */
	//需要使用缓存的目录
	private String cachedirs; 
	private String cachefiles;
	private boolean cacheflag = false;
	
	/**
	 * 是否严格镜像
	 */
	private boolean mirror = false;

	//发起此计划的用户ID
	private String userid = null;

	//是否重复执行
	private boolean repeat = false; 
	//重复执行方式
	private int repeatway = 0; 
	
	//状态
	private int status = 0;
	
	/**
	 * Stored as an int rather than a boolean, so setToMe looks up getEnable, not isEnable, and
	 * genXML writes the number.
	 */
	private int enable = 1;
	
	private String lastrecordid;
	
	/**
	 * 计划的序号，取自文件名
	 */
	private int planintid = 0;
	
	/**
	 * Reads the plan number from the file name and the XML root from the file's content, then
	 * fills the fields. For a file named backup_12 the prefix is removed and planintid becomes 12.
	 * Both reads share one try block, so a throw while reading the number also leaves the XML node
	 * unset. Any error is ignored and parse() still runs.
	 */
	public BackupPlan(File f) {
		try {
			String n = f.getName();
			planintid = ZT.parseInt(StringHelper.$replace(n, "backup_", ""));
			node = XML.transformXMLToDom(f).getDocumentElement();
		} catch (Throwable tx) { 
		}
		parse();
	}
	
	/**
	 * Creates a plan with the field defaults and no XML node, for callers that fill it through
	 * setters or setToMe.
	 */
	public BackupPlan() {
		
	}
	
	/**
	 * Fills the fields from the XML node through the inherited parseToAttr. A non-empty dirlists
	 * child element then overrides that value, because genXML writes dirlists as a CDATA child
	 * rather than as an attribute. Any failure is swallowed, leaving the fields not yet filled at
	 * their defaults.
	 */
	protected void parse () {
		try {
			//使用自动赋值方法
			parseToAttr(BackupPlan.class, this);
			
			//从子节点读取dirlists
			String s = getValue(selectSingleNode("dirlists"), false);
			if (s != null && !"".equals(s))
				dirlists = s;
			
		} catch (Throwable tx) {

		}
	}
	
	/**
	 * Returns null when /plans/<planid> is absent or is not a regular file; otherwise loads it
	 * through the file constructor.
	 */
	public static BackupPlan findNode(String planid) {
		File f = Backup.getFile("/plans/" + planid);
		if (f.exists() && f.isFile()) {
			return new BackupPlan(f);
		}
		return null;
	}
	
	/**
	 * Formats Date values with DateTimeUtil and the pattern shown before handing them to XML.p;
	 * other values, including null, go to XML.p unchanged.
	 */
	String p(String name, Object value) {
		if (value != null && value instanceof Date ) {
			value = DateTimeUtil.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", (Date)value);
		}
		return XML.p(name, value);
	}
	
	/**
	 * Builds the whole plan document as one string: each listed field becomes an attribute of the
	 * plan element, and dirlists goes in a CDATA child. planintid, lastrecord and the server-node
	 * cache are not written, so a new field is persisted only if it is also added here.
	 */
	public String genXML () {
		String s = XML.ver();
		s += "<plan";
		s += p("id", id);
		s += p("name", name);
		
		s += p("copysubdir", copysubdir);
		s += p("copyemptydir", copyemptydir);
		s += p("copyattr", copyattr);
		s += p("copytimes", copytimes);
		s += p("copyntfsacl", copyntfsacl);
		s += p("copyowner", copyowner);
		s += p("copyverify", copyverify);
		s += p("copydirtime", copydirtime);
		s += p("copyincr", copyincr);
		s += p("copystartdate", copystartdate);
		s += p("copystartdatehour", copystartdatehour);
		s += p("copystartdatemin", copystartdatemin);		
		s += p("repeatmin", repeatmin);
		s += p("repeatweek", repeatweek);
		s += p("usedatefilter", usedatefilter);
		
		s += p("precmd", precmd);
		s += p("copyenddate", copyenddate);
		
		s += p("lastcopystartdate", lastcopystartdate);
		s += p("lastcopyenddate", lastcopyenddate);
		
		s += p("incrcopyfirst", incrcopyfirst);
		s += p("recordlog", recordlog);
		s += p("copylevel", copylevel);
		
		s += p("targetids", targetids);
	
		s += p("exnames", exnames);
		s += p("exdirnames", exdirnames);
		s += p("incnames", incnames);

		s += p("repeat", repeat);
		s += p("repeatway", repeatway);
		s += p("status", status);
		s += p("enable", enable);
		s += p("lastrecordid", lastrecordid);
		
		s += p("userid", userid);
		
		s += p("cachedirs", cachedirs);
		s += p("cachefiles", cachefiles);
		s += p("cacheflag", cacheflag);
		s += p("mirror", mirror);
		
		s += ">";
		// A null dirlists is written as an empty CDATA section; parse() ignores an empty child, so
		// dirlists then stays as parseToAttr left it.
		s += "<dirlists><![CDATA["+( dirlists == null ? "" : dirlists )+"]]>" + "</dirlists>";
		s += "</plan>";
		return s;
	}
	
	/**
	 * Synchronised on the plan, so concurrent saves of the same instance run one after another. It
	 * writes UTF-8 to /plans/<id>, so id must be set first.
	 */
	public synchronized void saveToFile () {
		String s = genXML();
		IO.saveString(Backup.getFile("/plans/" + id), s, "utf-8");
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCopysubdir() {
		return copysubdir;
	}

	public void setCopysubdir(boolean copysubdir) {
		this.copysubdir = copysubdir;
	}

	public boolean isCopyemptydir() {
		return copyemptydir;
	}

	public void setCopyemptydir(boolean copyemptydir) {
		this.copyemptydir = copyemptydir;
	}

	public boolean isCopyattr() {
		return copyattr;
	}

	public void setCopyattr(boolean copyattr) {
		this.copyattr = copyattr;
	}

	public boolean isCopytimes() {
		return copytimes;
	}

	public void setCopytimes(boolean copytimes) {
		this.copytimes = copytimes;
	}

	public boolean isCopyntfsacl() {
		return copyntfsacl;
	}

	public void setCopyntfsacl(boolean copyntfsacl) {
		this.copyntfsacl = copyntfsacl;
	}

	public boolean isCopyowner() {
		return copyowner;
	}

	public void setCopyowner(boolean copyowner) {
		this.copyowner = copyowner;
	}

	public boolean isCopyverify() {
		return copyverify;
	}

	public void setCopyverify(boolean copyverify) {
		this.copyverify = copyverify;
	}

	public boolean isCopydirtime() {
		return copydirtime;
	}

	public void setCopydirtime(boolean copydirtime) {
		this.copydirtime = copydirtime;
	}

	public boolean isCopyincr() {
		return copyincr;
	}

	public void setCopyincr(boolean copyincr) {
		this.copyincr = copyincr;
	}

	public Date getCopystartdate() {
		return copystartdate;
	}

	public void setCopystartdate(Date copystartdate) {
		this.copystartdate = copystartdate;
	}

	public Date getCopyenddate() {
		return copyenddate;
	}

	public void setCopyenddate(Date copyenddate) {
		this.copyenddate = copyenddate;
	}

	public Date getLastcopystartdate() {
		return lastcopystartdate;
	}

	public void setLastcopystartdate(Date lastcopystartdate) {
		this.lastcopystartdate = lastcopystartdate;
	}

	public Date getLastcopyenddate() {
		return lastcopyenddate;
	}

	public void setLastcopyenddate(Date lastcopyenddate) {
		this.lastcopyenddate = lastcopyenddate;
	}

	public boolean isIncrcopyfirst() {
		return incrcopyfirst;
	}

	public void setIncrcopyfirst(boolean incrcopyfirst) {
		this.incrcopyfirst = incrcopyfirst;
	}

	public boolean isRecordlog() {
		return recordlog;
	}

	public void setRecordlog(boolean recordlog) {
		this.recordlog = recordlog;
	}

	public int getCopylevel() {
		return copylevel;
	}

	public void setCopylevel(int copylevel) {
		this.copylevel = copylevel;
	}

	public String getTargetids() {
		return targetids;
	}

	public void setTargetids(String targetids) {
		this.targetids = targetids;
	}

	/**
	 * Copies id and name directly, then each declared field that has a public getter and setter:
	 * for copyincr it calls isCopyincr on t and passes the result to setCopyincr(boolean). Fields
	 * without such a pair, such as planintid, lastrecord and _sncache, throw in getMethod and are
	 * skipped, so they keep this instance's values. Returns this.
	 */
	public BackupPlan setToMe (BackupPlan t) {
		
		try {
			this.id = t.id;
			this.name = t.name;
			
			Field[] fs = BackupPlan.class.getDeclaredFields();
			Method get,set;
			/**
			 * 通过getter/setter逐个复制字段
			 */
			for (Field f : fs) {
				try {
					String fieldName = f.getName();
					if (!"serialVersionUID".equals(fieldName)) {

						// The prefix is chosen from the field's type, so a boolean field needs an
						// isX getter, while enable, an int, uses getEnable.
						String getter = (f.getType() == boolean.class || f.getType() == Boolean.class ? "is" : "get");
						
						//首字母大写
						fieldName = fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
						get = BackupPlan.class.getMethod(getter + fieldName);
						set = BackupPlan.class.getMethod("set" + fieldName, f.getType());
						// The getter runs on the source t and the setter on this; reference values
						// such as Date objects are assigned as the same instance, not cloned.
						set.invoke(this, get.invoke(t));
					}
				} catch (Throwable tx) {//防止某些字段取不到
					
				}
			}
			
		} catch (Exception ex) {
		}
		
		return this;
	}
	
	public String getDirlists() {
		return dirlists;
	}

	public void setDirlists(String dirlists) {
		this.dirlists = dirlists;
	}

	public String getExnames() {
		return exnames;
	}

	public void setExnames(String exnames) {
		this.exnames = exnames;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public int getRepeatway() {
		return repeatway;
	}

	public void setRepeatway(int repeatway) {
		this.repeatway = repeatway;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Cache of the latest execution record, filled lazily by getRecord or replaced by setRecord;
	 * genXML does not save it.
	 */
	private BackupPlanExecuteRecord lastrecord = null;
	
	
	/**
	 * Loads /executes/<id>.lastrun only while the cache is empty; once it is set, later calls
	 * return the cached record even if the file changes. Returns null when the file is missing.
	 */
	public BackupPlanExecuteRecord getRecord () {
		if (lastrecord == null) {
			File f = Backup.getFile("/executes/" + id + ".lastrun");
			if (f.exists() && f.isFile()) {
				lastrecord = new BackupPlanExecuteRecord (id, f);
			}
		}
		return lastrecord;
	}
	
	/**
	 * Looks for a record with backup status 2 without touching the lastrecord cache. It checks the
	 * .lastrun file first, then the finished directory in the order Backup.sortFiles leaves it,
	 * returning the first match. Records whose status cannot be read are passed over, and null
	 * means no match.
	 */
	public BackupPlanExecuteRecord getLastSuc () {
		BackupPlanExecuteRecord ls = null;
		File f = Backup.getFile("/executes/"+id+".lastrun");
		if (f.exists() && f.isFile()) {
			try {
				ls = new BackupPlanExecuteRecord(id, f);
				if (ls.getBackupstatus() == 2)
					return ls;
				else
					ls = null;
			} catch (Throwable tx) { }
		}
		//此法未能发现上一次成功
		try {
			File dir = Backup.getFile("/executes/"+id+"/finished/");
			File[] fs = dir.listFiles();			
			Backup.sortFiles(fs);
			if (fs != null)
				for (int i = 0; i < fs.length; i ++) {
					ls = new BackupPlanExecuteRecord(id, fs[i]);
					try {
						if (ls.getBackupstatus() == 2)
							return ls;
					} catch (Throwable tx) { }
				}
		} catch (Throwable tx) { }
		
		return null;
	}
	
	/**
	 * Ignores null, so this method can replace a cached record but never clear it.
	 */
	public void setRecord(BackupPlanExecuteRecord f) {
		if (f != null)
			this.lastrecord = f;
	}

	/**
	 * Returns 1 when getRecord finds or already holds a record, otherwise 0.
	 */
	public int getHasRecord() {
		getRecord();
		if (lastrecord == null) {
			return 0;
		} else {
			return 1;
		}
	}
	
	/**
	 * Returns 1 while the execution queue holds any record for this plan id, whatever that
	 * record's state, otherwise 0.
	 */
	public int getHasRunning() {
		//从队列中查找此计划是否在运行
		if (BackupPlanExecuteQ.getInstance().findRunning(this.id) == null)
			return 0;
		else
			return 1;
	}
	
	/**
	 * Wraps each file in /executes/<id>/finished as a record. A missing directory yields an empty
	 * list, and files that fail to load are left out. The order follows listFiles, which does not
	 * guarantee one.
	 */
	public DataList<BackupPlanExecuteRecord> getFinished () {
		DataList<BackupPlanExecuteRecord> list = new DataList<BackupPlanExecuteRecord> ();
		File dir = Backup.getFile("/executes/"+id+"/finished");
		File[] records = dir.listFiles();
		if (records == null)
			return list;
		for (File r : records) {
			try {
				list.add(new BackupPlanExecuteRecord (id, r));
			} catch (Throwable tx) { }
		}
		return list;
	}
	
	/**
	 * Same as getFinished, for the processing directory.
	 */
	public DataList<BackupPlanExecuteRecord> getProcessing () {
		DataList<BackupPlanExecuteRecord> list = new DataList<BackupPlanExecuteRecord> ();
		File dir = Backup.getFile("/executes/"+id+"/processing");
		File[] records = dir.listFiles();
		if (records == null)
			return list;
		for (File r : records) {
			try {
				list.add(new BackupPlanExecuteRecord (id, r));
			} catch (Throwable tx) { }
		}
		return list;
	}
	
	/**
	 * Same as getFinished, for the ready directory.
	 */
	public DataList<BackupPlanExecuteRecord> getReady () {
		DataList<BackupPlanExecuteRecord> list = new DataList<BackupPlanExecuteRecord> ();
		File dir = Backup.getFile("/executes/"+id+"/ready");
		File[] records = dir.listFiles();
		if (records == null)
			return list;
		for (File r : records) {
			try {
				list.add(new BackupPlanExecuteRecord (id, r));
			} catch (Throwable tx) { }
		}
		return list;
	}
	
	public int getEnable() {
		return enable;
	}

	public void setEnable(int enable) {
		this.enable = enable;
	}

	public String getLastrecordid() {
		return lastrecordid;
	}

	public void setLastrecordid(String lastrecordid) {
		this.lastrecordid = lastrecordid;
	}

	public String getIncnames() {
		return incnames;
	}

	public void setIncnames(String incnames) {
		this.incnames = incnames;
	}

	public String getExdirnames() {
		return exdirnames;
	}

	public void setExdirnames(String exdirnames) {
		this.exdirnames = exdirnames;
	}

	public int getCopystartdatehour() {
		return copystartdatehour;
	}

	public void setCopystartdatehour(int copystartdatehour) {
		this.copystartdatehour = copystartdatehour;
	}

	public int getCopystartdatemin() {
		return copystartdatemin;
	}

	public void setCopystartdatemin(int copystartdatemin) {
		this.copystartdatemin = copystartdatemin;
	}

	public int getRepeatmin() {
		return repeatmin;
	}

	public void setRepeatmin(int repeatmin) {
		this.repeatmin = repeatmin;
	}

	public String getRepeatweek() {
		return repeatweek;
	}

	public void setRepeatweek(String repeatweek) {
		this.repeatweek = repeatweek;
	}

	/**
	 * 服务器系统相关。运行时变量
	 */
	private BackupServerNode _sncache = null;
	/**
	 * Resolves targetids to a server node and caches it, looking it up again when the cached
	 * node's id no longer equals targetids, for example after setTargetids changes it. A null
	 * result is not cached, so the next call tries again.
	 */
	public BackupServerNode getServerTarget () {
		if (_sncache == null) {
			_sncache = Backup.findServerNode(targetids);
		} else {
			if (!_sncache.getId().equals(targetids))
				_sncache = Backup.findServerNode(targetids);
		}
		return _sncache;
	}
	
	public boolean isUsedatefilter() {
		return usedatefilter;
	}

	public void setUsedatefilter(boolean usedatefilter) {
		this.usedatefilter = usedatefilter;
	}

	/**
	 * Orders plans by the number taken from their file name, so backup_3 sorts before backup_7 (3
	 * - 7 = -4). Plans built with the no-argument constructor have planintid 0.
	 */
	@Override
	public int compareTo(BackupPlan o) {
		return this.planintid - o.planintid;
	}

	public String getCachedirs() {
		return cachedirs;
	}

	public void setCachedirs(String cachedirs) {
		this.cachedirs = cachedirs;
	}

	public String getCachefiles() {
		return cachefiles;
	}

	public void setCachefiles(String cachefiles) {
		this.cachefiles = cachefiles;
	}

	public boolean isCacheflag() {
		return cacheflag;
	}

	public void setCacheflag(boolean cacheflag) {
		this.cacheflag = cacheflag;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public boolean isMirror() {
		return mirror;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public String getPrecmd() {
		return precmd;
	}

	public void setPrecmd(String precmd) {
		this.precmd = precmd;
	}

}
