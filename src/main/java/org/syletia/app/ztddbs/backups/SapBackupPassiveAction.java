/*
 * HTTP endpoints that a passive backup node calls to pull its work. getbackups lists record ids,
 * downloadlist hands out batches of files, downloadtry picks a single next file, download streams
 * file bytes with resume, downloadconfig sends plan or record XML, and setstatusbat reports
 * per-file results. Every endpoint runs gset, reads the node id from the EX_ZTB_NODEID entry of
 * Backup.getHdMap, and does nothing unless Backup.isPassive accepts that node. The downloader run
 * id is shared state across these calls: downloadlist writes it onto the record and into each file
 * it hands out, and download and setstatusbat reject work whose run id no longer matches. The
 * effect is that a newer downloader takes over from an older one, even in the middle of a
 * transfer.
 */
package org.syletia.app.ztddbs.backups;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupFile;
import org.syletia.app.ztddbs.backups.core.BackupFileList;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.BackupServer;

import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;
import zt.verip.commons.core.DataList;
import zt.verip.commons.core.DataMap;
import zt.verip.web.core.Sys;
import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.annotation.OMSAction;
import zt.verip.web.core.annotation.OMSView;

@OMSAction(key = "ztsap", module = "ztsap", name = "/sapbackuppassive", forwards = {})
public class SapBackupPassiveAction {

	// Common preamble for every endpoint: it stores the tab value and its action, and answers with
	// error 409 when Backup.verify rejects the request.
	private void gset(VeripRequestContext ctx) {
		if (!ctx.hl(ctx.vg("omsv"))) {
			ctx.act("sap_index");
		}
		int tab = ctx.i("tab");
		ctx.add("tab", tab);
		ctx.act("act_tab_" + tab);
		if (!Backup.verify(ctx)) {
			ctx.error(409);
		}
	}

