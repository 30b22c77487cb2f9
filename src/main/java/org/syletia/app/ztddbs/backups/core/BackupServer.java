/*
 * Represents a backup server node that is read from an XML element or an XML file and written back
 * as a single XML file under the servers directory. Each constructor sets nodetype to "server",
 * and the two that take a source then call parse, which fills fields through parseToAttr and
 * defaults factuserid to username. findNode and save both build the path from an id and refuse any
 * that canonicalizes outside the servers directory. setToMe copies another server's fields onto
 * this one.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;

import zt.verip.commons.util.IO;
import zt.verip.commons.util.XML;

public class BackupServer extends BackupServerNode {
	private static final long serialVersionUID = -8894763820454866726L;

	public BackupServer() {
		this.nodetype = "server";
	}

	public BackupServer(Node n) {
		super(n);
		nodetype = "server";
		this.parse();
	}

	public BackupServer(File f) {
		try {
			// If reading or parsing fails, the trace is printed and construction carries on;
			// findNode treats a null node as a failed read.
			node = XML.transformXMLToDom(f).getDocumentElement();
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		nodetype = "server";
		this.parse();
	}

	@Override
	protected void parse() {
		parseToAttr(BackupServer.class, this);
		parseToAttr(BackupServerNode.class, this);
		// Falls back to username when no factuserid was read, so the two match unless the source
		// gave a separate factuserid.
		if (this.factuserid == null)
			this.factuserid = this.username;
	}

	/**
	 * Returns null when the id resolves outside the servers directory or names no regular file that
	 * reads as XML.
	 */
	public static BackupServer findNode(String nodeid) {
		File f = Backup.getFile("/servers/" + nodeid);
		if (isWithin(Backup.getFile("/servers/"), f) && f.exists() && f.isFile()) {
			BackupServer s = new BackupServer(f);
			return s.node != null ? s : null;
		} else {
			return null;
		}
	}

	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			// Canonical paths resolve .. and symbolic links. The added trailing separator keeps a
			// sibling such as servers2 from matching servers, and the base itself does not count
			// as inside. Example: id ../x resolves beside servers, so the check fails.
			return p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void save() {
		File target = Backup.getFile("/servers/" + this.id);
		// An id that escapes the servers directory makes save return without writing anything.
		if (!isWithin(Backup.getFile("/servers/"), target)) {
			return;
		}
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
		IO.saveString(target, s, "utf-8");
	}

	/**
	 * Copies each field from t and returns this for chaining; if t is null, the first read throws,
	 * the catch swallows it and this comes back unchanged.
	 */
	public BackupServer setToMe(BackupServer t) {
		try {
			this.nodetype = t.nodetype;
			this.id = t.id;
			this.host = t.host;
			this.name = t.name;
			this.password = t.password;
			this.port = t.port;
			this.ssl = t.ssl;
			this.maxspace = t.maxspace;
			this.sysuserid = t.sysuserid;
			this.username = t.username;
			this.factuserid = t.factuserid;
			this.clientkey = t.clientkey;
			this.clienttype = t.clienttype;
		} catch (Exception et) {
			
		}
		return this;
	}

}
