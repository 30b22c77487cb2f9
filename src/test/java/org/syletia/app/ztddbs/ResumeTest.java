/*
 * Kills a node while a backup run is held in its pre-command, relaunches it, and expects the run
 * left under processing to finish and store the source file.
 */
package org.syletia.app.ztddbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.syletia.app.ztddbs.backups.core.Backup;

import zt.verip.commons.util.IO;

public class ResumeTest {
	@Test
	public void runLeftInProcessingRunsAgainAfterARestart() throws Exception {
		Node n = new Node("127.0.0.1").spawn().configure();
		try {
			File src = n.dir("src");
			IO.saveString(new File(src, "a.txt"), "kept");
			File marker = n.dir("marker");
			File pre = n.dir("pre.sh");
			// On the first call the marker is missing, so the script creates it and sleeps 30
			// seconds, holding the run open; on a later call it exits 0 at once.
			IO.saveString(pre, "#!/bin/sh\n[ -f " + marker + " ] && exit 0\ntouch " + marker + "\nsleep 30\n");
			pre.setExecutable(true);
			assertEquals(200, Node.code(n.xml("sapbackup", "saveplan", "name", "p", "targetids", "n1", "dirlists", src.getPath(),
					"precmd", pre.getPath())));
			assertEquals(200, Node.code(n.xml("sapbackup", "startbackupplan", "planid", "backup_1")));
			// Waiting for the marker makes the kill land while the pre-command sleeps, which is
			// when exactly one entry under processing is expected.
			assertTrue(Node.await(marker::exists));
			n.child.destroyForcibly().waitFor();
			n.child = null;
			File executes = new File(n.app, "WEB-INF/backups/executes/backup_1");
			assertEquals(1, new File(executes, "processing").list().length);

			n.launch();
			File fin = new File(executes, "finished");
			assertTrue(Node.await(() -> fin.list() != null && fin.list().length == 1));
			File stored = new File(n.dir("store"), "n1/backup_1/" + fin.list()[0] + "/" + Backup.getDnd(src.getCanonicalPath())
					+ "/a.txt");
			assertEquals("kept", IO.read(stored));
		} finally {
			n.stop();
		}
	}
}
