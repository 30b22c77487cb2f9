/*
 * Saves a plan with filters and schedule fields, reads it back by id, and lists the files its
 * execute record gathers from the plan's folders.
 */
package org.syletia.app.ztddbs.backups.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zt.verip.commons.util.IO;

public class BackupPlanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedPlanReadsBackAndItsRecordListsTheFolderLessTheFilters() throws Exception {
		System.setProperty("app.path", tmp.newFolder("app").getPath());
		File src = tmp.newFolder("src");
		// Against the filters: a.txt and sub/e.txt stay; b.log and sub/f.log match the excluded
		// *.log although it is also included; c.dat matches no included name; skip/d.txt sits in
		// the excluded folder.
		for (String f : new String[] { "a.txt", "b.log", "c.dat", "skip/d.txt", "sub/e.txt", "sub/f.log" })
			IO.saveString(new File(src, f), f);
		File out = tmp.newFolder("out");
		IO.saveString(new File(out, "o.txt"), "o");
		// ln links to a folder outside src; the expected ln/o.txt shows its files are listed under
		// the link's name.
		Files.createSymbolicLink(new File(src, "ln").toPath(), out.toPath());
		// A missing folder comes first in the comma-and-space list; it adds no files, and the
		// string is expected back unchanged.
		String dirs = new File(tmp.getRoot(), "none").getPath() + ", " + src.getPath();

		BackupPlan p = new BackupPlan();
		p.setId("backup_7");
		p.setName("docs");
		p.setTargetids("n1");
		p.setDirlists(dirs);
		p.setExnames("*.log");
		p.setExdirnames("skip");
		p.setIncnames("*.txt,*.log");
		p.setCopystartdate(new Date(1765963800000L));
		p.setCopystartdatehour(9);
		p.setRepeatway(3);
		p.setRepeatweek("135");
		p.setMirror(true);
		p.saveToFile();

		BackupPlan r = Backup.findPlan("backup_7");
		assertEquals("docs", r.getName());
		assertEquals(dirs, r.getDirlists());
		assertEquals(1765963800000L, r.getCopystartdate().getTime());
		assertEquals(9, r.getCopystartdatehour());
		assertEquals("135", r.getRepeatweek());
		assertTrue(r.isMirror());
		assertEquals(7, new BackupPlan(Backup.getFile("/plans/backup_7")).compareTo(new BackupPlan()));

		BackupPlanExecuteRecord rec = new BackupPlanExecuteRecord("backup_7");
		rec.genLists();
		TreeSet<String> listed = new TreeSet<String>();
		for (BackupFile bf : rec.getReadyFile())
			listed.add(bf.getRelpath());
		assertEquals("[a.txt, ln/o.txt, sub/e.txt]", listed.toString());
	}
}
