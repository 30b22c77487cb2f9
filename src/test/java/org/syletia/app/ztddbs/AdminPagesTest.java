/*
 * Drives the admin pages and XML actions of one node running in this JVM over HTTP. The tests run
 * in name order and build on each other's state: a_ configures the node, c_ creates the plans, and
 * z_ changes the admin password last so that every earlier test can still log in with
 * admin:secret.
 */
package org.syletia.app.ztddbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.syletia.app.ztddbs.backups.EasyLicense;

/**
 * Name order is required because every test shares the static node. Without it, b_ could run
 * before a_ has configured the node, or z_ could invalidate the credentials that the other tests
 * still use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminPagesTest {
	static Node n;
	/**
	 * Each entry is an omsv value. a_ renders every page once before configuration and b_ renders
	 * every page once after it.
	 */
	static final String[] PAGES = { "default", "configs", "servers", "clients", "myclients", "plans", "showplan", "running",
			"downloading", "filelist", "myzips", "userlist", "profile" };

	@BeforeClass
	public static void start() throws Exception {
		n = Node.start();
	}

	@AfterClass
	public static void stop() {
		n.stop();
	}

	/**
	 * Fails the test unless the answer has status 200 and contains a closing html tag, so a page
	 * that breaks partway through rendering is still caught.
	 */
	static String page(String omsv, String... kv) throws Exception {
		Node.Answer a = n.post("sapbackup", omsv, kv);
		assertEquals(omsv + ": " + a.text(), 200, a.status);
		assertTrue(omsv, a.text().contains("</html>"));
		return a.text();
	}

	@Test
	public void a_unconfiguredNodeAsksForSettingsThenHasItsLocalNodes() throws Exception {
		// Before configuration every page must still render, and default must offer the saveconfig
		// form in place of the normal page.
		for (String p : PAGES)
			page(p);
		assertTrue(page("default").contains("value=\"saveconfig\""));
		// An unconfigured node answers getstatus with code 406.
		assertEquals(406, Node.code(n.xml("sapbackup", "getstatus")));

		n.configure();
		// After configure, the configs page shows the zips folder under the node's root, and
		// default no longer asks for settings.
		assertTrue(page("configs").contains(new File(n.root, "zips").getPath()));
		assertFalse(page("default").contains("value=\"saveconfig\""));
		for (String clz : new String[] { "clientnode", "servernode" }) {
			String x = n.xml("sapbackup", "read", "clz", clz, "id", "n1");
			assertTrue(x, x.contains("<data name=\"host\">127.0.0.1</data>"));
		}
	}

	@Test
	public void b_everyPageRendersOnceConfigured() throws Exception {
		for (String p : PAGES)
			page(p);
		page("showplan", "tab", "1", "id", "backup_1");
		// With data=true, running and downloading answer without a full page, so only the status
		// is checked here.
		assertEquals(200, n.post("sapbackup", "running", "data", "true").status);
		assertEquals(200, n.post("sapbackup", "downloading", "data", "true").status);
		page("filelist", "type", "client", "nodeid", "n1");
		page("clients", "userupdate", "1");
		assertTrue(page("userlist").contains("admin"));
	}

	@Test
	public void c_plansNeedTheTermsAndAreSavedEditedShownAndDeleted() throws Exception {
		// While the terms are refused, saveplan answers 406. After agreeing to them, a plan with
		// mirror set is still refused with 406.
		n.xml("sapbackup", "agreetos", "status", "0");
		assertEquals(406, Node.code(n.xml("sapbackup", "saveplan", "name", "p", "targetids", "n1")));
		n.xml("sapbackup", "agreetos", "status", "1");
		assertEquals(406, Node.code(n.xml("sapbackup", "saveplan", "name", "m", "targetids", "n1", "mirror", "1")));

		// Ids are handed out in sequence. The first save creates backup_1, and saving again with
		// id backup_1 renames that same plan. After it is deleted, the next new plan becomes
		// backup_2, so the deleted id is not reused.
		assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", "name", "first", "targetids", "n1", "dirlists", "/x")));
		assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", "id", "backup_1", "name", "renamed", "targetids", "n1")));
		assertTrue(page("plans").contains("renamed"));
		assertTrue(n.xml("sapbackup", "read", "clz", "plan", "id", "backup_1").contains(">renamed<"));
		assertTrue(page("showplan", "id", "backup_1", "tab", "1", "p", "3").contains("renamed"));
		assertEquals(200, Node.code(n.xml("sapbackup", "deleteplan", "id", "backup_1")));
		assertEquals(404, Node.code(n.xml("sapbackup", "read", "clz", "plan", "id", "backup_1")));
		assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", "name", "second", "targetids", "n1")));
		assertTrue(n.xml("sapbackup", "read", "clz", "plan", "id", "backup_2").contains(">second<"));
	}

	@Test
	public void d_licenceShowsTheMachineCodeAndRefusesTextThatDoesNotDecode() throws Exception {
		String mcode = EasyLicense.getLicense().getMCode();
		assertTrue(page("configs").contains(mcode));
		// savelicense answers 200 even for text that is not a licence, but the licence stays
		// neither valid nor granted.
		assertEquals(200, Node.code(n.xml("sapbackup", "savelicense", "license", "bm90IGEgbGljZW5jZQ==")));
		assertFalse(EasyLicense.getLicense().isValid());
		assertFalse(EasyLicense.getLicense().isGrant());
	}

	@Test
	public void e_statusListsThreadsStorageAndNodeChecks() throws Exception {
		// The status answer must list the BackupDispatcher thread and a storage entry.
		String st = n.xml("sapbackup", "getstatus");
		assertTrue(st, st.contains("<thread name=\"BackupDispatcher\"") && st.contains("<storage path="));
		// Both the server view and the client view of n1 report the local node with status 200.
		for (String type : new String[] { "server", "client" })
			assertTrue(n.xml("sapbackup", "getallnodestatus", "type", type).contains("id=\"n1\" name=\"Local node\" nodetype=\""
					+ type + "\" status=\"200\""));
	}

	@Test
	public void f_folderPickerListsAndMakesFolders() throws Exception {
		// The one folder is made directly on disk and the two folder through makedir. An empty
		// folder name must be refused, and listdir must show the root, the path and both
		// subfolders.
		File base = n.dir("pick");
		new File(base, "one").mkdirs();
		assertEquals(200, Node.code(n.xml("sapbackup", "makedir", "path", base.getPath(), "name", "two")));
		assertTrue(new File(base, "two").isDirectory());
		assertNotEquals(200, Node.code(n.xml("sapbackup", "makedir", "path", base.getPath(), "name", "")));
		String x = n.xml("sapbackup", "listdir", "path", base.getPath());
		assertTrue(x, x.contains("<root name=\"/\">") && x.contains("<path name=\"pick\">") && x.contains("<curdir name=\"one\">")
				&& x.contains("<curdir name=\"two\">"));
	}

	@Test
	public void g_readGivesFieldsOr404() throws Exception {
		// A config read shows nodeid n1, and reading an unknown node id gives 404 for both node
		// classes.
		assertTrue(n.xml("sapbackup", "read", "clz", "config").contains("<data name=\"nodeid\">n1</data>"));
		assertEquals(404, Node.code(n.xml("sapbackup", "read", "clz", "servernode", "id", "nope")));
		assertEquals(404, Node.code(n.xml("sapbackup", "read", "clz", "clientnode", "id", "nope")));
	}

	@Test
	public void z_passwordChangesOnlyWithTheOldOneAndSixCharacters() throws Exception {
		assertTrue(page("profile").contains("admin"));
		// A wrong old password is refused. The new value short, five characters long, is also
		// refused, while newsecret is accepted.
		assertNotEquals(200, Node.code(n.xml("sapbackup", "chpassself", "oldpass", "wrong", "passWord", "newsecret")));
		assertNotEquals(200, Node.code(n.xml("sapbackup", "chpassself", "oldpass", "secret", "passWord", "short")));
		assertEquals(200, Node.code(n.xml("sapbackup", "chpassself", "oldpass", "secret", "passWord", "newsecret")));
		// Once the password changes, the old credentials get 401, so auth has to switch to the new
		// ones.
		assertEquals(401, n.post("sapbackup", "profile").status);
		n.auth = "admin:newsecret";
		page("profile");
	}
}
