/*
 * Shared static helpers for a backup agent that acts as both client and server node. start
 * registers the dispatcher, the worker pools and the singleton background threads with
 * BackupStatus. getURL, the header builders and getVerifyHds produce the signed HTTP requests that
 * nodes exchange, and verify checks incoming requests against the same signature scheme. Plans,
 * client nodes and server nodes are cached in insertion-ordered maps that the find and list
 * methods fill lazily from files under WEB-INF/backups; pLock guards plans and nLock guards nodes.
 * The exec family runs command lines through ServerCommandLine only after checkAccess approves the
 * call stack.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.syletia.app.ztddbs.backups.threads.SapBackupDispatcher;
import org.syletia.app.ztddbs.backups.threads.SapBackupDownloadThread;
import org.syletia.app.ztddbs.backups.threads.SapBackupListGenerator;
import org.syletia.app.ztddbs.backups.threads.SapBackupLocalCacheThread;
import org.syletia.app.ztddbs.backups.threads.SapBackupPassiveChecker;
import org.syletia.app.ztddbs.backups.threads.SapBackupPassiveStatusUpdater;
import org.syletia.app.ztddbs.backups.threads.SapBackupUploaderThread;
import org.syletia.app.ztddbs.backups.threads.StopedThread;
import org.syletia.app.ztddbs.backups.threads.ZipWorker;

import zt.verip.commons.GlobalContext;
import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;
import zt.verip.commons.beans.BeanHelper;
import zt.verip.commons.codec.Base64;
import zt.verip.commons.codec.MD5;
import zt.verip.commons.codec.SHA1;
import zt.verip.commons.core.DataList;
import zt.verip.commons.core.DataMap;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XMLNode;
import zt.verip.commons.util.ZTCNode;
import zt.verip.web.core.Sys;
import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.defaultuser.User;

public final class Backup
{
	public static boolean sysstatus = true;

	/**
	 * Registers 30 threads with BackupStatus in all: the dispatcher, 15 download threads, 5
	 * uploaders, 5 list generators, then the passive checker, the passive status updater, the
	 * local cache thread and the zip worker.
	 */
	public static void start()
	{
		StopedThread t = SapBackupDispatcher.getInstance();
		BackupStatus.getInstance().addThread(t);

		// The pool sizes are fixed by these loop bounds; change them here to resize the download,
		// upload and list pools.
		for (int i = 0; i < 15; i++) {
			t = SapBackupDownloadThread.newThread();
			BackupStatus.getInstance().addThread(t);
		}

		for (int i = 0; i < 5; i++) {
			t = SapBackupUploaderThread.newThread();
			BackupStatus.getInstance().addThread(t);
		}

		for (int i = 0; i < 5; i++) {
			t = SapBackupListGenerator.newThread();
			BackupStatus.getInstance().addThread(t);
		}

		t = SapBackupPassiveChecker.getInstance();
		BackupStatus.getInstance().addThread(t);

		t = SapBackupPassiveStatusUpdater.getInstance();
		BackupStatus.getInstance().addThread(t);

		t = SapBackupLocalCacheThread.getInstance();
		BackupStatus.getInstance().addThread(t);
		
		t = ZipWorker.getInstance();
		BackupStatus.getInstance().addThread(t);
	}

	/**
	 * Copies every request header into a DataMap keyed by the upper-cased header name, so callers
	 * must look up upper-case keys; each value is read back through ctx.getHeader using the
	 * original name.
	 */
	public static DataMap getHdMap(VeripRequestContext ctx)
	{
		DataMap dm = new DataMap();

		Enumeration<?> hdks = ctx.getRequest().getHeaderNames();

		while (hdks.hasMoreElements()) {
			Object hdk = hdks.nextElement();

			// A null header name is not skipped; it becomes a null key with whatever getHeader
			// returns for null.
			String v = ctx.getHeader(hdk == null ? null : hdk.toString());
			dm.add(hdk == null ? null : hdk.toString().toUpperCase(), v);
		}

		return dm;
	}

	/**
	 * Matches clienttype ignoring case, so "Passive" counts; a null clienttype gives false.
	 */
	public final static boolean isPassive(BackupServerNode n)
	{
		return "passive".equalsIgnoreCase(n.clienttype);
	}

	public final static boolean isUpload(BackupServerNode n)
	{
		return "upload".equalsIgnoreCase(n.clienttype);
	}

	public static String getURL(BackupServerNode node, String uri)
	{
		String s = "";

		if (node.isSsl()) {
			s += "https://";
		} else {
			s += "http://";
		}

		s += node.getHost();

		if (node.isSsl()) {
			if (node.getPort() != 443) {
				s += ":" + node.getPort();
			}
		} else {
			if (node.getPort() != 80) {
				s += ":" + node.getPort();
			}
		}

		// Puts exactly one slash between host and a relative uri; a uri that already starts with
		// "/" is appended unchanged.
		if (!uri.startsWith("/")) {
			s += "/" + uri;
		} else {
			s += uri;
		}

		return s;
	}

	/**
	 * Flattens a directory path into a name by replacing each of sixteen separator and special
	 * characters with an underscore; spaces and letters stay. For example, C:\data\db.1 becomes
	 * C__data_db_1. Distinct paths can give the same name, and splitDirMap uses this name as its
	 * key.
	 */
	public static String getDnd(String dn)
	{
		String dnd = dn;

		dnd = StringHelper.$replace(dnd, "/", "_");
		dnd = StringHelper.$replace(dnd, "\\", "_");
		dnd = StringHelper.$replace(dnd, ".", "_");
		dnd = StringHelper.$replace(dnd, ":", "_");
		dnd = StringHelper.$replace(dnd, "~", "_");
		dnd = StringHelper.$replace(dnd, "#", "_");
		dnd = StringHelper.$replace(dnd, "@", "_");
		dnd = StringHelper.$replace(dnd, "%", "_");
		dnd = StringHelper.$replace(dnd, "*", "_");
		dnd = StringHelper.$replace(dnd, "^", "_");
		dnd = StringHelper.$replace(dnd, "+", "_");
		dnd = StringHelper.$replace(dnd, "|", "_");
		dnd = StringHelper.$replace(dnd, "{", "_");
		dnd = StringHelper.$replace(dnd, "[", "_");
		dnd = StringHelper.$replace(dnd, "}", "_");
		dnd = StringHelper.$replace(dnd, "]", "_");

		return dnd;
	}

	/**
	 * Describes one backup file as EX_ZTB_FILE_* header values: type 0 for a directory and 1
	 * otherwise, index, record and plan ids, Base64 of the relative path, of the root dir and of
	 * its getDnd name, then size, times, the local file's read, execute, write and hidden flags,
	 * and the mirror mode. An exception inside the try stops filling and returns the entries
	 * gathered so far.
	 */
	public static HashMap<String, String> getFileHeader(BackupPlanExecuteRecord record, BackupFile bf)
	{
		HashMap<String, String> hds = new HashMap<String, String>();
		// Resolved before the try block, so a failure here reaches the caller instead of producing
		// a partial map.
		File f = record.getFile(bf);

		try {
			String dn = record.getRoot(bf);
			String dnd = getDnd(dn);

			hds.put("EX_ZTB_FILE_TYPE", ((f.isDirectory() ? 0 : 1) + ""));
			hds.put("EX_ZTB_FILE_INDEX", (bf.index + ""));
			hds.put("EX_ZTB_FILE_RECORDID", (record.getRecordid() + ""));
			hds.put("EX_ZTB_FILE_PLANID", (record.getPlanid() + ""));
			hds.put("EX_ZTB_FILE_PATH", Base64.encode(bf.relpath, "utf-8"));
			hds.put("EX_ZTB_FILE_DIR", Base64.encode(dn, "utf-8"));
			hds.put("EX_ZTB_FILE_DIRNAME", Base64.encode(dnd, "utf-8"));
			hds.put("EX_ZTB_FILE_SIZE", (bf.length + ""));
			hds.put("EX_ZTB_FILE_MODIFY", (bf.lastmodify + ""));
			hds.put("EX_ZTB_FILE_CREATE", (bf.createdate + ""));
			hds.put("EX_ZTB_FILE_CANREAD", (f.canRead() + ""));
			hds.put("EX_ZTB_FILE_EXECUTED", (f.canExecute() + ""));
			hds.put("EX_ZTB_FILE_CANWRITE", (f.canWrite() + ""));
			hds.put("EX_ZTB_FILE_HIDE", (f.isHidden() + ""));
			hds.put("EX_ZTB_FILE_MIRROR", (bf.getMirror() + ""));
		} catch (Throwable tx) {
		}

		return hds;
	}

	/**
	 * Returns the rawname directory only when the file's mirror mode is 1 and rawname is
	 * non-empty, and creates that directory if it is missing; otherwise it returns null. The
	 * mkdirs result is not checked, so the returned directory may still not exist.
	 */
	public static File getMirrorRoot(BackupFile bf)
	{
		if ((bf.getMirror() == 1) && (bf.rawname != null) && !"".equals(bf.rawname)) {
			File f = new File(bf.rawname);

			if (!f.isDirectory()) {
				f.mkdirs();
			}

			return f;
		}

		return null;
	}

	/**
	 * Resolves the relative path under the mirror root; returns null whenever getMirrorRoot does,
	 * for example when mirror mode is not 1.
	 */
	public static File getMirrorFile(BackupFile bf)
	{
		File root = getMirrorRoot(bf);

		if (root != null) {
			return new File(root, bf.relpath);
		}

		return null;
	}

	/**
	 * Same as the BackupFile variant but without the mirror-mode check; only a null or empty
	 * rawname gives null.
	 */
	public static File getMirrorRoot(String rawname)
	{
		if (rawname == null || "".equals(rawname)) {
			return null;
		}

		File f = new File(rawname);

		if (!f.isDirectory()) {
			f.mkdirs();
		}

		return f;
	}

	public static File getMirrorFile(String rawname, String relpath)
	{
		File root = getMirrorRoot(rawname);

		if (root != null) {
			return new File(root, relpath);
		}

		return null;
	}

	/**
	 * Puts the getFileHeader entries on an outgoing request, in HashMap iteration order, which is
	 * unspecified.
	 */
	public static void setFile(HTTPBuilder hb, BackupPlanExecuteRecord n, BackupFile t)
	{
		HashMap<String, String> hds = getFileHeader(n, t);
		Set<String> ks = hds.keySet();

		for (String k : ks) {
			hb.header(k, hds.get(k));
		}
	}

	/**
	 * Server-side counterpart: adds the same header set to the HTTP response so the receiving node
	 * sees identical metadata.
	 */
	public static void setFile(VeripRequestContext ctx, BackupPlanExecuteRecord n, BackupFile t)
	{
		HashMap<String, String> hds = getFileHeader(n, t);
		Set<String> ks = hds.keySet();

		for (String k : ks) {
			ctx.getResponse().addHeader(k, hds.get(k));
		}
	}

	public static boolean isLocal(BackupServerNode s)
	{
		if (s.getId().equals(BackupConfig.getConfig().getNodeid())) {
			String host = s.getHost();

			if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the input to both outputs in chunks of buffersize until read returns -1, skipping
	 * zero-length reads. Both outputs are flushed at the end, but no stream is closed, so closing
	 * is left to the caller.
	 */
	public static void copy(InputStream in, OutputStream out, OutputStream cout, int buffersize)
		throws IOException
	{
		byte[] buf = new byte[buffersize];

		for (int len = in.read(buf); len >= 0; len = in.read(buf)) {
			if (len > 0) {
				out.write(buf, 0, len);
				cout.write(buf, 0, len);
			}
		}

		out.flush();
		cout.flush();
	}

	/**
	 * Same copy loop, and it also reports each chunk's length to bf.appendSend, so the file's sent
	 * count grows while the data flows.
	 */
	public static void copy(InputStream in, OutputStream out, OutputStream cout, int buffersize, BackupFile bf)
		throws IOException
	{
		byte[] buf = new byte[buffersize];

		for (int len = in.read(buf); len >= 0; len = in.read(buf)) {
			if (len > 0) {
				out.write(buf, 0, len);
				cout.write(buf, 0, len);
				bf.appendSend(len);
			}
		}

		out.flush();
		cout.flush();
	}

	public final static int BUFFER_SIZE = 4096;
	public final static String FILE_TRANSSIZE = "ZTB_FILE_TRANSSIZE";
	/**
	 * Agent endpoints sit under sapbackupagent.oms and passive endpoints under
	 * sapbackuppassive.oms, each chosen by omsv; getURL adds the scheme, host and port in front.
	 */
	public final static String URI_UPLOAD = "/sapbackupagent.oms?omsv=upload";
	public final static String URI_UPLOADCONFIG = "/sapbackupagent.oms?omsv=uploadconfig";
	public final static String URI_CHECK = "/sapbackupagent.oms?omsv=check";
	public final static String URI_UVERIFY = "/sapbackupagent.oms?omsv=validuser";
	public final static String URI_LISTBAKS = "/sapbackupagent.oms?omsv=listdirbyclientnode";
	public final static String URI_DOWNLOADBAKS = "/sapbackupagent.oms?omsv=downloadbyclientnode";
	public final static String URI_CHECKMODIFYLIST = "/sapbackupagent.oms?omsv=checkmodifylist";
	public final static String URI_DOWNLOAD = "/sapbackuppassive.oms?omsv=download";
	public final static String URI_DOWNLOADLIST = "/sapbackuppassive.oms?omsv=downloadlist";
	public final static String URI_DOWNLOADCONFIG = "/sapbackuppassive.oms?omsv=downloadconfig";
	public final static String URI_LISTPLAN = "/sapbackuppassive.oms?omsv=getbackups";
	public final static String URI_UPDATESTATUSBAT = "/sapbackuppassive.oms?omsv=setstatusbat";

	public final static String EXE_PROCESSING = "processing";
	public final static String EXE_READY = "ready";
	public final static String EXE_FINISH = "finish";
	/**
	 * Besides serving as a status value, MARGINED names the record directory that
	 * getClientNodeUsed skips.
	 */
	public final static String MARGINED = "margined";

	/**
	 * Builds the authentication headers: a request id of current millis, an underscore and 10
	 * random characters, this node's id, the given type, the remote factuserid, and a sign
	 * computed by MD5 over rid + factuserid + node password + local node id. The receiver
	 * recomputes the sign as MD5(rid + userName + MD5(passWord + userName) + nid). The two match
	 * only if factuserid equals the remote userName and the stored node password equals that inner
	 * MD5 value.
	 */
	public static HashMap<String, String> getVerifyHds(BackupServerNode node, String type)
	{
		BackupConfig bc = BackupConfig.getConfig();
		HashMap<String, String> hds = new HashMap<String, String>();
		// The format is <millis>_<10 chars>; verify reads the millis back to enforce its
		// five-minute window.
		String rid = (System.currentTimeMillis() + "_" + ZT.getRandomString(10));

		hds.put("EX_ZTB_RID", rid);
		hds.put("EX_ZTB_NODEID", bc.getNodeid());
		hds.put("EX_ZTB_TYPE", type);
		hds.put("EX_ZTB_USERID", node.getFactuserid());
		hds.put("EX_ZTB_SIGN", MD5.md5(rid + node.getFactuserid() + node.getPassword() + bc.getNodeid()));

		return hds;
	}

	/**
	 * Attaches the getVerifyHds headers to an outgoing request; each call produces a new request
	 * id.
	 */
	public static void setVerify(HTTPBuilder hb, BackupServerNode n, String t)
	{
		HashMap<String, String> hds = getVerifyHds(n, t);
		Set<String> ks = hds.keySet();

		for (String k : ks) {
			hb.header(k, hds.get(k));
		}
	}

	/**
	 * Returns true when no user implementation is configured, when it is the built-in default User
	 * class, or when the lookup throws; only a different configured class gives false.
	 */
	public static boolean isDefaultUser()
	{
		try {
			Class<?> uc = GlobalContext.getInstance().getUserSupport().getUserImpl();

			if ((uc == null) || "zt.verip.web.core.defaultuser.User".equals(uc.getName())) {
				return true;
			}

			return false;
		} catch (Throwable tx) {
		}

		return true;
	}

	/**
	 * Calls the configured user class's findByPrimaryKey through reflection as a static method and
	 * ignores any failure. If that yields nothing, it falls back to the default
	 * User.findByPrimaryKey, so null means neither source knows the uid.
	 */
	public static Object getUser(String uid)
	{
		Object user = null;

		try {
			Class<?> uc = GlobalContext.getInstance().getUserSupport().getUserImpl();

			if (uc != null) {
				Method m = uc.getMethod("findByPrimaryKey", new Class[] { String.class });
				user = m.invoke(uc, new Object[] { uid });
			}
		} catch (Throwable tx) {
		}

		if (user == null) {
			user = User.findByPrimaryKey(uid);
		}

		return user;
	}

	/**
	 * Looks up the user the same way getUser does, then signs with MD5(rid + userName +
	 * MD5(passWord + userName) + nid) using the bean's userName and passWord properties. It
	 * returns null for an unknown uid, and verify's equalsIgnoreCase then rejects the request.
	 */
	public static String genVSign(String uid, String rid, String nid)
    {
    	Object user = null;

		try {
			Class<?> uc = GlobalContext.getInstance().getUserSupport().getUserImpl();

			if (uc != null) {
				Method m = uc.getMethod("findByPrimaryKey", new Class[] { String.class });
				user = m.invoke(uc, new Object[] { uid });
			}
		} catch (Throwable tx) {
		}

		if (user == null) {
			user = User.findByPrimaryKey(uid);
		}

		if (user == null) {
			return null;
		}

		String userName = BeanHelper.get(user, "userName").toString();
		String passWord = BeanHelper.get(user, "passWord").toString();
		return MD5.md5(rid + userName + MD5.md5(passWord + userName) + nid);
    }

	/**
	 * Accepts a request only if sign, uid and rid are non-empty, RandomIDManager accepts the rid,
	 * its timestamp lies within five minutes of now, and the sign matches genVSign. Type "server"
	 * resolves nodeid among the server nodes. Any other type resolves a client node and also
	 * requires uid to be that client's sysuserid or "admin". Any exception, such as an unknown
	 * node id that leaves node null, gives false.
	 */
	public static boolean verify(VeripRequestContext ctx)
	{
		try {
			String rid = ctx.getHeader("EX_ZTB_RID");
			String nodeid = ctx.getHeader("EX_ZTB_NODEID");
			String uid = ctx.getHeader("EX_ZTB_USERID");
			String sign = ctx.getHeader("EX_ZTB_SIGN");
			String type = ctx.getHeader("EX_ZTB_TYPE");

			if ((sign == null) || "".equals(sign)) {
				return false;
			}

			if ((uid == null) || "".equals(uid)) {
				return false;
			}

			if ((rid == null) || "".equals(rid)) {
				return false;
			}

			if (!RandomIDManager.getInstance().validRID(rid)) {
				return false;
			}

			// The request id starts with the sender's timestamp; reject anything older than five minutes
			String[] rids = rid.split("_", 2);
			long time = ZT.parseLong(rids[0]);
			long now = System.currentTimeMillis();

			// For example, a rid stamped six minutes earlier differs by 360000 ms, above the
			// 300000 limit, and is rejected; the absolute value also rejects a sender clock more
			// than five minutes ahead.
			if (Math.abs(now - time) > (60 * 5 * 1000)) {
				return false;
			}

			BackupServerNode node = null;

			if ("server".equals(type)) {
				node = findServerNode(nodeid);
			} else {
				node = findClientNode(nodeid);

				if (!uid.equals(node.getSysuserid()) && !"admin".equals(uid)) {
					return false;
				}
			}

			// Signs with the resolved node's stored id, which plays the part of the local node id
			// that the sender hashed last.
			String vsign = genVSign(uid, rid, node.getId());
			node = null;

			return sign.equalsIgnoreCase(vsign);
		} catch (Throwable tx) {
		}

		return false;
	}

	/**
	 * Keeps per-file markers under filetemprecords/<node id>/, one file per record, directory and
	 * relative path. Each marker is named by SHA1 of recordid-dir-relpath and holds
	 * "length:lastmod:"; planid is accepted but is not part of the name. All three methods
	 * synchronize on the Server class, so creating, comparing and deleting never interleave.
	 */
	public static class Server
	{
		/**
		 * Replaces any existing marker with the given length and modification time; every error is
		 * swallowed, so a failed write leaves no marker.
		 */
		public synchronized static void createProcessingFileRecord(BackupServerNode n,
			String planid, String recordid, String dir, String relpath, long length, long lastmod)
		{
			try {
				File filerecorddir = Backup.getFile("filetemprecords/" + n.getId() + "/");

				if (!filerecorddir.isDirectory()) {
					filerecorddir.mkdirs();
				}

				String filemd = SHA1.sha1(recordid + "-" + dir + "-" + relpath);
				File file = new File(filerecorddir, filemd);

				if (file.exists()) {
					file.delete();
				}

				String data = length + ":" + lastmod + ":";

				IO.saveString(file, data, "utf-8");
			} catch (Throwable tx) {
			}
		}

		/**
		 * True only when a marker exists and both stored numbers equal the arguments. For example,
		 * a stored "1024:1700:" gives true for length 1024 and lastmod 1700, and false for length
		 * 2048. A missing directory, a missing marker or any exception while reading gives false.
		 */
		public synchronized static boolean isSameFileRecord(BackupServerNode n,
			String planid, String recordid, String dir, String relpath, long length, long lastmod)
		{
			try {
				File filerecorddir = Backup.getFile("filetemprecords/" + n.getId() + "/");

				if (!filerecorddir.isDirectory()) {
					return false;
				}

				String filemd = SHA1.sha1(recordid + "-" + dir + "-" + relpath);
				File file = new File(filerecorddir, filemd);

				if (!file.exists()) {
					return false;
				}

				String data = IO.read(file);
				String[] ds = data.split(":");
				long len = ZT.parseLong(ds[0]);
				long lm = ZT.parseLong(ds[1]);

				if ((len != length) || (lm != lastmod)) {
					return false;
				}

				return true;
			} catch (Throwable tx) {
			}

			return false;
		}

		/**
		 * Removes the marker if it exists; an absent marker or an error leaves nothing to do.
		 */
		public synchronized static void deleteProcessingFileRecord(BackupServerNode n,
			String planid, String recordid, String dir, String relpath)
		{
			try {
				File filerecorddir = Backup.getFile("filetemprecords/" + n.getId() + "/");
				String filemd = SHA1.sha1(recordid + "-" + dir + "-" + relpath);
				File file = new File(filerecorddir, filemd);

				if (file.exists()) {
					file.delete();
				}
			} catch (Throwable tx) {
			}
		}
	}

	/**
	 * Insertion-ordered caches keyed by id. The find methods add entries lazily; entries leave
	 * only through the delete methods or, for nodes, a key and id mismatch.
	 */
	private static LinkedHashMap<String, BackupClient> clients = new LinkedHashMap<String, BackupClient>();

	private static LinkedHashMap<String, BackupServer> servers = new LinkedHashMap<String, BackupServer>();

	private static LinkedHashMap<String, BackupPlan> plans = new LinkedHashMap<String, BackupPlan>();

	/**
	 * Guards the clients and servers maps; pLock guards plans.
	 */
	private static Object nLock = new Object();

	private static Object pLock = new Object();

	/**
	 * Loads every file under plans into the cache through findPlan, since file names are plan ids,
	 * then returns a sorted snapshot of all cached plans. findPlan takes pLock again, which Java's
	 * reentrant monitors allow.
	 */
	public static DataList<BackupPlan> listPlans()
	{
		synchronized (pLock) {
			File plan = getFile("/plans");

			if (plan.exists() && plan.isDirectory()) {
				File[] fs = plan.listFiles();

				for (File f : fs) {
					findPlan(f.getName());
				}
			}

			DataList<BackupPlan> list = DataList.valueOf(plans);
			Collections.sort(list);

			return list;
		}
	}

	/**
	 * Removes the cache entry only when the plan file exists and is deleted in the same step; a
	 * cached plan with no file stays cached.
	 */
	public static void deletePlan(String id)
	{
		synchronized (pLock) {
			File plan = getFile("/plans/" + id);

			if (plan.exists() && plan.isFile()) {
				plan.delete();
				plans.remove(id);
			}
		}
	}

	/**
	 * Same rule as deletePlan, applied to server node files and the servers cache under nLock.
	 */
	public static void deleteServer(String id)
	{
		synchronized (nLock) {
			File server = getFile("/servers/" + id);

			if (server.exists() && server.isFile()) {
				server.delete();
				servers.remove(id);
			}
		}
	}

	/**
	 * Same rule for client node files and the clients cache.
	 */
	public static void deleteClient(String id)
	{
		synchronized (nLock) {
			File client = getFile("/clients/" + id);

			if (client.exists() && client.isFile()) {
				client.delete();
				clients.remove(id);
			}
		}
	}

	/**
	 * Fills the cache from the servers directory like listPlans does, but returns the cache order
	 * unsorted.
	 */
	public static DataList<BackupServer> listServers()
	{
		synchronized (nLock) {
			File dir = getFile("/servers");

			if (dir.exists() && dir.isDirectory()) {
				File[] fs = dir.listFiles();

				for (File f : fs) {
					findServerNode(f.getName());
				}
			}

			return DataList.valueOf(servers);
		}
	}

	/**
	 * Counts files in the clients directory directly and does not touch the cache, so the result
	 * can differ from listClients().size().
	 */
	public static int listClientsCount()
	{
		synchronized (nLock) {
			File dir = getFile("/clients");

			if (dir.exists() && dir.isDirectory()) {
				File[] fs = dir.listFiles();

				if (fs != null) {
					return fs.length;
				}
			}

			return 0;
		}
	}

	/**
	 * Loads every client file into the cache, then returns every cached client in insertion order.
	 */
	public static DataList<BackupClient> listClients()
	{
		synchronized (nLock) {
			File dir = getFile("/clients");

			if (dir.exists() && dir.isDirectory()) {
				File[] fs = dir.listFiles();

				for (File f : fs) {
					findClientNode(f.getName());
				}
			}

			return DataList.valueOf(clients);
		}
	}

	/**
	 * Refreshes the cache like listClients, then keeps only the clients whose sysuserid equals
	 * uid; uid must not be null.
	 */
	public static DataList<BackupClient> listMyClients(String uid)
	{
		synchronized (nLock) {
			File dir = getFile("/clients");

			if (dir.exists() && dir.isDirectory()) {
				File[] fs = dir.listFiles();

				for (File f : fs) {
					findClientNode(f.getName());
				}
			}

			DataList<BackupClient> cs = DataList.valueOf(clients);
			DataList<BackupClient> my = new DataList<BackupClient>();

			for (BackupClient c : cs) {
				if (uid.equals(c.getSysuserid())) {
					my.add(c);
				}
			}

			return my;
		}
	}

	/**
	 * Cache-first lookup. A miss loads through BackupPlan.findNode and caches only non-null
	 * results, so an unknown id is looked up again on every call.
	 */
	public static BackupPlan findPlan(String planid)
	{
		if (planid == null || "".equals(planid)) {
			return null;
		}

		synchronized (pLock) {
			BackupPlan plan = null;

			if (plans.containsKey(planid)) {
				plan = plans.get(planid);
			} else {
				plan = BackupPlan.findNode(planid);

				if (plan != null) {
					plans.put(planid, plan);
				}
			}

			return plan;
		}
	}

	/**
	 * Like findPlan, except that a cached client whose own id no longer equals its key is dropped
	 * and reloaded through BackupClient.findNode.
	 */
	public static BackupClient findClientNode(String nodeid)
	{
		if (nodeid == null || "".equals(nodeid)) {
			return null;
		}

		synchronized (nLock) {
			BackupClient bc = null;

			if (clients.containsKey(nodeid)) {
				bc = clients.get(nodeid);

				if (!nodeid.equals(bc.getId())) {
					clients.remove(nodeid);
					bc = null;
				}
			}

			if (bc == null) {
				bc = BackupClient.findNode(nodeid);

				if (bc != null) {
					clients.put(nodeid, bc);
				}
			}

			return bc;
		}
	}

	/**
	 * Server-node version of findClientNode, with the same check that the key and id still match.
	 */
	public static BackupServer findServerNode(String nodeid)
	{
		if (nodeid == null || "".equals(nodeid)) {
			return null;
		}

		synchronized (nLock) {
			BackupServer bc = null;

			if (servers.containsKey(nodeid)) {
				bc = servers.get(nodeid);

				if (!nodeid.equals(bc.getId())) {
					servers.remove(nodeid);
					bc = null;
				}
			}

			if (bc == null) {
				bc = BackupServer.findNode(nodeid);

				if (bc != null) {
					servers.put(nodeid, bc);
				}
			}

			return bc;
		}
	}

	/**
	 * Maps a relative path into app.path/WEB-INF/backups after removing "$", "#", "~" and ".."
	 * substrings, and creates the parent directory. For example, "../plans/p1" becomes "/plans/p1"
	 * and resolves inside the backups directory.
	 */
	public static File getFile(String subdirs)
	{
		subdirs = StringHelper.$replace(subdirs, "$", "");
		subdirs = StringHelper.$replace(subdirs, "#", "");
		subdirs = StringHelper.$replace(subdirs, "~", "");
		subdirs = StringHelper.$replace(subdirs, "..", "");

		File file = new File(Sys.get("app.path"), "WEB-INF/backups/" + subdirs);

		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		return file;
	}

	/**
	 * The cache directory is caches, two levels above app.path; it is created on each call if
	 * missing.
	 */
	public static File getCacheFileDir()
	{
		File dir = new File(Sys.get("app.path"), "../../caches/");

		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * Cache files are named by the decimal id, so each id maps to exactly one file.
	 */
	public static File getCacheFile(long id)
	{
		return new File(getCacheFileDir(), (id + ""));
	}

	public static void log(String op, Object data)
	{
		Sys.loga(op, data);
	}

	public static void log(Object data)
	{
		Sys.loga(data);
	}

	/**
	 * Logs a RuntimeException carrying the path so that every directory deletion leaves its call
	 * stack in the log, then deletes recursively. Errors are swallowed, so part of the tree can
	 * remain.
	 */
	public static void deleteDir(File dir)
	{
		RuntimeException re = new RuntimeException("Generate Delete Operation StackTrace! " + dir.getPath());
		log("删除目录", re);

		try {
			deleteDirPri(dir);
		} catch (Throwable tx) {
		}
	}

	/**
	 * Logs the call stack the same way, then deletes only an existing regular file and ignores
	 * directories.
	 */
	public static void deleteFile(File file)
	{
		RuntimeException re = new RuntimeException("Generate Delete Operation StackTrace! " + file.getPath());
		log("删除文件", re);

		try {
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		} catch (Throwable tx) {
		}
	}

	/**
	 * Depth-first: children go before their directory, because File.delete removes only empty
	 * directories.
	 */
	private static void deleteDirPri(File dir)
	{
		File[] fs = dir.listFiles();

		for (File f : fs) {
			if (f.isDirectory()) {
				deleteDirPri(f);
			} else {
				f.delete();
			}
		}

		dir.delete();
	}

	/**
	 * Removes empty directories bottom-up; any directory still holding a regular file survives
	 * along with its ancestors. If dir is a regular file, listFiles returns null and the file
	 * itself is deleted.
	 */
	public static void deleteEmptyDir(File dir)
	{
		File[] fs = dir.listFiles();

		if (fs != null) {
			for (File f : fs) {
				if (f.isDirectory()) {
					deleteEmptyDir(f);
				}
			}
		}

		// Listed again because deleting children above may have just emptied this directory.
		fs = dir.listFiles();

		if ((fs == null) || (fs.length == 0)) {
			try {
				dir.delete();
			} catch (Throwable tx) {
			}
		}
	}

	/**
	 * Sorts the array in place; a null array is left as is.
	 */
	public static void sortFiles(File[] fs)
	{
		if (fs == null) {
			return;
		}

		// Newest first
		Arrays.sort(fs, new Comparator<File>() {
				public int compare(File o1, File o2)
				{
					return Long.compare(o2.lastModified(), o1.lastModified());
				}
			});
	}

	/**
	 * Splits a comma- or newline-separated list into a map from getDnd name to trimmed path,
	 * skipping blank entries and keeping first-seen order. For example, "/data, /logs\n" gives
	 * {_data=/data, _logs=/logs}. Two paths with the same getDnd name keep the first position and
	 * the later path.
	 */
	public static LinkedHashMap<String, String> splitDirMap(String dirlists)
	{
		LinkedHashMap<String, String> dirs = new LinkedHashMap<String, String>();

		if ((dirlists == null) || "".equals(dirlists.trim())) {
			return dirs;
		}

		dirlists = StringHelper.$replace(dirlists, "\n", ",");

		String[] tmpdirs = dirlists.trim().split(",");

		for (int i = 0; i < tmpdirs.length; i++) {
			if ((tmpdirs[i] == null) || "".equals(tmpdirs[i].trim())) {
				continue;
			}

			dirs.put(getDnd(tmpdirs[i].trim()), tmpdirs[i].trim());
		}

		return dirs;
	}

	/**
	 * Both one-argument forms pass appenderr false, so any text collected into the buffer is
	 * dropped.
	 */
	public static String cmd(String line)
	{
		return exec(line, false);
	}

	public static String exec(String line)
	{
		return exec(line, false);
	}

	/**
	 * Classes whose frames let checkAccess pass when found as the outermost app caller.
	 */
	private static String[] allows = new String[] {
			"org.syletia.app.ztddbs.backups.core.Backup",
			"org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord",
			"org.syletia.app.ztddbs.backups.threads.SapBackupDispatcher",
			"org.syletia.app.ztddbs.backups.threads.SapBackupListGenerator",
			"org.syletia.app.ztddbs.backups.threads.ZipWorker"
	    };

	// Only lets command execution through when the caller chain comes from the allowed backup classes;
	// Backup's own frames do not count, so a caller from outside that calls exec directly is refused
	public static void checkAccess()
	{
		try {
			Throwable st = new Throwable();
			StackTraceElement[] ste = st.getStackTrace();
			String lastsap = null;
			StackTraceElement last = null;

			// Walks outward from the innermost frame while the frames belong to the app package,
			// recording the outermost such class other than Backup; the first frame outside the
			// package ends the walk.
			for (StackTraceElement te : ste) {
				if (te.getClassName().startsWith("org.syletia.app.ztddbs.")) {
					last = te;
					if (!Backup.class.getName().equals(te.getClassName())) {
						lastsap = te.getClassName();
					}
				} else {
					break;
				}
			}

			for (String allow : allows) {
				if (allow.equals(lastsap)) {
					return;
				}
			}

			// Otherwise judges the outermost frame of the whole stack, the thread's entry point,
			// so work running on threads started from the core or threads packages is allowed.
			last = ste[ste.length - 1];

			String cname = last.getClassName();

			if (cname.startsWith("org.syletia.app.ztddbs.backups.core.") ||
			    cname.startsWith("org.syletia.app.ztddbs.backups.threads.")) {
				return;
			}
		} catch (Throwable tx) {
		}

		// Reached when neither rule matched or when any check threw.
		throw new VeripException("Not Allow Access SAP APIs!");
	}

	/**
	 * Runs line through ServerCommandLine, which fills sb as a second channel next to the returned
	 * text. With appenderr and a non-empty sb, the result is the output, a newline, then the sb
	 * text.
	 */
	public static String exec(String line, boolean appenderr)
	{
		checkAccess();

		StringBuffer sb = new StringBuffer();
		String s = new ServerCommandLine(line, line)
				.execute(sb, null);

		if ((sb.length() > 0) && appenderr) {
			return s + "\n" + sb;
		}

		return s;
	}

	/**
	 * Same as exec, but runs in the given working directory.
	 */
	public static String exec(String line, boolean appenderr, String dir)
	{
		checkAccess();
		StringBuffer sb = new StringBuffer();

		String s = new ServerCommandLine(line, line)
				.setExecdir(dir)
				.execute(sb, null);

		if ((sb.length() > 0) && appenderr) {
			return s + "\n" + sb;
		}

		return s;
	}

	/**
	 * Same as the directory variant, but passes -1L as the extra execute argument.
	 */
	public static String execNoTimeout(String line, boolean appenderr, String dir)
	{
		checkAccess();

		StringBuffer sb = new StringBuffer();

		String s = new ServerCommandLine(line, line)
				.setExecdir(dir)
				.execute(sb, null, -1L);

		if ((sb.length() > 0) && appenderr) {
			return s + "\n" + sb;
		}

		return s;
	}

	/**
	 * Adds separate arguments through setArgs; otherwise it is identical to the three-argument
	 * execNoTimeout.
	 */
	public static String execNoTimeout(String line, String[] args, boolean appenderr, String dir)
	{
		checkAccess();

		StringBuffer sb = new StringBuffer();

		String s = new ServerCommandLine(line, line)
				.setExecdir(dir)
				.setArgs(args)
				.execute(sb, null, -1L);

		if ((sb.length() > 0) && appenderr) {
			return s + "\n" + sb;
		}

		return s;
	}

	/**
	 * Asks the remote validuser endpoint to check the stored username and password, signing as
	 * "server" for client-type nodes and as "client" otherwise. Success needs code 200 and a
	 * non-empty userName on the returned user tag. That name becomes the node's factuserid, which
	 * later signatures use. Any failure prints the stack trace and returns false.
	 */
	public static boolean validRemoteUser(BackupServerNode n)
	{
		try {
			String uri = getURL(n, URI_UVERIFY);
			HTTPBuilder hb = HTTPBuilder.get(uri);

			hb.addUrlPostData("userid", n.getUsername());
			hb.addUrlPostData("userpwd", n.getPassword());
			hb.addUrlPostData("targetnodeid", n.getId());

			setVerify(hb, n, "client".equals(n.getClienttype()) ? "server" : "client");

			String s = hb.getContent();
			ZTCNode cn = new ZTCNode(s);
			XMLNode un = cn.getEnode().getDataTag("user");
			String userid = un.sattr("userName");

			if ((userid == null) || "".equals(userid) || (cn.getCode() != 200)) {
				return false;
			}

			n.setFactuserid(userid);

			return true;
		} catch (Throwable tx) {
			tx.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns 200 without a request for a client node that is not passive, and for a server node
	 * that is passive or local. Otherwise it calls the remote check endpoint with 3000 connect and
	 * 10000 read timeouts, signed as "server" for client nodes and "client" for server nodes, and
	 * returns the remote code. The default 406 stays when the request or parsing throws.
	 */
	public static int checknode(BackupServerNode bc)
	{
		int code = 406;

		try {
			String vtype = "";

			if ("client".equals(bc.getNodetype())) {
				if (!isPassive(bc)) {
					return 200;
				}

				vtype = "server";
			} else {
				if (isPassive(bc)) {
					return 200;
				} else {
					if (isLocal(bc)) {
						return 200;
					}

					vtype = "client";
				}
			}

			HTTPBuilder up = HTTPBuilder.get(getURL(bc, URI_CHECK));
			up.setConnectTimeout(3000).setTimeout(10000);
			up.addUrlPostData("targetnodeid", bc.getId());

			setVerify(up, bc, vtype);
			up.setContext(bc.getHctx());

			String s = up.getContent();
			ZTCNode c = new ZTCNode(s);

			if (c.getCode() == 200) {
				code = 200;
			} else {
				code = c.getCode();
			}
		} catch (Throwable tx) {
		}

		return code;
	}

	/**
	 * Estimates storage used by a client id as twice the totalbytes of one execution record per
	 * plan directory under storagedir/<id>. It uses the plan's lastrun file if present, otherwise
	 * the planconfig file of the newest record directory that has one, skipping margined. For
	 * example, plans with totalbytes 100 and 50 give 300. An error stops the sum and returns what
	 * was added so far.
	 */
	public static long getClientNodeUsed(String id)
	{
		long used = 0;

		try {
			File root = new File(BackupConfig.getConfig().getStoragedir(), id);

			if (root.isDirectory()) {
				File[] plans = root.listFiles();

				for (File p : plans) {
					if (!p.isDirectory()) {
						continue;
					}
					File lr = new File(p, "sapbackup_lastrun.backupconfig");

					if (!lr.exists()) {
						File[] rcds = p.listFiles(new FileFilter() {
										public boolean accept(File pathname)
										{
											return pathname.isDirectory() && !MARGINED.equals(pathname.getName());
										}
									});

						// Sorted newest first so the break below picks the most recent record that
						// has a planconfig file.
						sortFiles(rcds);

						for (File rf : rcds) {
							File rfr = new File(rf, "sapbackup_planconfig.backupconfig");

							if (rfr.isFile()) {
								lr = rfr;

								break;
							}
						}
					}

					if (lr.exists()) {
						BackupPlanExecuteRecord r = new BackupPlanExecuteRecord(lr);
						used += (r.getTotalbytes() * 2);
					}
				}
			}
		} catch (Throwable tx) {
		}

		return used;
	}
}
