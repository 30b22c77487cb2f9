/*
 * Runs backup plans against the node's own storage, node n1, and checks what ends up on disk. It
 * covers filters, changed-only later runs, steering and cancelling a run in progress, the file
 * cache, refusal to schedule without a licence, and browsing, restoring and zipping stored files.
 * Standard output is copied into a buffer so a test can wait for a message the dispatcher prints.
 * plan() saves a plan and returns its id, and run() starts it and waits for the given number of
 * finished records before mapping the newest one to its folder under store/n1.
 */
package org.syletia.app.ztddbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupFile;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.BackupZipperQ;
import org.syletia.app.ztddbs.backups.threads.SapBackupDispatcher;
import org.xml.sax.InputSource;

import zt.verip.commons.VeripException;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.IO;
import zt.verip.web.core.Sys;

public class LocalBackupTest {
	static Node n;
	/**
	 * Collects everything printed to System.out from start() onward.
	 * dueScheduledPlanIsNotQueuedWithoutALicence searches it for the dispatcher's refusal message.
	 */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		// The autoflushing PrintStream sends every byte both to the console and to the buffer.
		System.setOut(new PrintStream(new TeeOut(System.out, log), true));
		n = Node.start().configure();
	}

	@AfterClass
	public static void stop() {
		n.stop();
	}

	/**
	 * Overrides only write(int), so OutputStream's default bulk write passes each byte through
	 * here. Because the method is synchronized, both sinks receive bytes from concurrent threads
	 * in the same order.
	 */
	static class TeeOut extends java.io.OutputStream {
		final java.io.OutputStream a, b;

		TeeOut(java.io.OutputStream a, java.io.OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}
	}

	/**
	 * A name ending in / becomes an empty folder. Any other name becomes a file containing data of
	 * followed by the name; for example, sub/e.txt holds data of sub/e.txt, which the assertions
	 * compare against.
	 */
	static File src(String name, String... files) throws Exception {
		File src = n.dir(name);
		for (String f : files) {
			if (f.endsWith("/"))
				new File(src, f).mkdirs();
			else
				IO.saveString(new File(src, f), "data of " + f);
		}
		return src;
	}

	/**
	 * Sets every file and folder one hour (3600000 ms) back, recursing into each folder before
	 * stamping the folder itself, so files written later in the test are clearly newer.
	 */
	static void old(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				old(f);
			f.setLastModified(System.currentTimeMillis() - 3600000);
		}
	}

	/** Saves a plan of these fields, starts it and waits until its run n is finished; returns the run's folder. */
	static String plan(String... kv) throws Exception {
		// Only saves the plan and looks up its id by name; it neither starts nor waits for a run.
		// kv[1] must be the plan name, so callers pass name first, and when several plans share a
		// name the first match wins.
		assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", kv)));
		String name = kv[1];
		return Backup.listPlans().stream().filter(p -> name.equals(p.getName())).findFirst().get().getId();
	}

	/**
	 * Waits until the finished folder holds exactly count records and no run of the plan is still
	 * active. It then sorts the record names and takes the one at count - 1; for example, count 2
	 * picks the second name. That record id is mapped to store/n1/<planid>/<recordid>.
	 */
	static File run(String planid, int count) throws Exception {
		assertEquals(200, Node.code(n.xml("sapbackup", "startbackupplan", "planid", planid)));
		File fin = new File(n.app, "WEB-INF/backups/executes/" + planid + "/finished");
		assertTrue(Node.await(() -> fin.list() != null && fin.list().length == count
				&& BackupPlanExecuteQ.getInstance().findRunning(planid) == null));
		File[] runs = fin.listFiles();
		java.util.Arrays.sort(runs);
		return new File(n.dir("store"), "n1/" + planid + "/" + runs[count - 1].getName());
	}

	static String read(File f) {
		return IO.read(f);
	}

	@Test
	public void runToTheOwnNodeStoresTheFilteredFolderAndLaterOnlyWhatChanged() throws Exception {
		// With these settings, exnames drops b.log, exdirnames drops skip, and incnames keeps only
		// .txt files, which drops c.dat. copylevel 2 keeps sub/e.txt but not deep/x/f.txt.
		File src = src("src1", "a.txt", "b.log", "c.dat", "skip/d.txt", "sub/e.txt", "deep/x/f.txt", "empty/");
		old(src);
		File pre = n.dir("pre.sh");
		// The pre-command writes 70000 bytes to standard error and then creates pre.txt in the
		// source folder, and pre.txt must still appear in the stored copy.
		IO.saveString(pre, "#!/bin/sh\nhead -c 70000 /dev/zero | tr \\\\0 x >&2\necho ran > " + new File(src, "pre.txt") + "\n");
		pre.setExecutable(true);
		String planid = plan("name", "docs", "targetids", "n1", "dirlists", src.getPath(), "exnames", "*.log", "exdirnames",
				"skip", "incnames", "*.txt", "copylevel", "2", "precmd", pre.getPath());

		File r1 = run(planid, 1);
		File d1 = new File(r1, Backup.getDnd(src.getCanonicalPath()));
		assertEquals("data of a.txt", read(new File(d1, "a.txt")));
		assertEquals("data of sub/e.txt", read(new File(d1, "sub/e.txt")));
		assertEquals("ran\n", read(new File(d1, "pre.txt")));
		// When Backup.exec is called by reflection from the test thread, it has to fail with a
		// VeripException, which arrives wrapped in an InvocationTargetException.
		try {
			Backup.class.getMethod("exec", String.class).invoke(null, pre.getPath());
			fail("exec ran for a caller outside the module's threads");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof VeripException);
		}
		for (String left : new String[] { "b.log", "c.dat", "skip", "deep/x/f.txt" })
			assertFalse(left, new File(d1, left).exists());
		// The margined folder beside the run folders holds the merged copy, which includes the
		// empty folder and sub/e.txt.
		File margined = new File(r1.getParentFile(), "margined/" + d1.getName());
		assertTrue(new File(margined, "empty").isDirectory());
		assertEquals("data of sub/e.txt", read(new File(margined, "sub/e.txt")));
		// The run folder's config must show backupstatus 2, and the plan folder's config must
		// carry the plan name.
		assertTrue(read(new File(r1, "sapbackup_planconfig.backupconfig")).contains("backupstatus=\"2\""));
		assertTrue(read(new File(r1.getParentFile(), "sapbackup_planconfig.backupconfig")).contains("name=\"docs\""));

		// Only a.txt changes before the second run, so that run stores a.txt but not sub/e.txt,
		// while the margined copy picks up the new content.
		IO.saveString(new File(src, "a.txt"), "changed");
		File r2 = run(planid, 2);
		File d2 = new File(r2, d1.getName());
		assertEquals("changed", read(new File(d2, "a.txt")));
		assertFalse(new File(d2, "sub/e.txt").exists());
		assertEquals("changed", read(new File(margined, "a.txt")));
	}

	@Test
	public void runningRunIsShownSteeredAndCancelled() throws Exception {
		File src = src("src2", "a.txt", "b.txt");
		File fifo = new File(src, "pipe");
		// A named pipe in the source blocks the run when it reaches that file, which keeps the run
		// alive long enough to steer it.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		String planid = plan("name", "slow", "targetids", "n1", "dirlists", src.getPath());
		assertEquals(200, Node.code(n.xml("sapbackup", "startbackupplan", "planid", planid)));
		// While the run is active, a second start of the same plan is refused with code 407.
		assertEquals(407, Node.code(n.xml("sapbackup", "startbackupplan", "planid", planid)));
		BackupPlanExecuteRecord r = BackupPlanExecuteQ.getInstance().findRunning(planid);
		assertTrue(Node.await(() -> r.getProcessFile().stream().anyMatch(f -> f.getRelpath().equals("pipe"))));
		BackupFile pipe = r.getProcessFile().stream().filter(f -> f.getRelpath().equals("pipe")).findFirst().get();
		try {
			assertTrue(n.post("sapbackup", "running", "recordid", r.getRecordid()).text().contains("<td>pipe</td>"));
			long taken = pipe.getStarttime();
			// type 0 restarts the pipe entry, which gives it a new start time and puts it back in
			// the process list. type 1 then moves it to the errors list.
			assertEquals(200, Node.code(n.xml("sapbackup", "chuploadfilestatus", "recordid", r.getRecordid(), "indexes",
					pipe.getIndex() + "", "type", "0")));
			assertNotEquals(taken, pipe.getStarttime());
			assertTrue(Node.await(() -> r.getProcessFile().contains(pipe)));

			assertEquals(200, Node.code(n.xml("sapbackup", "chuploadfilestatus", "recordid", r.getRecordid(), "indexes",
					pipe.getIndex() + "", "type", "1")));
			assertTrue(r.getErrorsFile().contains(pipe));
			assertFalse(r.getProcessFile().contains(pipe));

			// Cancelling writes the record into the cancelled folder and clears the running entry,
			// so a second cancel of the same record fails.
			assertEquals(200, Node.code(n.xml("sapbackup", "cancelbackupplan", "recordid", r.getRecordid())));
			assertTrue(new File(n.app, "WEB-INF/backups/executes/" + planid + "/cancelled/" + r.getRecordid()).isFile());
			assertNull(BackupPlanExecuteQ.getInstance().findRunning(planid));
			assertNotEquals(200, Node.code(n.xml("sapbackup", "cancelbackupplan", "recordid", r.getRecordid())));
		} finally {
			// Writing one byte to the pipe releases whichever thread is still blocked reading it,
			// even when an assertion fails.
			try (FileOutputStream unblock = new FileOutputStream(fifo)) {
				unblock.write(1);
			}
		}
	}

	@Test
	public void cachedFilesGoThroughTheLocalCacheWhichIsEmptiedAfter() throws Exception {
		File src = src("src3", "big.dat", "small.txt");
		// The first call to the counter consumes one value. If it returns k and the run draws k+1,
		// the next call returns k+2, so before + 2 shows that exactly one cache id was used, for
		// big.dat alone.
		long before = Sys.next("sapbackupfilecacheid");
		String planid = plan("name", "cached", "targetids", "n1", "dirlists", src.getPath(), "cacheflag", "true", "cachefiles",
				"*.dat");
		File r = run(planid, 1);
		assertEquals("data of big.dat", read(new File(r, Backup.getDnd(src.getCanonicalPath()) + "/big.dat")));
		assertEquals(before + 2, Sys.next("sapbackupfilecacheid"));
		// Once the run is done, the caches folder under the node's root has to be empty.
		assertEquals(0, new File(n.root, "caches").list().length);
	}

	@Test
	public void dueScheduledPlanIsNotQueuedWithoutALicence() throws Exception {
		// Saves an enabled, scheduled plan whose start time is the current moment, so the
		// dispatcher finds it due as soon as it resumes.
		String planid = plan("name", "nightly", "targetids", "n1", "dirlists", n.dir("").getPath(), "status", "1", "enable",
				"1", "copystartdate", DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", new Date()));
		SapBackupDispatcher.getInstance().resume();
		// Without a licence, the dispatcher only prints its refusal: no run becomes active and no
		// ready folder is created.
		assertTrue(Node.await(() -> log.toString().contains("没有授权,不可调度!!")));
		assertNull(BackupPlanExecuteQ.getInstance().findRunning(planid));
		assertFalse(new File(n.app, "WEB-INF/backups/executes/" + planid + "/ready").exists());
	}

	@Test
	public void storedFilesAreListedRestoredAndZipped() throws Exception {
		File src = src("src4", "a.txt", "sub/b.txt");
		String planid = plan("name", "browse", "targetids", "n1", "dirlists", src.getPath());
		File r = run(planid, 1);
		String dir = Backup.getDnd(src.getCanonicalPath());
		// Parameters shared by every browse, download and zip request for this stored run.
		String[] at = { "type", "client", "nodeid", "n1", "planid", planid, "recordid", r.getName() };

		assertTrue(n.post("sapbackup", "filelist", "type", "client", "nodeid", "n1").text().contains("Local node"));
		String x = n.xml("sapbackup", "listbackupfiless", cat(at, "path", dir));
		// Parsing the listing proves that the answer is well-formed XML before its contents are
		// checked.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(x)));
		assertTrue(x, x.contains("<plans name=\"" + planid + "\">") && x.contains("<record name=\"" + r.getName() + "\">")
				&& x.contains("name=\"sub\">sub</file>") && x.contains("name=\"a.txt\">a.txt</file>"));

		// path selects the folder and dirname the file within it. A file name that does not exist
		// gives 404.
		Node.Answer got = n.post("sapbackup", "downloadbackupfiless", cat(at, "path", dir + "/sub", "dirname", "b.txt"));
		assertEquals("data of sub/b.txt", got.text());
		assertEquals(404, n.post("sapbackup", "downloadbackupfiless", cat(at, "path", dir, "dirname", "none.txt")).status);

		// The zip is built in the background; the test waits until the user's first zip reaches
		// status 2 and then looks for <id>.zip in the zips folder.
		assertEquals(200, Node.code(n.xml("sapbackup", "createzip", cat(at, "path", dir, "password", "zip-pw"))));
		File zip = n.dir("zips");
		assertTrue(Node.await(() -> BackupZipperQ.getUserZip("admin").get(0).getStatus() == 2));
		String zipid = BackupZipperQ.getUserZip("admin").get(0).getId();
		assertTrue(new File(zip, zipid + ".zip").isFile());
		assertTrue(n.post("sapbackup", "myzips").text().contains(zipid));
		File got2 = n.dir("got.zip");
		Files.write(got2.toPath(), n.post("sapbackup", "downloadzip", "zipid", zipid).body);
		File out = n.dir("unzipped");
		// Extraction with a wrong password must fail, and extraction with zip-pw must yield
		// sub/b.txt relative to the chosen path.
		assertTrue(new ProcessBuilder("7z", "x", "-pwrong", "-o" + out, got2.getPath()).start().waitFor() != 0);
		assertEquals(0, new ProcessBuilder("7z", "x", "-y", "-pzip-pw", "-o" + out, got2.getPath()).start().waitFor());
		assertArrayEquals("data of sub/b.txt".getBytes(), Files.readAllBytes(new File(out, "sub/b.txt").toPath()));
	}

	/**
	 * Returns a new array holding a followed by b. NodeLinkTest uses it too.
	 */
	static String[] cat(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
