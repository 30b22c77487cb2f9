package org.syletia.app.ztddbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecordQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.BackupServerNode;

import zt.verip.commons.codec.Base64;
import zt.verip.commons.util.IO;
import zt.verip.web.core.defaultuser.User;

/**
 * One node that is its own storage node: its server node n1 points at a second loopback address, so
 * every node-to-node step goes over HTTP, while the storage side sees its own local client n1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NodeLinkTest {
	static Node n;
	/**
	 * Kept as text because it is sent as a form field.
	 */
	static String port;
	/**
	 * The stored password after a_ has derived it from secret. f_ sends this value back together
	 * with factuserid.
	 */
	static String renewed;

	@BeforeClass
	public static void start() throws Exception {
		n = new Node("127.0.0.2").launch().configure();
		port = n.port() + "";
	}

	@AfterClass
	public static void stop() {
		n.stop();
	}

	/** Posts as the remote node, signed the way the module signs for that node. */
	static Node.Answer signed(BackupServerNode as, String type, String action, String omsv, String... kv) throws Exception {
		// The finally block clears every extra header, including any the caller set beforehand,
		// such as EX_ZTB_FILE_INDEX in f_ or the upload headers from uploadDir. Those headers
		// therefore apply to exactly one request.
		n.headers.putAll(Backup.getVerifyHds(as, type));
		try {
			return n.post(action, omsv, kv);
		} finally {
			n.headers.clear();
		}
	}

	static String plan(String name, File src) throws Exception {
		assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", "name", name, "targetids", "n1", "dirlists", src.getPath())));
		String id = Backup.listPlans().stream().filter(p -> name.equals(p.getName())).findFirst().get().getId();
		// With no licence installed, startbackupplan answers 510 and queues nothing.
		assertEquals(510, Node.code(n.xml("sapbackup", "startbackupplan", "planid", id)));
		return id;
	}

	/** Queues the run that startbackupplan would have queued with a licence. */
	static BackupPlanExecuteRecord queue(String planid) {
		// Saves the record in ready state before adding it to the queue, which matches what a
		// licensed start would do.
		BackupPlanExecuteRecord r = new BackupPlanExecuteRecord(planid, 0);
		r.save("ready");
		BackupPlanExecuteQ.getInstance().addTask(r);
		return r;
	}

	static boolean finished(BackupPlanExecuteRecord r) {
		// A run counts as done once its record file exists under the plan's finished folder.
		return new File(n.app, "WEB-INF/backups/executes/" + r.getPlanid() + "/finished/" + r.getRecordid()).isFile();
	}

	@Test
	public void a_serverNodeIsSavedOnlyAfterTheRemoteNodeAcceptsItsUser() throws Exception {
		String[] node = { "id", "n1", "name", "storage", "host", "127.0.0.2", "port", port, "username", "admin", "clienttype",
				"upload" };
		// With the wrong password the remote node rejects the user and the save answers 403. With
		// secret it succeeds, sets factuserid to admin, and stores a derived password instead of
		// the one typed.
		assertEquals(403, Node.code(n.xml("sapbackup", "saveservernode", LocalBackupTest.cat(node, "password", "wrong"))));
		assertEquals(200, Node.code(n.xml("sapbackup", "saveservernode", LocalBackupTest.cat(node, "password", "secret"))));
		BackupServerNode s = Backup.findServerNode("n1");
		assertEquals("admin", s.getFactuserid());
		assertNotEquals("secret", s.getPassword());
		renewed = s.getPassword();
		assertEquals(200, Node.code(n.xml("sapbackup", "checknode", "id", "n1", "nodetype", "server")));
		assertTrue(n.xml("sapbackup", "servers", "x", "").contains("storage"));
	}

	@Test
	public void b_handshakeAcceptsSignedRequestsOnly() throws Exception {
		BackupServerNode s = Backup.findServerNode("n1");
		Map<String, String> hds = Backup.getVerifyHds(s, "client");
		n.headers.putAll(hds);
		// The same signed headers are accepted once; repeating them exactly gives 409. A fresh
		// signature with its first character changed also gets 409, and so does a request with the
		// signature removed.
		assertEquals(200, Node.code(n.xml("sapbackupagent", "check", "targetnodeid", "n1")));
		assertEquals(409, Node.code(n.xml("sapbackupagent", "check", "targetnodeid", "n1")));
		n.headers.putAll(Backup.getVerifyHds(s, "client"));
		n.headers.put("EX_ZTB_SIGN", "0" + hds.get("EX_ZTB_SIGN").substring(1));
		assertEquals(409, Node.code(n.xml("sapbackupagent", "check", "targetnodeid", "n1")));
		n.headers.remove("EX_ZTB_SIGN");
		assertEquals(409, Node.code(n.xml("sapbackupagent", "check", "targetnodeid", "n1")));
		n.headers.clear();
		// A correctly signed request that names target node n2 gets 405.
		assertEquals(405, Node.code(signed(s, "client", "sapbackupagent", "check", "targetnodeid", "n2").text()));
		// validuser returns the user element for the right password and 406 for a wrong one.
		String u = signed(s, "client", "sapbackupagent", "validuser", "userid", "admin", "userpwd", "secret", "targetnodeid",
				"n1").text();
		assertTrue(u, u.contains("code=\"200\"") && u.contains("<user userName=\"admin\""));
		assertEquals(406, Node.code(signed(s, "client", "sapbackupagent", "validuser", "userid", "admin", "userpwd", "nope",
				"targetnodeid", "n1").text()));
		// Unsigned headers that name an unknown node get 403.
		n.headers.put("EX_ZTB_NODEID", "unknown");
		n.headers.put("EX_ZTB_TYPE", "client");
		try {
			assertEquals(403, Node.code(n.xml("sapbackupagent", "validuser", "userid", "admin", "userpwd", "secret",
					"targetnodeid", "n1")));
		} finally {
			n.headers.clear();
		}
	}

	@Test
	public void c_runIsUploadedToTheStorageNodeAndServedBack() throws Exception {
		File src = n.dir("src1");
		IO.saveString(new File(src, "a.txt"), "alpha");
		IO.saveString(new File(src, "sub/b.txt"), "beta");
		// The run goes to the storage side over HTTP. Its files land in the record folder and the
		// margined folder, and the lastrun config names the record.
		String planid = plan("remote", src);
		BackupPlanExecuteRecord r = queue(planid);
		assertTrue(Node.await(() -> finished(r)));
		File plandir = new File(n.dir("store"), "n1/" + planid);
		String dir = Backup.getDnd(src.getCanonicalPath());
		assertEquals("beta", IO.read(new File(plandir, r.getRecordid() + "/" + dir + "/sub/b.txt")));
		assertEquals("alpha", IO.read(new File(plandir, "margined/" + dir + "/a.txt")));
		assertTrue(IO.read(new File(plandir, "sapbackup_lastrun.backupconfig")).contains(r.getRecordid()));

		// type server reads the stored run through the server node record and serves the files
		// back.
		String[] at = { "type", "server", "nodeid", "n1", "planid", planid, "recordid", r.getRecordid() };
		String x = n.xml("sapbackup", "listbackupfiless", LocalBackupTest.cat(at, "path", dir));
		assertTrue(x, x.contains("<record name=\"" + r.getRecordid() + "\">") && x.contains("name=\"a.txt\">a.txt</file>"));
		assertEquals("beta", n.post("sapbackup", "downloadbackupfiless", LocalBackupTest.cat(at, "path", dir + "/sub", "dirname",
				"b.txt")).text());
	}

	@Test
	public void d_interruptedUploadResumesWhereItStopped() throws Exception {
		BackupServerNode s = Backup.findServerNode("n1");
		Map<String, String> file = new HashMap<String, String>();
		file.put("EX_ZTB_FILE_TYPE", "1");
		file.put("EX_ZTB_FILE_PLANID", "backup_9");
		file.put("EX_ZTB_FILE_RECORDID", "br_resume");
		file.put("EX_ZTB_FILE_PATH", Base64.encode("big.bin", "utf-8"));
		file.put("EX_ZTB_FILE_DIRNAME", Base64.encode("d", "utf-8"));
		file.put("EX_ZTB_FILE_SIZE", "10");
		file.put("EX_ZTB_FILE_MODIFY", "1700000000000");
		// Content-Length says 10, but only 01234 is sent before the output is shut down, so the
		// upload arrives cut and must not get a 200.
		StringBuilder req = new StringBuilder("POST /sapbackupagent.oms?omsv=upload HTTP/1.1\r\nHost: x\r\nContent-Length: 10\r\n");
		file.forEach((k, v) -> req.append(k).append(": ").append(v).append("\r\n"));
		Backup.getVerifyHds(s, "client").forEach((k, v) -> req.append(k).append(": ").append(v).append("\r\n"));
		try (Socket cut = new Socket("127.0.0.2", n.port())) {
			OutputStream out = cut.getOutputStream();
			out.write((req + "\r\n01234").getBytes(StandardCharsets.UTF_8));
			out.flush();
			cut.shutdownOutput();
			String answer = new String(cut.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer, !answer.startsWith("HTTP/1.1 200"));
		}
		// The entry matches the upload headers: type 1, folder d, path big.bin, the same
		// modification time, and length 10. checkmodifylist answers 0:0-5 for the half-sent file
		// and 1 once the file is complete.
		String list = "<c><f t=\"1\" dn=\"d\" p=\"big.bin\" m=\"1700000000000\" l=\"10\"/></c>";
		assertEquals("0:0-5", signed(s, "client", "sapbackupagent", "checkmodifylist", "planid", "backup_9", "recordid",
				"br_resume", "xml", list).text());

		n.headers.putAll(file);
		// Sends the remaining five bytes, 56789, with ZTB_FILE_TRANSSIZE 5, and the stored file
		// becomes 0123456789.
		n.headers.put("ZTB_FILE_TRANSSIZE", "5");
		n.headers.putAll(Backup.getVerifyHds(s, "client"));
		Node.Answer a = n.send("/sapbackupagent.oms?omsv=upload", "application/octet-stream", "56789".getBytes());
		n.headers.clear();
		assertEquals(200, Node.code(a.text()));
		assertEquals("0123456789", IO.read(new File(n.dir("store"), "n1/backup_9/br_resume/d/big.bin")));
		assertEquals("1", signed(s, "client", "sapbackupagent", "checkmodifylist", "planid", "backup_9", "recordid",
				"br_resume", "xml", list).text());
		// A type 0 upload creates a folder, made, under the same record.
		assertEquals(200, uploadDir("made").status);
		assertTrue(new File(n.dir("store"), "n1/backup_9/br_resume/d/made").isDirectory());
	}

	/**
	 * Puts the upload headers into n.headers, and signed() clears them again after the single
	 * request.
	 */
	static Node.Answer uploadDir(String name) throws Exception {
		n.headers.put("EX_ZTB_FILE_TYPE", "0");
		n.headers.put("EX_ZTB_FILE_PLANID", "backup_9");
		n.headers.put("EX_ZTB_FILE_RECORDID", "br_resume");
		n.headers.put("EX_ZTB_FILE_PATH", Base64.encode(name, "utf-8"));
		n.headers.put("EX_ZTB_FILE_DIRNAME", Base64.encode("d", "utf-8"));
		return signed(Backup.findServerNode("n1"), "client", "sapbackupagent", "upload");
	}

	@Test
	public void e_clientNodesStayWithinTheLicenceAndUsersEditOnlyTheirOwn() throws Exception {
		// A second client node, c2, is refused with 510 because there is no licence. Client n1
		// itself can be saved and assigned to carol.
		assertEquals(510, Node.code(n.xml("sapbackup", "saveclientnode", "id", "c2", "name", "two", "host", "127.0.0.3")));
		String[] node = { "id", "n1", "host", "127.0.0.1", "clienttype", "upload", "username", "admin", "password", "" };
		assertEquals(200, Node.code(n.xml("sapbackup", "saveclientnode", LocalBackupTest.cat(node, "name", "carols",
				"sysuserid", "carol"))));
		// bob gets the sapbackupuser role and bobpass as his password, and every request that
		// follows is sent as bob.
		User bob = new User("bob", "Bob", null, "sapbackupuser");
		bob.newPass(new User(null, null, "bobpass", null));
		bob.save();
		n.auth = "bob:bobpass";
		try {
			// While n1 belongs to carol, bob can neither save it nor check it, and does not see it
			// in myclients.
			assertEquals(403, Node.code(n.xml("sapbackup", "saveclientnode", LocalBackupTest.cat(node, "name", "bobs"))));
			assertNotEquals(200, Node.code(n.xml("sapbackup", "checknode", "id", "n1", "nodetype", "server")));
			assertTrue(!n.post("sapbackup", "myclients").text().contains("carols"));
			n.auth = "admin:secret";
			// After the admin assigns n1 to bob, bob may update its security settings and sees it
			// under the name bobs.
			n.xml("sapbackup", "saveclientnode", LocalBackupTest.cat(node, "name", "carols", "sysuserid", "bob"));
			n.auth = "bob:bobpass";
			assertEquals(200, Node.code(n.xml("sapbackup", "updateclientnodesecurity", LocalBackupTest.cat(node, "name",
					"bobs"))));
			assertTrue(n.post("sapbackup", "myclients").text().contains("bobs"));
		} finally {
			// Restores admin credentials even when an assertion fails, because later tests rely on
			// them.
			n.auth = "admin:secret";
		}
		assertTrue(n.post("sapbackup", "clients").text().contains("bobs"));
	}

	@Test
	public void f_passiveClientServesItsRunToTheStorageNode() throws Exception {
		// Saves server node n1 and client node n1 as passive, with client n1 owned by bob. After
		// that, the storage side fetches runs from this node instead of receiving uploads.
		assertEquals(200, Node.code(n.xml("sapbackup", "saveservernode", "id", "n1", "name", "storage", "host", "127.0.0.2",
				"port", port, "username", "admin", "factuserid", "admin", "clienttype", "passive", "password", renewed)));
		assertEquals(200, Node.code(n.xml("sapbackup", "saveclientnode", "id", "n1", "name", "passive", "host", "127.0.0.2",
				"port", port, "username", "admin", "password", "secret", "clienttype", "passive", "sysuserid", "bob")));
		BackupServerNode c = Backup.findClientNode("n1");
		File src = n.dir("src2");
		IO.saveString(new File(src, "p.txt"), "pulled");
		String planid = plan("pull", src);
		BackupPlanExecuteRecord r = queue(planid);
		// Waits until the queued run is registered and has one ready file for the storage side to
		// pull.
		assertTrue(Node.await(() -> r.isPresent() && r.getReadyFile().size() == 1));

		// The regex keeps only the extinfo text, which must be planid:recordid:runid.
		assertEquals(planid + ":" + r.getRecordid() + ":" + r.getRunid(), signed(c, "server", "sapbackuppassive",
				"getbackups").text().replaceAll(".*<extinfo>(.*)</extinfo>.*", "$1"));
		String list = signed(c, "server", "sapbackuppassive", "downloadlist", "recordid", r.getRecordid(), "runid", "77").text();
		assertTrue(list, list.contains("p=\"p.txt\"") || list.contains("relpath"));
		String index = r.getProcessFile().get(0).getIndex() + "";
		// EX_ZTB_FILE_INDEX picks the file to download, and signed() removes the header again
		// after that one request.
		n.headers.put("EX_ZTB_FILE_INDEX", index);
		assertEquals("pulled", signed(c, "server", "sapbackuppassive", "download", "recordid", r.getRecordid(), "runid", "77",
				"rrunid", r.getRunid() + "").text());
		assertTrue(signed(c, "server", "sapbackuppassive", "downloadconfig", "planid", planid, "recordid", r.getRecordid(),
				"fileid", "0").text().contains("name=\"pull\""));
		// downloadtry answers 204 while the run is still pending. After setstatusbat marks the
		// file with status 1, the run finishes and downloadtry answers 202.
		assertEquals(204, signed(c, "server", "sapbackuppassive", "downloadtry", "recordid", r.getRecordid()).status);
		assertTrue(signed(c, "server", "sapbackuppassive", "setstatusbat", "statusdatas", r.getRecordid() + ":" + index
				+ ":1:77").text().contains("<extinfo>1</extinfo>"));
		assertTrue(Node.await(() -> finished(r)));
		assertEquals(202, signed(c, "server", "sapbackuppassive", "downloadtry", "recordid", r.getRecordid()).status);
	}

	@Test
	public void g_storageNodePullsAQueuedRunFromThePassiveClient() throws Exception {
		File src = n.dir("src3");
		IO.saveString(new File(src, "q.txt"), "fetched");
		String planid = plan("pull2", src);
		BackupPlanExecuteRecord r = queue(planid);
		// Queues a download task for n1 so the storage side pulls the run and stores q.txt in the
		// record folder.
		BackupDownloadRecordQ.getInstance().addTask("n1", planid, r.getRecordid(), r.getRunid());
		assertTrue(Node.await(() -> finished(r)));
		assertEquals("fetched", IO.read(new File(n.dir("store"), "n1/" + planid + "/" + r.getRecordid() + "/"
				+ Backup.getDnd(src.getCanonicalPath()) + "/q.txt")));

		// After f_ saved client n1 as passive, an upload is refused with 500 and the folder is not
		// created.
		assertEquals(500, uploadDir("refused").status);
		assertTrue(!new File(n.dir("store"), "n1/backup_9/br_resume/d/refused").exists());
	}

	@Test
	public void z_nodesAreDeleted() throws Exception {
		// Once both node records are deleted, reading either class of n1 gives 404.
		assertEquals(200, Node.code(n.xml("sapbackup", "deleteclientnode", "id", "n1")));
		assertEquals(200, Node.code(n.xml("sapbackup", "deleteservernode", "id", "n1")));
		assertEquals(404, Node.code(n.xml("sapbackup", "read", "clz", "clientnode", "id", "n1")));
		assertEquals(404, Node.code(n.xml("sapbackup", "read", "clz", "servernode", "id", "n1")));
	}
}
