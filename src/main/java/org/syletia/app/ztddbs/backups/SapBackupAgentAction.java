/*
 * Serves one backup node's HTTP views for remote nodes. They check and validate peers, list stored
 * plans and records, stream stored files back, and receive uploaded files and plan configuration.
 * The file views run gset, resolve a BackupClient from the node id in the header map of
 * Backup.getHdMap, and pass it through checkUser before touching storage. Paths come from
 * BackupConfig, with request parts stripped of "#", "~" and "..", and many resolved files are
 * checked with isInside. Uploads go to ".sapbuptempfile" siblings in the record tree and in a
 * margined or mirror tree, and are then renamed. checkmodifylist tells the client what is present
 * and what can resume.
 */
package org.syletia.app.ztddbs.backups;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupClient;
import org.syletia.app.ztddbs.backups.core.BackupConfig;
import org.syletia.app.ztddbs.backups.core.BackupPlan;
import org.syletia.app.ztddbs.backups.core.BackupServer;

import zt.verip.commons.VeripException;
import zt.verip.commons.codec.Base64;
import zt.verip.commons.core.DataList;
import zt.verip.commons.core.DataMap;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNode;
import zt.verip.commons.util.ZTCNode;
import zt.verip.web.core.CodeException;
import zt.verip.web.core.Sys;
import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.annotation.OMSAction;
import zt.verip.web.core.annotation.OMSView;
import zt.verip.web.core.defaultuser.DefaultUserSupport;
import zt.verip.web.core.defaultuser.User;

@OMSAction(key = "ztsap", module = "ztsap", name = "/sapbackupagent", forwards = {})
public class SapBackupAgentAction {

	// Runs ctx.act("sap_index") when the request carries no "omsv" value, and raises status 409
	// when Backup.verify rejects the request.
	private void gset(VeripRequestContext ctx) {
		if (!ctx.hl(ctx.vg("omsv"))) {
			ctx.act("sap_index");
		}

		if (!Backup.verify(ctx)) {
			ctx.error(409);
		}
	}

