/*
 * Starts a node and checks that its status lists each worker type, that 30 threads are registered,
 * that calls fail without credentials while the front page still serves HTML, and that after stop
 * every thread reports running="false".
 */
package org.syletia.app.ztddbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.syletia.app.ztddbs.backups.core.BackupStatus;
import org.syletia.app.ztddbs.backups.threads.StopedThread;

public class NodeStartStopTest {
	@Test
	public void startedNodeRunsItsThreadsServesItsPagesAndStopEndsThem() throws Exception {
		Node n = Node.start();
		try {
			String st = n.configure().xml("sapbackup", "getstatus");
			for (String type : new String[] { "dispatcher", "downloader", "uploader", "lister", "passivechecker",
					"statusupdater", "localcache", "zipworker" })
				assertTrue(type, st.contains("type=\"" + type + "\"") && !st.contains("running=\"false\""));
			assertEquals(30, BackupStatus.getInstance().getThreads().size());

			n.auth = null;
			assertEquals(401, n.post("sapbackup", "getstatus").status);
			assertEquals(403, Node.code(n.xml("sapbackupagent", "check", "targetnodeid", "n1")));
			Node.Answer front = n.post("backup", "default");
			assertEquals(200, front.status);
			assertTrue(front.text().contains("<html"));
		} finally {
			// In finally so the node stops even when an assertion fails; the thread check below
			// then runs only after the test body passed.
			n.stop();
		}
		for (StopedThread t : BackupStatus.getInstance().getThreads())
			assertTrue(t.toXML(), t.toXML().contains("running=\"false\""));
	}
}
