/*
 * Holds the settings of one backup node record, which are read from an XML node through the base
 * class, plus an HTTP context that is created on first use and shared by everyone who asks for it.
 * The subclasses fill these fields by calling parse() after the XMLNode constructor, so a freshly
 * built object still has Java defaults. renewPassword rewrites the password field in place, so it
 * has to run after factuserid is known and before the record is used to sign requests.
 */
package org.syletia.app.ztddbs.backups.core;

import org.syletia.app.ztddbs.backups.threads.BCHttpContext;
import org.w3c.dom.Node;

import zt.verip.commons.codec.MD5;
import zt.verip.commons.util.XMLNode;

/**
 * Fields shared by server and client node records; the subclasses call parse() themselves.
 */
public class BackupServerNode extends XMLNode {
	private static final long serialVersionUID = 2790419236374381502L;

	protected String nodetype;
	protected String id;
	protected String name;
	protected String username;
	protected String factuserid;
	protected String password;
	protected String host;
	protected String sysuserid;
	protected String clienttype;
	protected String clientkey;
	protected boolean ssl;
	protected int port;
	/**
	 * In megabytes: 2048 gives 2147483648 bytes.
	 */
	protected long maxspace;
	/**
	 * Transient, so it is not written when the record is serialized; after deserialization it is
	 * null again and getHctx builds a new one.
	 */
	private transient BCHttpContext hctx;

	/**
	 * Leaves every field at its Java default: null strings, ssl false, port 0 and maxspace 0.
	 */
	public BackupServerNode() {
	}

	/**
	 * Only hands the DOM node to XMLNode, and the fields stay at their defaults until parse()
	 * runs.
	 */
	public BackupServerNode(Node n) {
		super(n);
	}

	/**
	 * Passes BackupServerNode.class explicitly rather than the runtime class, and hands in this
	 * object as the target.
	 */
	protected void parse() {
		parseToAttr(BackupServerNode.class, this);
	}

	/**
	 * The method is synchronized, so two threads that both find hctx null cannot each create their
	 * own context. All callers therefore share a single instance per record.
	 */
	public synchronized BCHttpContext getHctx() {
		if (hctx == null)
			hctx = new BCHttpContext();
		return hctx;
	}

	/**
	 * After validRemoteUser has set factuserid, the typed password becomes the value the remote
	 * node's genVSign derives from its stored user password MD5(userName + password).
	 */
	public void renewPassword() {
		// Hashes twice. The inner MD5 is taken over factuserid followed by the password, and the
		// outer MD5 is taken over that hex result followed by factuserid. The method is not
		// idempotent: calling it a second time hashes the already derived value again.
		password = MD5.md5(MD5.md5(factuserid + password) + factuserid);
	}

	public String getNodetype() {
		return nodetype;
	}

	public void setNodetype(String nodetype) {
		this.nodetype = nodetype;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFactuserid() {
		return factuserid;
	}

	public void setFactuserid(String factuserid) {
		this.factuserid = factuserid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSysuserid() {
		return sysuserid;
	}

	public void setSysuserid(String sysuserid) {
		this.sysuserid = sysuserid;
	}

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getClientkey() {
		return clientkey;
	}

	public void setClientkey(String clientkey) {
		this.clientkey = clientkey;
	}

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getMaxspace() {
		return maxspace;
	}

	public void setMaxspace(long maxspace) {
		this.maxspace = maxspace;
	}
}
