/*
 * Holds this installation's node settings, loaded once from WEB-INF/backups/nodeconfig under the
 * app.path setting and shared through getConfig. save writes the fields back as one <config>
 * element to that same file. The getStorageRoot methods build directories of the form
 * storagedir/<client>/<plan>/<record>/ and create any that are missing. The getStorageRootNoC
 * methods build the same paths but return null instead of creating them.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;

import zt.verip.commons.util.IO;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNode;
import zt.verip.web.core.Sys;

public class BackupConfig extends XMLNode {
	public BackupConfig() {
		
	}
	private static final long serialVersionUID = -4517464110269065416L;
	private static volatile BackupConfig instance = null;
	/**
	 * Any failure, including a missing or unreadable file, is swallowed. The fields then keep
	 * their defaults: nodetype "client" and the rest null.
	 */
	private BackupConfig(File file) {
		try {
			if(!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			node = XML.transformXMLToDom(file).getDocumentElement();
			parse();
		} catch (Throwable tx) {
			
		}
	}
	/**
	 * Double-checked locking. The volatile instance lets the unsynchronized first check see a
	 * fully built object, and the second check inside the lock keeps two threads from both loading
	 * the file.
	 */
	public static BackupConfig getConfig() {
		if(instance == null) {
			synchronized (BackupConfig.class) {
				if(instance == null) {
					instance = new BackupConfig(new File(Sys.get("app.path"), "WEB-INF/backups/nodeconfig"));
				}
			}
		}
		return instance;
	}
	/**
	 * Works out the path again and creates the parent directory, because the file may not exist
	 * yet on the first save. The singleton in memory is not reloaded.
	 */
	public synchronized void save() {
		File file = new File(Sys.get("app.path"), "WEB-INF/backups/nodeconfig");
		if(!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		String s = XML.ver();
		s += "<config";
		s += XML.p("nodetype", nodetype);
		s += XML.p("nodeid", nodeid);
		s += XML.p("name", name);
		s += XML.p("storagedir", storagedir);
		s += XML.p("zipdir", zipdir);
		s += XML.p("contact", contact);
		s += XML.p("mobile", mobile);
		s += XML.p("email", email);
		s += "/>";
		IO.saveString(file, s, "utf-8");
	}
	private String nodetype = "client";
	private String nodeid;
	private String name;
	/**
	 * When storagedir is null, new File(null, child) treats the child as a path on its own, so
	 * storage roots become relative to the working directory.
	 */
	private String storagedir = null;
	private String zipdir = null;
	private String contact;
	private String email;
	private String mobile;
	/**
	 * Returns null for a null or empty planid or recordid. Otherwise storagedir "/data", node id
	 * "c1", planid "p2" and recordid "r3" give /data/c1/p2/r3, and any missing directories are
	 * created.
	 */
	public File getStorageRoot(BackupServerNode n,String planid,String recordid) {
		if(planid==null || "".equals(planid)) return null;
		if(recordid==null || "".equals(recordid)) return null;
		File f = new File(storagedir,n.getId()+"/"+planid+"/"+recordid+"/");
		if(!f.exists())
			f.mkdirs();
		return f;
	}
	/**
	 * Builds the node-level root with no check on n's id, so a null id yields a directory named
	 * "null".
	 */
	public File getStorageRoot(BackupServerNode n) {
		File f = new File(storagedir,n.getId()+"/");
		if(!f.exists())
			f.mkdirs();
		return f;
	}
	public File getStorageRoot(BackupServerNode n,String planid) {
		if(planid==null || "".equals(planid)) return null;
		File f = new File(storagedir,n.getId()+"/"+planid+"/");
		if(!f.exists())
			f.mkdirs();
		return f;
	}
	/**
	 * Same layout as the node overload, but keyed by a raw client id, which must also be
	 * non-empty.
	 */
	public File getStorageRoot(String clientid, String planid, String recordid) {
		if(planid==null || "".equals(planid)) return null;
		if(recordid==null || "".equals(recordid)) return null;
		if(clientid==null || "".equals(clientid)) return null;
		File f = new File(storagedir,clientid+"/"+planid+"/"+recordid+"/");
		if(!f.exists())
			f.mkdirs();
		return f;
	}
	/**
	 * Lookup-only variant: it makes the same checks and builds the same path, but returns null
	 * when the directory does not exist instead of creating it.
	 */
	public File getStorageRootNoC(BackupServerNode n,String planid,String recordid) {
		if(planid==null || "".equals(planid)) return null;
		if(recordid==null || "".equals(recordid)) return null;
		File f = new File(storagedir,n.getId()+"/"+planid+"/"+recordid+"/");
		if(!f.exists())
			return null;
		return f;
	}
	public File getStorageRootNoC(BackupServerNode n) {
		File f = new File(storagedir,n.getId()+"/");
		if(!f.exists())
			return null;
		return f;
	}
	public File getStorageRootNoC(BackupServerNode n,String planid) {
		if(planid==null || "".equals(planid)) return null;
		File f = new File(storagedir,n.getId()+"/"+planid+"/");
		if(!f.exists())
			return null;
		return f;
	}
	public File getStorageRootNoC(String clientid, String planid, String recordid) {
		if(planid==null || "".equals(planid)) return null;
		if(recordid==null || "".equals(recordid)) return null;
		if(clientid==null || "".equals(clientid)) return null;
		File f = new File(storagedir,clientid+"/"+planid+"/"+recordid+"/");
		if(!f.exists())
			return null;
		return f;
	}
	/**
	 * Hands this class and this instance to parseToAttr.
	 */
	protected void parse() {
		parseToAttr(BackupConfig.class, this);
	}

	/**
	 * Copies every persisted field from t into this object, so callers can update the shared
	 * instance in place before calling save.
	 */
	public BackupConfig setToMe(BackupConfig t) {
		try {
			this.nodetype = t.nodetype;
			this.nodeid = t.nodeid;
			this.storagedir = t.storagedir;
			this.zipdir = t.zipdir;
			this.name=t.name;
			this.contact=t.contact;
			this.email=t.email;
			this.mobile=t.mobile;
		} catch (Exception ex) {

		}
		return this;
	}
	public String getNodetype() {
		return nodetype;
	}
	public void setNodetype(String nodetype) {
		this.nodetype = nodetype;
	}
	public String getNodeid() {
		return nodeid;
	}
	public void setNodeid(String nodeid) {
		this.nodeid = nodeid;
	}
	public String getStoragedir() {
		return storagedir;
	}
	public void setStoragedir(String storagedir) {
		this.storagedir = storagedir;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContact() {
		return contact;
	}
	public void setContact(String contact) {
		this.contact = contact;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getZipdir() {
		return zipdir;
	}

	public void setZipdir(String zipdir) {
		this.zipdir = zipdir;
	}

}
