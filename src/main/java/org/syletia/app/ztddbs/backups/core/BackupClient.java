/*
 * Reads and writes a client node of the backup system as XML. The constructors load it from a DOM
 * node or from a file under /clients/<id>. save writes the fields back as one <node> element to
 * that same path, and findNode reads it back by id. The used space comes from
 * Backup.getClientNodeUsed and is cached, and getExpFlag compares it with maxspace.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;

import org.w3c.dom.Node;

import zt.verip.commons.util.IO;
import zt.verip.commons.util.XML;

public class BackupClient extends BackupServerNode {

	public BackupClient() {
		nodetype = "client";
	}
	private static final long serialVersionUID = -6845741325872112493L;
	public BackupClient(Node n) {
		super(n);
		nodetype = "client";
		parse();
	}

	/**
	 * Load failures are only printed. node then keeps whatever value it had, and findNode checks
	 * that value for null before returning the object.
	 */
	public BackupClient(File f) {
		try {
			node = XML.transformXMLToDom(f).getDocumentElement();
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		nodetype = "client";
		parse();
	}
	
	/**
	 * Returns null when no regular file that reads as XML exists for this id.
	 */
	public static BackupClient findNode(String nodeid) {
		File f = Backup.getFile("/clients/" + nodeid);
		if(f.exists() && f.isFile()) {
			BackupClient c = new BackupClient(f);
			return c.node != null ? c : null;
		}
		return null;
	}
	
	/**
	 * Writes to the same /clients/<id> path that findNode reads, replacing the whole file with one
	 * self-closing element.
	 */
	public synchronized void save() {
		String s = XML.ver();
		s += "<node";
		s += XML.p("nodetype", this.nodetype);
		s += XML.p("id", this.id);
		s += XML.p("name", this.name);
		s += XML.p("ssl", this.ssl);
		s += XML.p("username", this.username);
		s += XML.p("factuserid", this.factuserid);
		s += XML.p("password", this.password);
		s += XML.p("host", this.host);
		s += XML.p("port", this.port);
		s += XML.p("maxspace", this.maxspace);
		s += XML.p("sysuserid", this.sysuserid);
		s += XML.p("clienttype", this.clienttype);
		s += XML.p("clientkey", this.clientkey);
		s += "/>";
		IO.saveString(Backup.getFile("/clients/" + this.id), s, "utf-8");
	}

	/**
	 * Copies the persisted fields from t. The cached usedsize and lastread are left as they are.
	 */
	public BackupClient setToMe(BackupClient t) {
		try {
			nodetype = t.nodetype;
			id = t.id;
			
			clientkey = t.clientkey;
			
			clienttype = t.clienttype;
			factuserid = t.factuserid;
			host = t.host;
			name = t.name;
			password = t.password;
			port = t.port;
			
			ssl = t.ssl;
			maxspace = t.maxspace;
			sysuserid = t.sysuserid;
			username = t.username;
		} catch (Exception ex) {

		}
		return this;
	}
	/**
	 * A lastread of 0 means the size was never fetched.
	 */
	long usedsize = 0;
	long lastread=0;
	public long getUsedSize() {
		// Fetches the size again when it was never read or when the cached value is older than
		// 600000 ms, which is ten minutes.
		if(lastread == 0 || (System.currentTimeMillis()-lastread)>600000) {
			usedsize = Backup.getClientNodeUsed(id);
			lastread = System.currentTimeMillis();
		}
		return usedsize;
	}
	/**
	 * 
	 * @return
	 * 0- ok;
	 * 1- 超出最大空间限制;
	 */
	public int getExpFlag() {
		long us = getUsedSize();
		// A maxspace of zero or less means no limit.
		if(this.maxspace <= 0) return 0;
		// maxspace is scaled by 1024*1024, so 10 becomes 10485760. The flag is 1 only when the
		// used size is strictly greater than that.
		long ms = maxspace*1024*1024;
		if(us > ms)
			return 1;
		return 0;
	}
}