	// Builds an XML fragment with one <plans> element per subdirectory of the client's storage
	// root, each holding that plan's config text. When planid is given, it adds up to ten <record>
	// elements for the plan's record directories and then the listing from listFiles. Returns ""
	// when there is no storage root. Because exceptions are only printed, it returns whatever was
	// built before a failure.
	public static String listplanrecords(VeripRequestContext ctx,
			BackupClient bc) {
		StringBuffer sb = new StringBuffer();
		try {
			// planid=null:file.list() , planid !=null: record.list()
			String planid = ctx.vg("planid");
			// Removes these sequences instead of rejecting them, e.g. "../p1" becomes "/p1" and
			// "p#1" becomes "p1".
			planid = StringHelper.$replace(planid, "#", "");
			planid = StringHelper.$replace(planid, "~", "");
			planid = StringHelper.$replace(planid, "..", "");

			// get all plan root,and show it.
			File root = BackupConfig.getConfig().getStorageRootNoC(bc);
			if (root == null) {
				return "";
			}
			File plans[] = root.listFiles();
			for (File r : plans) {
				if (r.isDirectory()) {
					String rxml = null;
					try {
						// A missing or unreadable config leaves rxml null, which becomes "", so
						// the plan still appears as an empty element.
						rxml = IO.readToString(new File(r, "sapbackup_planconfig.backupconfig"), "utf-8");
					} catch (Throwable tx) {
					}
					if (rxml == null) {
						rxml = "";
					}
					// Dropping the "<?...?>" declaration lets the config document be nested inside
					// the wrapper element.
					rxml = StringHelper.clear(rxml, "<?", "?>"); // clear
																	// headerinfo.
					sb.append("<plans name=\"" + XML.es(r.getName()) + "\">"
									+ rxml + "</plans>");
				}
			}
			// show special plan record.
			if (ctx.hl(planid)) {
				File proot = BackupConfig.getConfig().getStorageRootNoC(bc,
						planid);
				if (proot.exists()) {
					File cfgfile = new File(proot,
							"sapbackup_planconfig.backupconfig");
					BackupPlan plan = null;
					if (cfgfile.exists()) {
						// Without a config file, plan stays null and listFiles can only use the
						// request's mirror flag.
						plan = new BackupPlan(cfgfile);
					}

					File records[] = proot.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							// Keeps only directories and skips the one named Backup.MARGINED in
							// any letter case, so the margined copy is never listed as a record.
							return pathname.isDirectory()
									&& !Backup.MARGINED
											.equalsIgnoreCase(pathname
													.getName());
						}

					});
					// The order from Backup.sortFiles decides which records survive the cut. c is
					// incremented before the test, so records 1 to 10 are emitted and the 11th
					// stops the loop.
					Backup.sortFiles(records);// records is sorted
					int c = 0;

					for (File r : records) {
						if (++c > 10) {
							break;// limit ten.
						}

						String rxml = null;
						try {
							rxml = IO.readToString(new File(r,
									"sapbackup_planconfig.backupconfig"),
									"utf-8");
						} catch (Throwable tx) {
						}
						if (rxml == null) {
							rxml = "";
						}
						rxml = StringHelper.clear(rxml, "<?", "?>"); // clear
																		// headerinfo.
						sb.append("<record name=\"" + XML.es(r.getName()) + "\">"
										+ rxml + "</record>");
					}

					listFiles(ctx, sb, bc, proot, plan);

				}
			}
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return sb.toString();
	}

	private static void listFiles(VeripRequestContext ctx, StringBuffer sb, BackupClient bc, File proot, BackupPlan plan)
			throws IOException {

		String path = ctx.vg("path");
		String dirname = ctx.vg("dirname");

		/* settings margedDir for passive. */
		long mirror = ctx.l("mirror", -1);

		if (path == null) {
			path = "";
		}
		if (dirname == null) {
			dirname = "";
		}

		if (mirror == -1 && plan != null) {
			mirror = plan.isMirror() ? 1 : 0;
		}

		/* safe start. */
		path = StringHelper.$replace(path, "#", "");
		path = StringHelper.$replace(path, "~", "");
		path = StringHelper.$replace(path, "..", "");

		dirname = StringHelper.$replace(dirname, "#", "");
		dirname = StringHelper.$replace(dirname, "~", "");
		dirname = StringHelper.$replace(dirname, "..", "");

		path = StringHelper.$replace(path, "\\", "/");
		// Backslashes are unified first, so "\\a\\b" becomes "/a/b" and then "a/b" after the
		// leading slashes are dropped.
		while (path.indexOf('/') == 0) {
			path = path.substring(1);
		}

		String recordid = ctx.vg("recordid");

		// step1. locate the directory.
		File dir = null;
		// At the root (empty path and dirname), plain files are suppressed by the !isroot tests
		// and only directories are listed.
		boolean isroot = !ctx.hl(path) && !ctx.hl(dirname);

		File fs[] = null;
		StringBuffer sbd = new StringBuffer();
		StringBuffer sbf = new StringBuffer();
		// list files.
		if (recordid == null || "".equals(recordid)) {

			if (mirror == 1 && !Backup.isLocal(bc)) {
				// margin list directory.
				LinkedHashMap<String, String> dirmaps = Backup
						.splitDirMap(plan.getDirlists());

				String sp[] = null;
				boolean usedirname = false;
				// The first path segment selects a dirmaps key and the rest becomes the subpath.
				// For example, path "docs/a/b" with dirname "c" gives key "docs" and subpath
				// "a/b/c". When only dirname is given, its first segment picks the key but subpath
				// stays "", so dirname "docs/x" lists the top of "docs".
				if (path != null && !"".equals(path) && !"/".equals(path)) {
					sp = path.split("/", 2);
				} else if (dirname != null && !"".equals(dirname)) {
					usedirname = true;
					sp = dirname.split("/", 2);
				}
				// Reached only when path (already stripped of leading slashes) and dirname are
				// both empty, so isroot is true here and mapped entries that are files are
				// omitted.
				if (sp == null || sp.length < 1) {
					Set<String> ks = dirmaps.keySet();
					for (String k : ks) {

						String p = dirmaps.get(k);
						File r = new File(p);

						Date d = null;
						try {
							// A missing file makes lastModified return 0L, which is the epoch,
							// rather than reaching the catch.
							d = new Date(r.lastModified());
						} catch (Throwable tx) {
							d = new Date();
						}

						if (r.isFile() && !isroot) {
							sbf.append("<file type=\""
									+ r.isFile()
									+ "\" length=\""
									+ r.length()
									+ "\" m=\""
									+ DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS",
											d) + "\" name=\"" + XML.es(k) + "\">"
									+ XML.es(k) + "</file>");
						} else if (r.isDirectory()) {
							sbd.append("<file type=\""
									+ r.isFile()
									+ "\" length=\"0\"  m=\""
									+ DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS",
											d) + "\" name=\"" + XML.es(k) + "\">"
									+ XML.es(k) + "</file>");
						}
					}
				} else {
					// sp.length>=1;
					String subpath = "";
					if (sp.length >= 2 && !usedirname) {
						subpath = sp[1] + "/" + dirname;
					} else if (!usedirname) {
						subpath = dirname;
					}
					String rawname = dirmaps.get(sp[0]);
					dir = Backup.getMirrorFile(rawname, subpath);
				}
			} else {
				// Non-mirror listings without a record read from the plan's Backup.MARGINED
				// directory.
				dir = new File(proot, Backup.MARGINED + "/" + path + "/" + dirname);
			}

		} else {
			dir = new File(proot, recordid + "/" + path + "/" + dirname);
			// A target resolving outside proot leaves dir null, so only the <config> element and
			// no entries are written.
			if (!isInside(proot, dir)) {
				dir = null;
			}
		}

		if (fs == null && dir != null) {
			fs = dir.listFiles();
		}

		// step2. list files.
		sb.append("<config curpath=\"" + XML.es(path + "/" + dirname) + "\" path=\""
						+ XML.es(path) + "\" dirname=\"" + XML.es(dirname) + "\"/>");
		if (fs != null) {
			for (File r : fs) {

				Date d = null;
				try {
					d = new Date(r.lastModified());
				} catch (Throwable tx) {
					d = new Date();
				}

				if (r.isFile() && !isroot) {
					sbf.append("<file type=\""
							+ r.isFile()
							+ "\" length=\""
							+ r.length()
							+ "\" m=\""
							+ DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", d)
							+ "\" name=\"" + XML.es(r.getName()) + "\">"
							+ XML.es(r.getName()) + "</file>");
				} else if (r.isDirectory()) {
					sbd.append("<file type=\""
							+ r.isFile()
							+ "\" length=\"0\"  m=\""
							+ DTM.dateFormat("yyyy-hmm-hdd HHH:HMM:HSS", d)
							+ "\" name=\"" + XML.es(r.getName()) + "\">"
							+ XML.es(r.getName()) + "</file>");
				}

			}
		}
		// Directories were collected in sbd and files in sbf so that all directories come first in
		// the output.
		sb.append(sbd).append(sbf);
	}

	// Locates one file the way listFiles locates a directory and streams it with ctx.open after
	// setting length headers. Status 500 is raised when planid is empty, and 404 when the plan
	// directory is missing or the target is not a regular file. Any throwable becomes 404 with an
	// empty body, and the stream marker string is returned on every path.
	public static String downloadfile(VeripRequestContext ctx, BackupClient bc) {

		try {

			String planid = ctx.vg("planid");
			planid = StringHelper.$replace(planid, "#", "");
			planid = StringHelper.$replace(planid, "~", "");
			planid = StringHelper.$replace(planid, "..", "");

			if (ctx.hl(planid)) {
				File proot = BackupConfig.getConfig().getStorageRootNoC(bc,
						planid);

				if (proot.exists()) {

					File cfgfile = new File(proot,
							"sapbackup_planconfig.backupconfig");
					BackupPlan plan = null;
					if (cfgfile.exists()) {
						plan = new BackupPlan(cfgfile);
					}

					String path = ctx.vg("path");
					String dirname = ctx.vg("dirname");

					/* settings margedDir for passive. */
					long mirror = ctx.l("mirror", -1);

					if (mirror == -1 && plan != null) {
						mirror = plan.isMirror() ? 1 : 0;
					}

					if (path == null) {
						path = "";
					}
					if (dirname == null) {
						dirname = "";
					}

					/* safe start. */
					path = StringHelper.$replace(path, "#", "");
					path = StringHelper.$replace(path, "~", "");
					path = StringHelper.$replace(path, "..", "");

					dirname = StringHelper.$replace(dirname, "#", "");
					dirname = StringHelper.$replace(dirname, "~", "");
					dirname = StringHelper.$replace(dirname, "..", "");

					String rawname = "";
					path = StringHelper.$replace(path, "\\", "/");
					while (path.indexOf('/') == 0) {
						path = path.substring(1);
					}

					String recordid = ctx.vg("recordid");

					// step1. locate the file.
					File file = null;
					if (ctx.hl(recordid)) {
						file = new File(proot, recordid + "/" + path + "/"
								+ dirname);
						if (!isInside(proot, file)) {
							file = null;
						}
					} else {
						if (mirror == 1 && !Backup.isLocal(bc)) {
							// margin list directory.
							String sp[] = path.split("/", 2);
							String subpath = "";
							if (sp.length == 2) {
								subpath = sp[1];
							}
							LinkedHashMap<String, String> dirmaps = Backup
									.splitDirMap(plan.getDirlists());

							rawname = dirmaps.get(sp[0]);
							file = Backup.getMirrorFile(rawname, subpath + "/"
									+ dirname);
						} else {
							file = new File(proot, Backup.MARGINED + "/" + path + "/"
									+ dirname);
						}
					}
					// The isFile test means a directory name yields 404 as well.
					if (file == null || !file.exists() || !file.isFile()) {
						ctx.error(404);
					}

					/* start: download file. */
					ctx.getResponse().setContentLength((int) file.length());
					ctx.getResponse().setHeader("Content-Length",
							file.length() + "");
					ctx.getResponse().setHeader("EX_ZT_CONTENT_LENGTH",
							file.length() + "");
					ctx.open(file); // stream file on response. this ctx should stop to do anything.
				} else {
					ctx.error(404);
				}
			} else {
				ctx.error(500);
			}
		} catch (Throwable tx) {
			ctx.getResponse().setStatus(404);
			ctx.getResponse().setContentLength(0);
		}
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}
	
	// A header user id of "admin" always passes. A client with no sysuserid accepts only admin.
	// Any other user id must equal the client's sysuserid, or status 500 is raised.
	private void checkUser(VeripRequestContext ctx,BackupClient bc){
		String uid = ctx.getHeader("EX_ZTB_USERID");
		if (!ctx.hl(bc.getSysuserid())) {
			if (!"admin".equals(uid)) {
				ctx.error(500);
			}
		} else {
			// different userid.
			if (!"admin".equals(uid)) {
				if (!uid.equals(bc.getSysuserid())) {
					ctx.error(500);
				}
			}
		}			
	}

	// Switches the context with setCTOct, runs gset, resolves the client from the header node id
	// and checks the user before delegating to downloadfile. Failures before the delegation give
	// 500 with an empty body.
	@OMSView(csrf = false)
	public String downloadbyclientnode(VeripRequestContext ctx) {

		try {
			ctx.setCTOct();
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);

			String nodeid = dm.getString("EX_ZTB_NODEID");
			BackupClient bc = Backup.findClientNode(nodeid);
			checkUser(ctx,bc);
			return downloadfile(ctx, bc);
		} catch (Throwable tx) {
			ctx.getResponse().setStatus(500);
			ctx.getResponse().setContentLength(0);
		}
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}

	// Returns the listplanrecords XML with code 200. Because that method swallows its own errors,
	// code 406 results only from failures in gset, the header map, the node lookup or checkUser.
	@OMSView(csrf = false)
	public String listdirbyclientnode(VeripRequestContext ctx) {
		int code = 406;
		String d = "";
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			BackupClient bc = Backup.findClientNode(nodeid);
			checkUser(ctx,bc);
			
			d = listplanrecords(ctx, bc);
			code = 200;
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return ctx.xmld(code, d);
	}

	// Takes file metadata from the header map. Type 0 creates the directory root/dirn/relpath.
	// Type 1 streams the request body into temp files in both the record tree and the mirror or
	// margined tree and then renames them. Any other type writes nothing yet still returns 200.
	// Failures set status 500 and return code 406.
	@OMSView(csrf = false)
	public String upload(VeripRequestContext ctx) {
		int code = 406;
		String d = "";

		String planid = null;
		String recordid = null;
		String dirn = null;
		String relpath = null;
		String rawname = null;
		BackupClient bc = null;
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			int type = dm.getInt("EX_ZTB_FILE_TYPE", -1);
			planid = dm.getString("EX_ZTB_FILE_PLANID");
			recordid = dm.getString("EX_ZTB_FILE_RECORDID");
			String path = dm.getString("EX_ZTB_FILE_PATH");
			String dirname = dm.getString("EX_ZTB_FILE_DIRNAME");
			String rname = dm.getString("EX_ZTB_FILE_DIR");
			long modify = dm.getLong("EX_ZTB_FILE_MODIFY");
			long filesize = dm.getLong("EX_ZTB_FILE_SIZE");

			long mirror = dm.getLong("EX_ZTB_FILE_MIRROR");
			long transsize = dm.getLong(Backup.FILE_TRANSSIZE, 0);

			// Decoding runs in order, so a failure on path leaves relpath, dirn and rawname all
			// null, and a failure on dirname leaves dirn and rawname null.
			try {
				relpath = Base64.decode2str(path, "utf-8");
				dirn = Base64.decode2str(dirname, "utf-8");
				rawname = Base64.decode2str(rname, "utf-8");
			} catch (Exception e) {
			}

			String nodeid = dm.getString("EX_ZTB_NODEID");
			bc = Backup.findClientNode(nodeid);
			
			checkUser(ctx,bc);
			
			EasyLicense.BackupLicense el = EasyLicense.getLicense();

			// With an invalid license, passive clients and non-local clients whose host lacks a
			// fixed suffix get 510. With a valid one, 510 is raised when the licensed client count
			// is below Backup.listClientsCount().
			if (!el.isValid()) {
				if ("passive".equals(bc.getClienttype())
						|| (!Backup.isLocal(bc) && !bc.getHost().endsWith(
								"backup.vendor.example"))) {
					ctx.error(510);
				}
			} else {
				if (el.getClients() < Backup.listClientsCount()) {
					ctx.error(510);
				}
			}

			File root = BackupConfig.getConfig().getStorageRoot(bc, planid,
					recordid);
			File mRoot = BackupConfig.getConfig().getStorageRoot(bc, planid,
					Backup.MARGINED);

			if (type == 0) { // directory
				File f = new File(root, dirn + "/" + relpath);
				if (!isInside(root, f)) {
					ctx.error(403);
				}
				f.mkdirs();
				if (modify > 0) {
					f.setLastModified(modify);
				}
			} else if (type == 1) {
				// updateprocess...
				Backup.Server.createProcessingFileRecord(bc, planid, recordid,
						dirn, relpath, filesize, modify);

				File destfile = new File(root, dirn + "/" + relpath);
				File tempfile = new File(root, dirn + "/" + relpath
						+ ".sapbuptempfile");
				OutputStream out = null;

				File mdestfile = null;
				File mtempfile = null;

				if (mirror == 1 && !Backup.isLocal(bc)) {
					mdestfile = Backup.getMirrorFile(rawname, relpath);
					mtempfile = Backup.getMirrorFile(rawname, relpath
							+ ".sapbuptempfile");
				} else {
					mdestfile = new File(mRoot, dirn + "/" + relpath);
					mtempfile = new File(mRoot, dirn + "/" + relpath
							+ ".sapbuptempfile");
				}

				// The containment base is the mirror source root in mirror mode and mRoot
				// otherwise, matching how mdestfile and mtempfile were built.
				File mbase = (mirror == 1 && !Backup.isLocal(bc)) ? Backup
						.getMirrorFile(rawname, "") : mRoot;
				if (!isInside(root, destfile) || !isInside(root, tempfile)
						|| !isInside(mbase, mdestfile)
						|| !isInside(mbase, mtempfile)) {
					ctx.error(403);
				}

				OutputStream mout = null;
				try {
					if (!tempfile.getParentFile().exists()) {
						tempfile.getParentFile().mkdirs();
					}
					if (!mtempfile.getParentFile().exists()) {
						mtempfile.getParentFile().mkdirs();
					}
					// A positive FILE_TRANSSIZE header opens both temp files for appending, so a
					// resumed upload continues after the bytes already stored. Without it, both
					// temp files are truncated first.
					if (transsize > 0) {
						out = new BufferedOutputStream(new FileOutputStream(
								tempfile, true));
						mout = new BufferedOutputStream(new FileOutputStream(
								mtempfile, true));
					} else {
						out = new BufferedOutputStream(new FileOutputStream(
								tempfile));
						mout = new BufferedOutputStream(new FileOutputStream(
								mtempfile));
					}

					copy(ctx.getRequest().getInputStream(), out, mout, Backup.BUFFER_SIZE); // write
																				// out
																				// file.
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
					}
					try {
						if (mout != null) {
							mout.flush();
							mout.close();
						}
					} catch (IOException e) {
					}
					out = null;
					mout = null;

					// The record copy is renamed only when destfile does not exist yet. An
					// existing record file is kept, and the temp file stays beside it.
					if (tempfile.exists()) {
						if (!destfile.exists()) {
							tempfile.renameTo(destfile);
							if (modify > 0) {
								destfile.setLastModified(modify);
							}
						}
					}

					// margin name;
					if (mdestfile.exists()) {
						mdestfile.delete();
					}
					if (mtempfile.exists()) {
						if (!mdestfile.exists()) {
							mtempfile.renameTo(mdestfile);
							if (modify > 0) {
								mdestfile.setLastModified(modify);
							}
						}
					}

					Backup.Server.deleteProcessingFileRecord(bc, planid,
							recordid, dirn, relpath);

				} catch (Throwable e) {
					Sys.loga(e);
					e.printStackTrace();
					// Rethrowing sends the failure to the outer catch, which sets status 500. The
					// finally block still closes any open stream.
					throw e;
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					try {
						if (mout != null) {
							mout.close();
						}
					} catch (IOException e) {
					}
				}
				out = null;
				mout = null;
				destfile = null;
				tempfile = null;
				mdestfile = null;
				mtempfile = null;
			}

			dm.clear();
			dm = null;
			code = 200;

		} catch (Throwable tx) {
			tx.printStackTrace();
			ctx.getResponse().setStatus(500);
		}
		return ctx.xmld(code, d);
	}

	// Stores the "content" parameter as a plan config file. fileid 0 writes the plan-level file
	// and copies it into the record directory as the current plan. Any other fileid writes into
	// the record directory, and fileid 1 is also copied to the plan directory as the last run.
	// Expired clients (getExpFlag 1) get 409, and license failures get 401 with an empty body.
	@OMSView(csrf = false)
	public String uploadconfig(VeripRequestContext ctx) {
		int code = 406;
		String d = "";
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);

			String planid = ctx.vg("planid");
			String recordid = ctx.vg("recordid");
			String nodeid = dm.getString("EX_ZTB_NODEID");

			BackupClient bc = Backup.findClientNode(nodeid);
			checkUser(ctx,bc);
			
			if (bc.getExpFlag() == 1) {
				ctx.error(409);
			}

			EasyLicense.BackupLicense el = EasyLicense.getLicense();

			if (!el.isValid()) {
				if ("passive".equals(bc.getClienttype())
						|| (!Backup.isLocal(bc) && !bc.getHost().endsWith(
								"backup.vendor.example"))) {
					ctx.getResponse().setStatus(401);
					ctx.getResponse().setContentLength(0);
					return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
				}
			} else {
				if (el.getClients() < Backup.listClientsCount()) {
					ctx.getResponse().setStatus(401);
					ctx.getResponse().setContentLength(0);
					return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
				}
			}

			// Serializes calls on this action instance, because every writer of a given directory
			// uses the same ".tmp" name.
			synchronized (this) {
				File root = BackupConfig.getConfig().getStorageRoot(bc, planid);
				int fileid = ctx.i("fileid");

				long length = ctx.getRequest().getContentLength();
				// A body of 1048576 bytes or more, or a length of 0 or less (including unknown),
				// gets 202 with an empty body and nothing is written.
				if (length >= 1024 * 1024 || length <= 0) { // limit file
															// length, 1M.
					ctx.getResponse().setStatus(202);
					ctx.getResponse().setContentLength(0);
					return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
				}

				File file = null;
				File tempfile = null;
				if (fileid == 0) {
					tempfile = new File(root,
							"sapbackup_planconfig.backupconfig.tmp");
					file = new File(root, "sapbackup_planconfig.backupconfig");
				} else {
					root = BackupConfig.getConfig().getStorageRoot(bc, planid,
							recordid);
					tempfile = new File(root,
							"sapbackup_planconfig.backupconfig.tmp");
					file = new File(root, "sapbackup_planconfig.backupconfig");
				}
				String content = ctx.vg("content");

				OutputStream out = null;
				try {
					try {
						if (tempfile.isFile()) {
							tempfile.delete();
						}
					} catch (Throwable tx) {
					}
					// The temp file is written completely before the old config is deleted. A
					// write failure therefore leaves the old config in place.
					out = new FileOutputStream(tempfile);
					out.write(content.getBytes("utf-8"));
					out.flush();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Throwable tx) {
						}
					}
				}
				if (file.exists()) {
					file.delete();
				}
				if (tempfile.exists()) {
					tempfile.renameTo(file);
					if (fileid == 0) {
						try {
							IO.copy(file, new File(BackupConfig.getConfig()
									.getStorageRoot(bc, planid, recordid),
									"sapbackup_currentplan.backupconfig"));
						} catch (Throwable tx) {
						}
					} else if (fileid == 1) {
						try {
							IO.copy(file, new File(BackupConfig.getConfig()
									.getStorageRoot(bc, planid),
									"sapbackup_lastrun.backupconfig"));
						} catch (Throwable tx) {
						}
					}
				}
				code = 200;
			}

			dm.clear();
			dm = null;
		} catch (CodeException tx) {
			Sys.loga(tx);
			ctx.getResponse().setStatus(401);
		} catch (Throwable tx) {
			Sys.loga(tx);
			ctx.getResponse().setStatus(500);
		}
		return ctx.xmld(code, d);
	}

	// Reads <f> entries from the "xml" parameter and writes one digit per entry. The digit is 1
	// when the entry is already present or was created, 0 when it must be uploaded, 2 on an error
	// and 3 for an unknown type. Resumable files add ":" and "index-length" pairs. For example, a
	// created directory, an unchanged file and a half-sent file of 4096 bytes give "100:2-4096".
	@OMSView(csrf = false)
	public String checkmodifylist(VeripRequestContext ctx) {
		try {
			gset(ctx);
			DataMap dm = Backup.getHdMap(ctx);
			String planid = ctx.vg("planid");
			String nodeid = dm.getString("EX_ZTB_NODEID");

			BackupClient bc = Backup.findClientNode(nodeid);
			
			checkUser(ctx,bc);
			
			String recordid = ctx.vg("recordid");
			File root = BackupConfig.getConfig().getStorageRoot(bc, planid,
					recordid);
			File mRoot = BackupConfig.getConfig().getStorageRoot(bc, planid,
					Backup.MARGINED);

			String xml = ctx.vg("xml");
			ZTCNode c = new ZTCNode(xml);
			List<XMLNode> x = c.getDataTagList("f");
			StringBuffer sb = new StringBuffer();

			DataList<String> cursize = new DataList<String>();

			for (int i = 0; i < x.size(); i++) {
				int st = 0;
				XMLNode n = x.get(i);
				try {

					int type = n.iattr("t", -1);
					String dn = n.sattr("dn");
					String rawname = n.sattr("rn");
					String rp = n.sattr("p");
					long lm = n.lattr("m", 0);

					long mirror = n.lattr("mi", 0);
					long filesize = n.lattr("l", 0);

					File f = null;
					File tempfile = null;
					File temprfile = null;

					// temprfile is the partial copy in the record tree and tempfile the partial
					// copy in the mirror or margined tree. A resume is offered only when both
					// exist with equal lengths.
					if (type == 1) {
						temprfile = new File(root, dn + "/" + rp
								+ ".sapbuptempfile");
					}

					if (mirror == 1 && !Backup.isLocal(bc)) {
						f = Backup.getMirrorFile(rawname, rp);
						if (type == 1) {
							tempfile = Backup.getMirrorFile(rawname, rp
									+ ".sapbuptempfile");
						}
					} else {
						f = new File(mRoot, dn + "/" + rp);
						if (type == 1) {
							tempfile = new File(mRoot, dn + "/" + rp
									+ ".sapbuptempfile");
						}
					}
					File fbase = (mirror == 1 && !Backup.isLocal(bc)) ? Backup
							.getMirrorFile(rawname, "") : mRoot;
					if ((f != null && !isInside(fbase, f))
							|| (tempfile != null && !isInside(fbase, tempfile))
							|| (temprfile != null && !isInside(root, temprfile))) {
						ctx.error(403);
					}
					if (type == 0) {
						// create directory.
						if ((f == null || !f.exists()) || !f.isDirectory()) {
							// For a type 0 entry this creates the directory when it is missing or
							// is not a directory, and then applies the modification time lm when
							// it is positive.
							f.mkdirs();
						}
						try {
							if (lm > 0 && f != null) {
								f.setLastModified(lm);
							}
						} catch (Throwable tx) {
						}

						st = 1;
					} else if (type == 1) {
						// A file counts as unchanged when the mirror or margined copy exists with
						// the same nonzero modification time. Its size is not compared.
						if (f != null && f.exists() && f.isFile() && lm != 0
								&& f.lastModified() == lm) {
							// file is same . ignore this file.
							st = 1;
						} else {

							try {
								// isSameFileRecord compares the processing record left by upload
								// with this entry's size and time, so temp files from a different
								// version of the file are not offered for resume.
								boolean issame = Backup.Server.isSameFileRecord(
										bc, planid, recordid, dn, rp,
										filesize, lm);
								if (issame && tempfile != null
										&& tempfile.isFile()
										&& temprfile != null
										&& temprfile.isFile() // temp file
																// record
																// exist.
										&& temprfile.length() == tempfile
												.length()) {

									cursize.add(i + "-" + tempfile.length());
								}
							} catch (Throwable tx) {
							}

						}
					} else {
						st = 3;
					}
				} catch (Throwable tx) {
					st = 2;
				}
				sb.append(st);

			}
			String d = sb.toString();

			if (cursize.size() > 0) { // file upload.
				d += ":" + cursize.join(",");
			}

			c = null;
			x.clear();
			x = null;
			sb = null;
			bc = null;
			dm.clear();
			dm = null;
			// The result is written straight to the output stream, so the method returns the
			// stream marker instead of an XML result.
			ctx.getOut().write(d.getBytes("utf-8"));
			System.gc();

		} catch (Throwable tx) {
			Sys.loga(tx);
			tx.printStackTrace();
			ctx.getResponse().setStatus(500);
		}
		return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
	}

	// Canonical paths resolve ".." segments and links before comparing. Appending the separator
	// stops "/data/ab" from counting as inside "/data/a", and the base itself counts as inside.
	// Throws IOException when a path cannot be made canonical.
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return p.equals(b) || p.startsWith(prefix);
	}

	// Writes and flushes each chunk to both streams so the two copies grow together. After every
	// read it checks Backup.sysstatus and throws VeripException once that is false, which leaves
	// partial temp files that a later resume can append to. Zero-length reads write nothing but
	// keep looping.
	public static void copy(InputStream in, OutputStream out,
			OutputStream cout, int buffersize) throws IOException {
		byte[] buf = new byte[buffersize];
		int len = in.read(buf);
		while (len >= 0) {
			if (len > 0) {
				out.write(buf, 0, len);
				cout.write(buf, 0, len);

				out.flush();
				cout.flush();
			}
			if (!Backup.sysstatus) { // abort when the backup system is shutting down.
				throw new VeripException("Backup System Exit!");
			}
			len = in.read(buf);

		}
		out.flush();
		cout.flush();
	}

	// Requires targetnodeid to equal this node's id, otherwise 405. A client must be known (403)
	// and pass checkUser, and when Backup.verify fails only passive clients are accepted (409). A
	// server must be known, and when verify fails it is accepted only if it is not passive. A
	// CodeException's own code becomes the result, and other failures leave 400.
	@OMSView(csrf = false)
	public String check(VeripRequestContext ctx) {
		int code = 400;
		String d = "";
		try {
			boolean verify = Backup.verify(ctx);

			String targetnodeid = ctx.vg("targetnodeid");
			BackupConfig cbc = BackupConfig.getConfig();
			if (!cbc.getNodeid().equals(targetnodeid)) {
				ctx.error(405);
			}

			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");
			String nodetype = dm.getString("EX_ZTB_TYPE");

			if ("client".equals(nodetype)) {

				BackupClient bc = Backup.findClientNode(nodeid);
				if (bc != null) {
					checkUser(ctx,bc);
					if (!verify
							&& !Backup.isPassive(bc)) {
						ctx.error(409);
					}
				} else {
					ctx.error(403);
				}
			} else {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (bc == null) {
					ctx.error(403);
				} else if (!verify
						&& Backup.isPassive(bc)) {
					ctx.error(409);
				}

			}
			code = 200;
		} catch (CodeException tx) {
			code = tx.getCode();
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return ctx.xmld(code, d);
	}

	// Checks that targetnodeid matches this node and that the calling client or server node is
	// known. It then returns a <user> element with 200 only when getUser found a user for the
	// given id and password. Otherwise the code stays 406, or becomes the code of a raised
	// CodeException.
	@OMSView(csrf = false)
	public String validuser(VeripRequestContext ctx) {
		int code = 406;
		String d = "";
		try {
			String userid = ctx.vg("userid");
			String userpwd = ctx.vg("userpwd");

			String targetnodeid = ctx.vg("targetnodeid");

			BackupConfig cbc = BackupConfig.getConfig();
			if (!cbc.getNodeid().equals(targetnodeid)) {
				ctx.error(405);
			}

			User u = DefaultUserSupport.getUser(userid, userpwd);

			DataMap dm = Backup.getHdMap(ctx);
			String nodeid = dm.getString("EX_ZTB_NODEID");

			String nodetype = dm.getString("EX_ZTB_TYPE");

			if ("client".equals(nodetype)) {

				BackupClient bc = Backup.findClientNode(nodeid);
				if (bc == null) {
					ctx.error(403);
				}
			} else {
				BackupServer bc = Backup.findServerNode(nodeid);
				if (bc == null) {
					ctx.error(403);
				}
			}

			if (u != null) {
				d = "<user" + XML.p("userName", u.getUserName()) + XML.p("trueName", u.getTrueName()) + "/>";
				code = 200;
			} // else is not valid user.

		} catch (CodeException tx) {
			code = tx.getCode();
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return ctx.xmld(code, d);
	}

}
