/*
 * Holds one zip job for a user and stores it as CRLF-separated key=value lines in a file named by
 * its id, inside the user's folder below zippers. A new job gets its id, its creation time and, if
 * missing, a password from initFirst. A job read back from disk is rebuilt field by field from the
 * same keys that save writes. compareTo orders jobs newest first and getExp flags those older than
 * seven days, while BackupZipperQ treats status 0 and 1 as pending.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import zt.verip.commons.ZT;
import zt.verip.commons.core.DataMap;
import zt.verip.commons.util.IO;
import zt.verip.web.core.Sys;

public class BackupZipper implements Comparable<BackupZipper> {
	private String id;
	private String dir;
	private String password;
	private String userid;
	/**
	 * 0 is the starting state; BackupZipperQ hands out jobs at 0 and marks them 1 while they run.
	 */
	private int status = 0;
	private int downloadflag;
	private long filesize = 0;
	private long createtime = 0;
	private String nodeid;
	private String planid;
	private String recordid;

	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void save() {
		File target = Backup.getFile("/zippers/" + this.userid + "/" + this.id);
		// Both userid and id go into the path, so either one resolving outside zippers makes save
		// return without writing.
		if (!isWithin(Backup.getFile("/zippers/"), target)) {
			return;
		}
		String s = "id=" + this.id;
		s += "\r\ndir=" + this.dir;
		s += "\r\npassword=" + this.password;
		s += "\r\nuserid=" + this.userid;
		s += "\r\nstatus=" + this.status;
		s += "\r\ndownloadflag=" + this.downloadflag;
		s += "\r\nfilesize=" + this.filesize;
		s += "\r\ncreatetime=" + this.createtime;
		s += "\r\nnodeid=" + this.nodeid;
		s += "\r\nplanid=" + this.planid;
		s += "\r\nrecordid=" + this.recordid;
		s += "\r\n";
		IO.saveString(target, s, "utf-8");

	}

	public Date getCreatedate() {
		return new Date(this.createtime);
	}

	public BackupZipper(File f) {
		// Keys must match the names save writes; an absent key is left to how DataMap's getters
		// handle it.
		DataMap dm = DataMap.fromFile(f);

		this.id = dm.getString("id");
		this.dir = dm.getString("dir");
		this.password = dm.getString("password");
		this.userid = dm.getString("userid");
		this.status = dm.getInt("status");
		this.downloadflag = dm.getInt("downloadflag");
		this.filesize = dm.getLong("filesize");
		this.createtime = dm.getLong("createtime");
		this.nodeid = dm.getString("nodeid");
		this.planid = dm.getString("planid");
		this.recordid = dm.getString("recordid");
	}
	
	public BackupZipper(){}
	
	public void initFirst(){
		// Five random characters, an underscore and the next value of the zipperid sequence from
		// Sys; call this before save, since the file name is the id.
		this.id = ZT.getRandomString(5) + "_" + Sys.next("zipperid");
		this.createtime = System.currentTimeMillis();
		// A password set beforehand is kept; only a null or empty one is replaced by six random
		// characters.
		if(this.password==null || "".equals(this.password)) this.password = ZT.getRandomString(6);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDownloadflag() {
		return downloadflag;
	}

	public void setDownloadflag(int downloadflag) {
		this.downloadflag = downloadflag;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	public String getNodeid() {
		return nodeid;
	}

	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public String getRecordid() {
		return recordid;
	}

	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}

	// newest first
	@Override
	public int compareTo(BackupZipper o) {
		// Arguments are swapped, so a job created at 2000 sorts before one created at 1000.
		return Long.compare(o.createtime, this.createtime);
	}
	
	// expired after seven days
	public int getExp(){
		// 86400000*7 is 604800000 ms, which still fits in an int; the result is 1 only when
		// strictly more than that has passed since createtime.
		return (System.currentTimeMillis() - this.createtime > 86400000*7)?1:0;
	}

}
