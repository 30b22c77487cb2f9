/*
 * Gathers the live state of the backup service into one XML status document. A single lazily
 * created instance holds the registered worker threads. getXML walks those threads, then the plan
 * execution queue, then the download queue, and adds storage figures when this node is configured
 * as a non-client node.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.util.Vector;

import org.syletia.app.ztddbs.backups.threads.StopedThread;

import zt.verip.commons.core.DataList;
import zt.verip.commons.util.XML;

public final class BackupStatus {

	/**
	 * volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile BackupStatus instance = null;

	private BackupStatus() {
	}

	public static BackupStatus getInstance() {
		if (instance == null) {
			synchronized (BackupStatus.class) {
				if (instance == null) {
					instance = new BackupStatus();
				}
			}
		}
		return instance;
	}

	/**
	 * Vector methods are synchronized, so addThread can be called from several threads without an
	 * extra lock.
	 */
	private Vector<StopedThread> threads = new Vector<StopedThread>();

	public void addThread(StopedThread st) {
		threads.add(st);
	}

	public Vector<StopedThread> getThreads() {
		return threads;
	}

	public BackupPlanExecuteQ getRecordQ() {
		return BackupPlanExecuteQ.getInstance();
	}

	public BackupDownloadRecordQ getDownloadQ() {
		return BackupDownloadRecordQ.getInstance();
	}

	public String getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<ddbsstatus>");
		for (StopedThread t : threads) {
			sb.append(t.toXML());
		}
		DataList<BackupPlanExecuteRecord> tasks = BackupPlanExecuteQ
				.getInstance().getTasks();
		for (BackupPlanExecuteRecord t : tasks) {
			sb.append(t.genXML(true));
		}

		DataList<BackupDownloadRecord> dtasks = BackupDownloadRecordQ
				.getInstance().getTasks();
		for (BackupDownloadRecord t : dtasks) {
			sb.append(t.genXML(true, false));
		}

		BackupConfig config = BackupConfig.getConfig();
		// Storage is reported only when a node id is set and the node type is not client, compared
		// without case.
		if ((null != config.getNodeid() && !"".equals(config.getNodeid())
				&& !("client".equalsIgnoreCase(config.getNodetype())))) {
			try {
				File br = new File(config.getStoragedir());
				String s = "<storage";
				s += XML.p("path", config.getStoragedir());
				// Bytes become gibibytes as doubles, e.g. 536870912000 bytes gives 500.0.
				s += XML.p("total", br.getTotalSpace() / 1024.0 / 1024.0
						/ 1024.0);
				s += XML.p("free", br.getFreeSpace() / 1024.0 / 1024.0 / 1024.0);
				s += XML.p("usable", br.getUsableSpace() / 1024.0 / 1024.0
						/ 1024.0);
				s += "/>";
				// Appended only after every attribute is built, so a failure in the disk queries
				// leaves no partial element.
				sb.append(s);
			} catch (Throwable tx) {

			}
		}
		sb.append("</ddbsstatus>");
		return sb.toString();
	}
}