	@OMSView(csrf = false)
	public String getbackups(VeripRequestContext ctx) {
		// The code stays 406 unless the whole body completes, so any exception yields 406 with
		// empty data.
		int code = 406;
		String d = "";
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			// The do/while(false) block lets each check break out to the shared cleanup below,
			// instead of returning early.
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				// Comma-joined ids of the queued execution records for this node.
				d = BackupPlanExecuteQ.getInstance().findRecords(bc.getId()).join(",");
			} while (false);
			dm.clear();
			dm = null;
			code = 200;
		} catch (Throwable tx) {}
		return ctx.xmld(code, d);
	}

	@OMSView(csrf = false)
	public String setstatusbat(VeripRequestContext ctx) {
		int code = 406;
		String d = "";
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				String st = ctx.vg("statusdatas");
				if (st == null || "".equals(st)) {
					break;
				}
				// entries "recordid:index:status:runid" separated by ';'
				String[] sts = st.split(";");
				DataList<String> result = new DataList<String>();
				for (String s : sts) {
					try {
						// Each entry has the form recordid:index:status:runid; for example,
						// "r1:3:1:77" marks file 3 of record r1 as finished for run 77. An entry
						// with fewer than four parts throws, and that entry reports "0".
						String[] vrs = s.split(":", 4);
						String recordid = vrs[0];
						long index = ZT.parseLong(vrs[1]);
						int status = ZT.parseInt(vrs[2]);
						long drunid = ZT.parseLong(vrs[3]);
						BackupPlanExecuteRecord br = BackupPlanExecuteQ.getInstance().findTask(recordid);
						BackupFileList bfl = br.findList(nodeid);
						// A run id that differs from the record's means another downloader now
						// owns the record, so the report is refused and that entry reports "0"
						// without touching the file state.
						if (br.getDrunid() != drunid) {
							throw new VeripException("DownloaderChanged!");
						}
						// Status 1 means success; any other value marks the file as failed and
						// triggers the network-error check.
						if (status == 1) {
							bfl.finished(index);
						} else {
							bfl.error(index);
							BackupPlanExecuteQ.checkNetworkErrorRecord();
						}
						if (br.isFinished()) {
							br.moveto("finished");
						}
						// The result holds one flag per entry, in input order, so "1,0" means the
						// first report was applied and the second was not.
						result.add("1");
					} catch (Throwable tx) {
						result.add("0");
					}
				}
				d = result.join(",");
				// Records that reached the finished state during this batch are removed from the
				// queue here, once per request.
				BackupPlanExecuteQ.getInstance().deleteFinished();
			} while (false);
			dm.clear();
			dm = null;
			code = 200;
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return ctx.xmld(code, d);
	}

	@OMSView(csrf = false)
	public String download(VeripRequestContext ctx) {
		try {
			gset(ctx);
			ctx.setCTOct();
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			long index = dm.getLong("EX_ZTB_FILE_INDEX");
			// transsize is the number of bytes the client already has and defaults to 0; a
			// positive value makes this request a resume.
			long transsize = dm.getLong(Backup.FILE_TRANSSIZE, 0L);
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				String recordid = ctx.vg("recordid");
				long drunid = ctx.l("runid");
				long rrunid = ctx.l("rrunid");
				BackupPlanExecuteRecord br = BackupPlanExecuteQ.getInstance().findTask(recordid);
				// A status of 202 tells the client that the record is gone or already finished;
				// 204 below means this file is not being processed or the client's run ids do not
				// match.
				if (br == null || br.isFinished()) {

					ctx.getResponse().setStatus(202);
					ctx.getResponse().setContentLength(0);
					break;
				}
				// The first-download time is stamped only once per record.
				if (br.getFirstdownload() == 0) {
					br.setFirstdownload(System.currentTimeMillis());
				}
				BackupFileList bfl = br.findList(nodeid);
				BackupFile bf = bfl.getProcessFile(index);
				if (bf != null && bf.rrunid == rrunid && bf.drunid == drunid) {
				} else {
					ctx.getResponse().setStatus(204);
					ctx.getResponse().setContentLength(0);
					break;
				}
				// The sent-byte count is reset before streaming, and a resume adds transsize back
				// through appendSend, so the total still covers the whole file.
				bf.sendbytes = 0;
				bf.setDownloadstart(System.currentTimeMillis());
				Backup.setFile(ctx, br, bf);
				File file = br.getFile(bf);
				if (file.isFile()) {
					// When cache is 2 and there is a positive cache file id, the bytes come from
					// the cache file instead; note that the isFile test above checks the record's
					// file, not the cache file.
					if (bf.cache == 2 && bf.cachefileid > 0) {
						file = Backup.getCacheFile(bf.cachefileid);
					}
					ctx.getResponse().setStatus(200);
					// The length sent is the remaining part: a 1000-byte file with transsize 400
					// advertises 600.
					ctx.getResponse().setHeader("Content-Length", (file.length() - (transsize > 0 ? transsize : 0)) + "");
					ctx.getResponse().setHeader("EX_ZT_CONTENT_LENGTH", (file.length() - (transsize > 0 ? transsize : 0)) + "");
					InputStream in = null;
					try {
						in = new BufferedInputStream(new FileInputStream(file));
						// resume from the bytes the client already has
						if (transsize > 0) {
							try {
								in.skip(transsize);
								bf.appendSend(transsize);
							} catch (Throwable txx) {}
						}
						copy(in, ctx.getOut(), Backup.BUFFER_SIZE, bf, br);
						bf.downloadend = System.currentTimeMillis();
						// The full file length is added to the record's byte total, even when part
						// of the file was sent in an earlier request.
						br.appendFactbytes(bf.length);
					} catch (Throwable tx) {
						tx.printStackTrace();
						Sys.loga(tx);
						bfl.error(bf.index);
						br.appendErrors();
						BackupPlanExecuteQ.checkNetworkErrorRecord();
						break;
					} finally {
						try {
							if (in != null) {
								in.close();
							}
							in = null;
						} catch (Throwable e) {}
						try {
							ctx.getOut().close();
						} catch (Throwable e) {}
					}
				} else {
					// If the record's file is not a regular file, the end time is still stamped
					// and an empty body is sent.
					bf.downloadend = System.currentTimeMillis();
					ctx.getResponse().setContentLength(0);
				}

			} while (false);
			dm.clear();
			dm = null;
		} catch (Throwable tx) {
			ctx.getResponse().setStatus(500);
		}
		// Every path returns this same view marker, after the body has already been written or
		// left empty.
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}

	// Writes and flushes each chunk, adding its size to both the file's and the record's counters.
	// After every read it checks the run id and Backup.sysstatus, so a takeover or a shutdown
	// throws and download then records the file as failed. Zero-length reads write nothing but are
	// still checked.
	public static void copy(InputStream in, OutputStream out, int buffersize, BackupFile bf, BackupPlanExecuteRecord br)
			throws IOException {
		byte[] buf = new byte[buffersize];
		int len = in.read(buf);
		while (len >= 0) {
			if (len > 0) {
				out.write(buf, 0, len);
				out.flush();
				bf.appendSend(len);
				br.appendFactRealbytes(len);
			}
			if (br.getDrunid() != bf.drunid) {
				throw new VeripException("Downloader Changed!");
			}
			if (!Backup.sysstatus) {
				throw new VeripException("Backup System Exit!");
			}
			len = in.read(buf);
		}
		out.flush();
	}

	@OMSView(csrf = false)
	public String downloadconfig(VeripRequestContext ctx) {
		try {
			gset(ctx);
			ctx.setCTOct();
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			int fileid = ctx.i("fileid");
			String planid = ctx.vg("planid");
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				String recordid = ctx.vg("recordid");
				BackupPlanExecuteRecord br = BackupPlanExecuteQ.getInstance().findTask(recordid);
				if (br == null) {
					File f = recordFile(planid, "finished", recordid);
					if (f != null && f.exists()) {
						br = new BackupPlanExecuteRecord(planid, f);
					} else {
						f = recordFile(planid, "cancelled", recordid);
						if (f != null && f.exists()) {
							br = new BackupPlanExecuteRecord(planid, f);
						}
					}
				}
				if (br == null) {
					ctx.getResponse().setStatus(202);
					ctx.getResponse().setContentLength(0);
					break;
				}
				String content = null;
				if (fileid == 0) {
					content = br.getPlan().genXML();
				} else {
					content = br.genXML();
				}
				if (content == null) {
					ctx.getResponse().setContentLength(0);
					break;
				}
				byte[] bs = content.getBytes("utf-8");
				ctx.getResponse().setHeader("Content-Length", bs.length + "");
				try {
					ctx.getOut().write(bs, 0, bs.length);
					ctx.getOut().flush();
				} catch (Throwable tx) {
					Sys.loga(tx);
					throw tx;
				}
			} while (false);
			dm.clear();
			dm = null;
		} catch (Throwable tx) {
			ctx.getResponse().setStatus(500);
		}
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}

	// Returns null unless the canonical path's parent is named after state and its grandparent
	// sits directly under the canonical executes directory. For example, a recordid of "../../x"
	// resolves to executes/x, whose parent is not named "finished", so the method returns null.
	private static File recordFile(String planid, String state, String recordid) throws IOException {
		File base = Backup.getFile("/executes").getCanonicalFile();
		File f = Backup.getFile("/executes/" + planid + "/" + state + "/" + recordid);
		File p = f.getCanonicalFile().getParentFile();
		if (p == null || !state.equals(p.getName())) {
			return null;
		}
		File planDir = p.getParentFile();
		if (planDir == null || !base.equals(planDir.getParentFile())) {
			return null;
		}
		return f;
	}

	@OMSView(csrf = false)
	public String downloadtry(VeripRequestContext ctx) {
		try {
			gset(ctx);
			ctx.setCTOct();
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				String recordid = ctx.vg("recordid");
				BackupPlanExecuteRecord br = BackupPlanExecuteQ.getInstance().findTask(recordid);
				if (br == null || br.isFinished()) {
					ctx.getResponse().setStatus(202);
					ctx.getResponse().setContentLength(0);
					break;
				}
				BackupFileList bfl = br.findList(nodeid);
				BackupFile bf = bfl.next();
				if (bf == null) {
					ctx.getResponse().setStatus(204);
					ctx.getResponse().setContentLength(0);
					break;
				}
				Backup.setFile(ctx, br, bf);
				ctx.getResponse().setContentLength(0);
			} while (false);

		} catch (Throwable tx) {
			ctx.getResponse().setStatus(500);
		}
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}

	@OMSView(csrf = false)
	public String downloadlist(VeripRequestContext ctx) {
		int code = 406;
		String d = "";
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			do {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (!Backup.isPassive(bc)) {
					break;
				}
				String recordid = ctx.vg("recordid");
				long drunid = ctx.l("runid");
				BackupPlanExecuteRecord br = BackupPlanExecuteQ.getInstance().findTask(recordid);
				if (br != null && drunid != br.getDrunid()) {
					br.setDrunid(drunid);
				}
				// The first-list time is stamped only once per record.
				if (br != null && br.getFirstlist() == 0) {
					br.setFirstlist(System.currentTimeMillis());
				}
				// These paths return the stream marker directly instead of breaking out, so the
				// XML wrapper at the end is skipped.
				if (br == null || br.isFinished()) {
					ctx.setCTOct();
					ctx.getResponse().setStatus(202);
					ctx.getResponse().setContentLength(0);
					return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
				}
				BackupFileList bfl = br.findList(nodeid);
				DataList<BackupFile> bfs = bfl.nextList(50);
				// give the producer a moment before reporting an empty list
				if (bfs.size() == 0 && !br.isFinished()) {
					Thread.sleep(500);
					bfs = bfl.nextList(50);
				}
				if (bfs.size() <= 0) {
					ctx.setCTOct();
					ctx.getResponse().setStatus(204);
					ctx.getResponse().setContentLength(0);
					return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
				}
				ctx.setCTXML("utf-8");
				StringBuffer sb = new StringBuffer();
				// Each file handed out gets the caller's run id, which download later compares
				// against the request's runid.
				for (BackupFile b : bfs) {
					b.setDrunid(drunid);
					sb.append(b.toXMLStringAndDir(br));
				}
				d = sb.toString();
				sb = null;
				bfs.clear();
				bfs = null;
				code = 200;
			} while (false);
		} catch (Throwable tx) {}
		return ctx.xmld(code, d);
	}

}
