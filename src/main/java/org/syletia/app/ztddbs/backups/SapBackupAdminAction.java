/*
 * Serves the admin pages and XML endpoints of the backup module. These cover registering server
 * and client nodes, backup plans, manual runs and their cancellation, license updates, zip jobs
 * and their download, remote file listing and download, and server-side directory browsing. Page
 * handlers first call one of three setup helpers, which put license, role flags, terms flag and
 * node config into the request context: gsetpub for any backup role, gset for admin roles, and
 * gsetn for admin roles without the invalid-config forward. XML handlers start from code 406, take
 * a caught CodeException's code when one occurs, and answer through ctx.xmld(code, body). The
 * per-user terms agreement is a file under WEB-INF/backups/toss named by the user id, written by
 * agreetos and read by loadTos.
 */
package org.syletia.app.ztddbs.backups;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupClient;
import org.syletia.app.ztddbs.backups.core.BackupConfig;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecord;
import org.syletia.app.ztddbs.backups.core.BackupDownloadRecordQ;
import org.syletia.app.ztddbs.backups.core.BackupPlan;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.BackupServer;
import org.syletia.app.ztddbs.backups.core.BackupServerNode;
import org.syletia.app.ztddbs.backups.core.BackupStatus;
import org.syletia.app.ztddbs.backups.core.BackupZipper;
import org.syletia.app.ztddbs.backups.core.BackupZipperQ;
import org.syletia.app.ztddbs.backups.threads.ZipWorker;

import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;
import zt.verip.commons.annotation.Comment;
import zt.verip.commons.codec.MD5;
import zt.verip.commons.core.DataList;
import zt.verip.commons.http.HTTPBuilder;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.ZTCNode;
import zt.verip.web.core.CodeException;
import zt.verip.web.core.Sys;
import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.annotation.Forward;
import zt.verip.web.core.annotation.ForwardType;
import zt.verip.web.core.annotation.OMSAction;
import zt.verip.web.core.annotation.OMSView;
import zt.verip.web.core.defaultuser.User;
import zt.verip.web.core.servlet.ForwardViewException;

/**
 * BackupCore OMS Admin Actions
 */

@OMSAction(
        key = "ztddbs",
        module = "ztddbs",
        name = "/sapbackup",
        forwards = {
                @Forward(name = "norole", uri = "norole.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "innernorole", uri = "norole.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupindex", uri = "sapbackupindex.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupplans", uri = "sapbackupplans.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupplandetail", uri = "sapbackupplandetail.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupconfig", uri = "sapbackupconfig.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupservers", uri = "sapbackupservers.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupclients", uri = "sapbackupclients.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupfilelist", uri = "sapbackupfilelist.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupmyzips", uri = "sapbackupmyzips.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackuprunning", uri = "sapbackuprunning.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupdownloading", uri = "sapbackupdownloading.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackuprunning_data", uri = "sapbackuprunning_data.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "sapbackupdownloading_data", uri = "sapbackupdownloading_data.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "userlist", uri = "userlist.jsp", type = ForwardType.ADMIN_JSP),
                @Forward(name = "profile", uri = "profile.jsp", type = ForwardType.ADMIN_JSP),
        }

)
public class SapBackupAdminAction {

    // Records the current user's terms-of-service choice by writing the "status" parameter as text
    // to a file named by the user id, which loadTos reads later. Needs a login and answers 200 on
    // success, a CodeException's code, or 406 for any other failure.
    @OMSView
    public String agreetos(final VeripRequestContext ctx) {
        int code = 406;
        String d = "";
        try {
            ctx.checkLogin();
            int v = ctx.i("status");
            // The parent directory is created first if it is absent, so the first agreement on a
            // fresh install can be written.
            File tosfile = ctx.getFile("WEB-INF/backups/toss/" + ctx.getUID());
            if (!tosfile.getParentFile().exists()) {
                tosfile.getParentFile().mkdirs();
            }
            // The integer parsed from the request is stored as is; loadTos treats only 1 as
            // agreed, so status 0 or any other number keeps the reminder on.
            IO.saveString(tosfile, v + "", "utf-8");
            ctx.log("AgreeTOSStatus", new String[]{v + ""});
            Sys.loga("AgreeTOSStatus", v + "");
            code = 200;
        } catch (CodeException tx) {
            code = tx.getCode();
        } catch (Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    // Sets "needtiptos" to 0 only when the user's terms file exists and parses to 1. A missing
    // file or content such as "0" or "yes" gives 1, and any failure is swallowed and also gives 1.
    // saveplan relies on this value through gset.
    private void loadTos(final VeripRequestContext ctx) {
        int needtiptos = 1;
        try {
            final String uid = ctx.getUID();
            File tosfile = ctx.getFile("WEB-INF/backups/toss/" + uid);
            if (tosfile.exists() && tosfile.isFile()) {
                needtiptos = ZT.parseInt(IO.read(tosfile), 0) == 1 ? 0 : 1;
            }
        } catch (final Throwable tx) {

        }
        ctx.add("needtiptos", needtiptos);
    }

    // Page setup for any backup role (admin, root, sapbackup or sapbackupuser). It fills the
    // context with the active-menu flag, terms flag, license, role flags, tab and node config. It
    // then forwards to the index view when the config has no usable node id.
    private void gsetpub(final VeripRequestContext ctx) {
        ctx.setParamsToRequest("");

        // With no "omsv" parameter the index menu entry is marked active; otherwise "<omsv>_act"
        // is set, e.g. omsv=plans sets "plans_act".
        if (!ctx.hl(ctx.vg("omsv"))) {
            ctx.act("sapbackupindex_act");
        } else {
            ctx.act(ctx.vg("omsv") + "_act");
        }
        loadTos(ctx);
        ctx.add("license", EasyLicense.getLicense());
        ctx.add("isdefaultuser", Backup.isDefaultUser() ? 1 : 0);
        ctx.act("sapbackupsys_act");
        // Limits the page to these four roles; the hasbackupadmin and hasbackupuser values below
        // are separate 0/1 flags for the views.
        ctx.checkRolesForward("admin,root,sapbackup,sapbackupuser");
        ctx.add("hasbackupadmin", ctx.hasRole("admin,root,sapbackup") ? 1 : 0);
        ctx.add("hasbackupuser", ctx.hasRole("admin,root,sapbackup,sapbackupuser") ? 1 : 0);
        int tab = ctx.i("tab");
        ctx.add("tab", tab);
        // The tab number becomes a flag name, e.g. tab=2 sets "act_tab_2".
        ctx.act("act_tab_" + tab);
        final BackupConfig bc = BackupConfig.getConfig();
        ctx.add("nodeconfig", bc);
        // Gives 1 only when a config exists and its node id is non-null and non-empty; a config
        // without a node id gives 0.
        ctx.add("isconfigvalid", (bc != null && bc.getNodeid() != null) && (!"".equals(bc.getNodeid())) ? 1 : 0);
        // The forward is thrown only after all data has been added, so the index view has license,
        // role and config values. saveconfig catches exactly this forward so the first
        // configuration can be saved.
        if (ctx.getDataInt("isconfigvalid") == 0) {
            throw new ForwardViewException("sapbackupindex");
        }
    }

    // Admin variant of gsetpub: the steps are the same, but only admin, root or sapbackup pass the
    // role check, and the full server and client lists are added as "allservers" and "allclients".
    // Most admin handlers call it first, so its role check and invalid-config forward guard them.
    private void gset(final VeripRequestContext ctx) {
        ctx.setParamsToRequest("");

        if (!ctx.hl(ctx.vg("omsv"))) {
            ctx.act("sapbackupindex_act");
        } else {
            ctx.act(ctx.vg("omsv") + "_act");
        }
        loadTos(ctx);
        ctx.add("license", EasyLicense.getLicense());
        ctx.add("isdefaultuser", Backup.isDefaultUser() ? 1 : 0);
        ctx.act("sapbackupsys_act");
        ctx.checkRolesForward("admin,root,sapbackup");
        ctx.add("hasbackupadmin", ctx.hasRole("admin,root,sapbackup") ? 1 : 0);
        ctx.add("hasbackupuser", ctx.hasRole("admin,root,sapbackup,sapbackupuser") ? 1 : 0);
        int tab = ctx.i("tab");
        ctx.add("tab", tab);
        ctx.act("act_tab_" + tab);
        final BackupConfig bc = BackupConfig.getConfig();
        ctx.add("nodeconfig", bc);
        // Loaded before the validity check, so these lists are present even when the index forward
        // is thrown.
        ctx.add("allservers", Backup.listServers());
        ctx.add("allclients", Backup.listClients());
        ctx.add("isconfigvalid", (bc != null && bc.getNodeid() != null) && (!"".equals(bc.getNodeid())) ? 1 : 0);
        if (ctx.getDataInt("isconfigvalid") == 0) {
            throw new ForwardViewException("sapbackupindex");
        }
    }

    // Admin setup without the invalid-config forward: isconfigvalid is computed but nothing here
    // acts on it, so listdir and makedir work before a node id exists. Unlike gset, the license is
    // added before anything else, isdefaultuser is not set, and loadTos runs after the role check.
    private void gsetn(final VeripRequestContext ctx) {
        ctx.add("license", EasyLicense.getLicense());
        ctx.setParamsToRequest("");

        if (!ctx.hl(ctx.vg("omsv"))) {
            ctx.act("sapbackupindex_act");
        } else {
            ctx.act(ctx.vg("omsv") + "_act");
        }
        ctx.act("sapbackupsys_act");
        ctx.checkRolesForward("admin,root,sapbackup");
        loadTos(ctx);
        ctx.add("hasbackupadmin", ctx.hasRole("admin,root,sapbackup") ? 1 : 0);
        ctx.add("hasbackupuser", ctx.hasRole("admin,root,sapbackup,sapbackupuser") ? 1 : 0);
        int tab = ctx.i("tab");
        ctx.add("tab", tab);
        ctx.act("act_tab_" + tab);
        final BackupConfig bc = BackupConfig.getConfig();
        ctx.add("nodeconfig", bc);
        ctx.add("allservers", Backup.listServers());
        ctx.add("allclients", Backup.listClients());
        ctx.add("isconfigvalid", (bc != null && bc.getNodeid() != null) && (!"".equals(bc.getNodeid())) ? 1 : 0);
    }

    /**
     * 返回执行中的任务列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String running(VeripRequestContext ctx) {
        // Lists backup runs in the execution queue for admins. currecord defaults to the first
        // queued task and is replaced by the task named by recordid when one is given. hasrecord
        // tells the view whether currecord was set. Failures are swallowed so the page still
        // renders.
        gset(ctx);
        try {
            ctx.add("runq", BackupPlanExecuteQ.getInstance());
            DataList<BackupPlanExecuteRecord> ts = BackupPlanExecuteQ.getInstance().getTasks();
            ctx.add("qtasks", ts);
            if (ts.size() > 0) {
                ctx.add("currecord", ts.get(0));
            }
            final String recordid = ctx.vg("recordid");
            if (ctx.hl(recordid)) {
                ctx.add("currecord", BackupPlanExecuteQ.getInstance().findTask(recordid));
            }
            ctx.add("hasrecord", ctx.hasData("currecord") ? 1 : 0);
        } catch (final Throwable tx) {

        }
        // Only the literal "true" selects the fragment view; data=true returns
        // "sapbackuprunning_data", and any other value returns the full page.
        boolean isdata = "true".equals(ctx.vg("data"));
        return "sapbackuprunning" + (isdata ? "_data" : "");
    }

    /**
     * 返回下载中的任务列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String downloading(VeripRequestContext ctx) {
        // Same pattern for the download queue, except that selecting a specific record needs both
        // clientid and recordid, because findTask takes the pair.
        gset(ctx);
        try {
            ctx.add("runq", BackupDownloadRecordQ.getInstance());
            DataList<BackupDownloadRecord> ts = BackupDownloadRecordQ.getInstance().getTasks();
            ctx.add("qtasks", ts);
            if (ts.size() > 0) {
                ctx.add("currecord", ts.get(0));
            }
            final String recordid = ctx.vg("recordid");
            final String clientid = ctx.vg("clientid");
            if (ctx.hl(recordid) && ctx.hl(clientid)) {
                ctx.add("currecord", BackupDownloadRecordQ.getInstance().findTask(clientid, recordid));
            }
            ctx.add("hasrecord", ctx.hasData("currecord") ? 1 : 0);
        } catch (final Throwable tx) {

        }
        boolean isdata = "true".equals(ctx.vg("data"));
        return "sapbackupdownloading" + (isdata ? "_data" : "");
    }

    /**
     * 返回用户列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String userlist(VeripRequestContext ctx) {
        // Builds the user-list view without gset. Config, tab, license and role flags are added
        // directly and admin roles are checked, so there is no invalid-config forward. template
        // defaults to "frame" when absent.
        final BackupConfig bc = BackupConfig.getConfig();
        ctx.add("nodeconfig", bc);
        ctx.add("isconfigvalid", (bc != null && bc.getNodeid() != null) && (!"".equals(bc.getNodeid())) ? 1 : 0);
        int tab = ctx.i("tab");
        ctx.add("tab", tab);
        ctx.act("act_tab_" + tab);
        ctx.add("license", EasyLicense.getLicense());
        ctx.checkRolesForward("admin,root,sapbackup");
        ctx.add("hasbackupadmin", ctx.hasRole("admin,root,sapbackup") ? 1 : 0);
        ctx.add("hasbackupuser", ctx.hasRole("admin,root,sapbackup,sapbackupuser") ? 1 : 0);
        String template = ctx.vg("template");
        if (!ctx.hl(template)) {
            template = "frame";
        }
        ctx.add("userlist_template_id", template);
        ctx.add("list", User.getUserList());
        ctx.act("act_userlist");
        return "userlist";
    }

    /**
     * 返回Index
     *
     * @param ctx
     * @return
     */
    @OMSView(name = "default")
    public String index(VeripRequestContext ctx) {
        // Uses gsetpub, so any backup role reaches the start page along with the full plan list.
        gsetpub(ctx);
        ctx.add("list", Backup.listPlans());
        return "sapbackupindex";
    }

    /**
     * 返回Plans
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String plans(VeripRequestContext ctx) {
        gset(ctx);
        ctx.add("list", Backup.listPlans());
        return "sapbackupplans";
    }

    /**
     * 返回备份任务详细
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String showplan(VeripRequestContext ctx) {
        // Admin detail view of one plan. Tab 1 also lists the plan's finished runs, read from
        // files under /executes/<id>/finished/, sorted and paged 20 per page.
        gset(ctx);
        ctx.act("plans_act");
        String id = ctx.vg("id");
        ctx.add("plan", Backup.findPlan(id));
        int tab = ctx.i("tab");
        if (tab == 1 && ctx.hl(id)) {
            DataList<BackupPlanExecuteRecord> rs = new DataList<BackupPlanExecuteRecord>();
            // Each file in the finished folder becomes a record. Files that fail to parse, or that
            // parse without a record id, are skipped one by one, so one bad file does not hide the
            // rest.
            File dir = Backup.getFile("/executes/" + id + "/finished/");
            File[] fs = dir.listFiles();
            if (fs != null) {
                for (final File f : fs) {
                    try {
                        BackupPlanExecuteRecord r = new BackupPlanExecuteRecord(id, f);
                        if (r.getRecordid() != null && !"".equals(r.getRecordid())) {
                            rs.add(r);
                        }
                    } catch (final Throwable tx) {

                    }
                }
                // Sorting uses the records' natural ordering and runs only when the directory
                // listing returned an array.
                Collections.sort(rs);
            }

            rs.setPageSize(20);
            rs.setTotalRecord(rs.size());
            int tp = rs.getTotalPage();
            int p = ctx.p();
            // The page number is clamped into 1..total pages, e.g. p=5 with three pages shows page
            // 3 and p=0 shows page 1. The upper clamp runs last, so a total page count of 0 leaves
            // p at 0.
            if (p < 1) {
                p = 1;
            }
            if (p > tp) {
                p = tp;
            }
            // "list" holds only the current page slice with its page number and size set;
            // "listall" keeps every record and carries the current page number.
            DataList<BackupPlanExecuteRecord> curp = rs.getPage(p, 20);
            curp.setPage(p);
            curp.setPageSize(rs.getPageSize());
            ctx.add("list", curp);
            rs.setPage(p);
            ctx.add("listall", rs);
        }

        return "sapbackupplandetail";
    }

    /**
     * 返回配置
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String configs(VeripRequestContext ctx) {
        // Any RuntimeException from gset, including its forwards, is passed on unchanged.
        try {
            gset(ctx);
            return "sapbackupconfig";
        } catch (final RuntimeException tx) {
            throw tx;
        }
    }

    /**
     * 返回服务器列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String servers(VeripRequestContext ctx) {
        gset(ctx);
        ctx.add("list", Backup.listServers());
        return "sapbackupservers";
    }

    /**
     * 返回客户端列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String clients(VeripRequestContext ctx) {
        // Admin client list; the user list is added alongside the clients.
        gset(ctx);
        ctx.add("list", Backup.listClients());
        ctx.add("userlist", User.getUserList());
        return "sapbackupclients";
    }

    /**
     * 返回客户端列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String myclients(VeripRequestContext ctx) {
        // Same view as clients, but open to any backup role and limited to client nodes owned by
        // the current user id.
        gsetpub(ctx);
        ctx.add("list", Backup.listMyClients(ctx.getUID()));
        return "sapbackupclients";
    }

    /**
     * 个人资料
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String profile(VeripRequestContext ctx) {
        gsetpub(ctx);
        ctx.add("cur_loginuser", Backup.getUser(ctx.getUID()));
        return "profile";
    }

    /**
     * 更改密码
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String chpassself(VeripRequestContext ctx) {
        // Changes the logged-in user's own password. The old password is checked as the MD5 of the
        // user name followed by the supplied old password against the stored value, and
        // ctx.error(407) is called on a mismatch. The new password must be present and at least 6
        // characters long, otherwise ctx.error(408) is called.
        int code = 406;
        try {
            ctx.checkLogin();
            final User u = ctx.mapx(User.class);
            final User o = User.findByPrimaryKey(ctx.getUID());
            // For example, user "bob" with old password "pw" hashes "bobpw", and that hash must
            // equal the stored one exactly.
            String oldpass = MD5.md5(o.getUserName() + "" + ctx.vg("oldpass"));
            if (!oldpass.equals(o.getPassWord())) {
                ctx.error(407);
            }
            if (!ctx.hl(u.getPassWord()) || u.getPassWord().length() < 6) {
                ctx.error(408);
            }
            // newPass gets the mapped form object, which carries the new password; the stored user
            // o is the object that is saved.
            o.newPass(u);
            o.save();
            code = 200;

        } catch (final CodeException tx) {
            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, "");
    }

    /**
     * 获取文件列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String filelist(VeripRequestContext ctx) {
        // Chooses the nodes shown in the file browser: admins see every server and client, and
        // other users see no servers and only their own clients. When nodeid and type are given,
        // the node is loaded as curnode after a role check, and non-admins must own a client node.
        // Forwards from those checks are rethrown; other failures are swallowed and the page still
        // renders.
        gsetpub(ctx);
        try {
            final boolean hasadmin = ctx.hasRole("admin,root,sapbackup");
            if (hasadmin) {
                ctx.add("curservers", Backup.listServers());
                ctx.add("curclients", Backup.listClients());
            } else {
                ctx.add("curservers", new DataList<BackupServer>());
                ctx.add("curclients", Backup.listMyClients(ctx.getUID()));
            }

            final String nodeid = ctx.vg("nodeid");
            final String type = ctx.vg("type");
            if (ctx.hl(nodeid) && ctx.hl(type)) {
                if ("client".equals(type)) {
                    ctx.checkRoles("admin,root,sapbackup,sapbackupuser");
                    BackupClient bc = Backup.findClientNode(nodeid);
                    if (!hasadmin) {
                        ctx.checkCurUser(bc.getSysuserid(), "norole");
                    }
                    ctx.add("curnode", bc);
                } else {
                    ctx.checkRoles("admin,root,sapbackup");
                    ctx.add("curnode", Backup.findServerNode(nodeid));
                }

                // The flag name joins both parts, e.g. type=client and nodeid=n1 give
                // "node_client_n1_act".
                ctx.act("node_" + type + "_" + nodeid + "_act");
            }
        } catch (final ForwardViewException tx) {
            throw tx;
        } catch (final Throwable tx) {

        }
        return "sapbackupfilelist";
    }

    /**
     * 读取
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String read(final VeripRequestContext ctx) {
        // Returns one object as XML. "config", "servernode" and "plan" also run gset, so they need
        // admin roles. "clientnode" needs only gsetpub plus, for non-admins, ownership of the
        // node. An unknown clz or a missing object leads to ctx.error(404).
        int code = 406;
        String d = "";
        try {
            gsetpub(ctx);
            final String clz = ctx.vg("clz");
            Object o = null;
            if ("config".equalsIgnoreCase(clz)) {
                gset(ctx);
                o = BackupConfig.getConfig();
            } else if ("servernode".equalsIgnoreCase(clz)) {
                gset(ctx);
                o = Backup.findServerNode(ctx.vg("id"));
            } else if ("clientnode".equalsIgnoreCase(clz)) {
                final BackupClient bc = Backup.findClientNode(ctx.vg("id"));
                if (bc != null && !ctx.hasRole("admin,root,sapbackup")) {
                    ctx.checkCurUser(bc.getSysuserid(), "norole");
                }
                o = bc;
            } else if ("plan".equalsIgnoreCase(clz)) {
                gset(ctx);
                o = Backup.findPlan(ctx.vg("id"));
            }
            if (o == null) {
                ctx.error(404);
            }
            // The object is serialized by toXMLNode under the tag "datas" with every getter found,
            // since no field names are passed.
            d = toXMLNode(o, "datas");
            code = 200;
        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {
            tx.printStackTrace();
        }

        return ctx.xmld(code, d);
    }

    /**
     * 取当前系统状态
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String getstatus(VeripRequestContext ctx) {
        // Admin only; the body is BackupStatus's own XML, passed through unchanged.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            d = BackupStatus.getInstance().getXML();
            code = 200;
        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }

        return ctx.xmld(code, d);
    }

    /**
     * 任意对象的XML化
     *
     * @param o
     * @param fields
     * @return
     */
    public static String toXMLNode(final Object o, String tag, final String... fields) {
        // Serializes an object into one element whose name attribute is the class's simple name,
        // with one data child per property. With explicit field names, only those getters are
        // called. Otherwise fields declared in the class and its direct superclass are tried
        // through getX and isX. A null object returns "", and a null or empty tag falls back to
        // the simple class name.
        if (o == null) {
            return "";
        }
        if (tag == null || "".equals(tag)) {
            tag = o.getClass().getSimpleName();
        }
        // For example, a BackupPlan with tag "datas" starts as <datas name="BackupPlan">, and a
        // field "name" whose getter returns "abc" adds <data name="name">abc</data>.
        String s = "<" + tag + " name=\"" + o.getClass().getSimpleName() + "\">";
        try {
            if (fields != null && fields.length > 0) {
                for (final String m : fields) {
                    String name = m;

                    try {
                        // Only the first letter is capitalized, so "nodeid" maps to getNodeid. A
                        // name with no matching public getter throws, and that field is skipped
                        // without output.
                        Method mt = o.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
                        if (mt != null) {
                            Object p = mt.invoke(o);
                            String v = "";
                            // Null becomes empty text. Date and Calendar go through DTM.dateFormat
                            // with the pattern shown, and any other value is converted by string
                            // concatenation. The text is passed through XML.es before it is
                            // inserted.
                            if (p == null) {
                                v = "";
                            } else if (p instanceof Date) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Date) p);
                            } else if (p instanceof Calendar) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Calendar) p);
                            } else {
                                v = p + "";
                            }
                            s += "<data name=\"" + name + "\">" + XML.es(v) + "</data>";
                        }
                    } catch (final Exception ex) {

                    }
                }
            } else {
                final Field[] fs = o.getClass().getDeclaredFields();
                final DataList<Field> fsa = DataList.valueOf(fs);
                // Only one superclass level is added; fields declared further up the hierarchy are
                // not emitted.
                fsa.addArray(o.getClass().getSuperclass().getDeclaredFields());
                for (final Field m : fsa) {
                    String name = m.getName();

                    try {
                        Method mt = o.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
                        if (mt != null) {
                            Object p = mt.invoke(o);
                            String v = "";
                            if (p == null) {
                                v = "";
                            } else if (p instanceof Date) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Date) p);
                            } else if (p instanceof Calendar) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Calendar) p);
                            } else {
                                v = p + "";
                            }
                            s += "<data name=\"" + name + "\">" + XML.es(v) + "</data>";

                        }
                    } catch (final Exception ex) {

                    }
                    // Both getX and isX are tried for every field, so a field with both accessors
                    // produces two data elements with the same name.
                    try {
                        Method mt = o.getClass().getMethod("is" + name.substring(0, 1).toUpperCase() + name.substring(1));
                        if (mt != null) {
                            Object p = mt.invoke(o);
                            String v = "";
                            if (p == null) {
                                v = "";
                            } else if (p instanceof Date) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Date) p);
                            } else if (p instanceof Calendar) {
                                v = DTM.dateFormat("yyyy-mm-dd HH:MM:SS", (Calendar) p);
                            } else {
                                v = p + "";
                            }
                            s += "<data name=\"" + name + "\">" + XML.es(v) + "</data>";
                        }
                    } catch (final Exception ex) {

                    }
                }
            }
        } catch (final Exception ex) {

        }
        // Reached after any caught Exception above, so a failure part way still returns a closed
        // element holding the children added so far.
        s += "</" + tag + ">";
        return s;
    }

    /**
     * 保存系统配置
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String saveconfig(VeripRequestContext ctx) {
        // Saves the node configuration. gset's invalid-config forward, whose message is
        // "sapbackupindex", is swallowed so the very first config can be saved. Other forwards and
        // runtime errors reach the outer catch and leave 406. When the stored config has no node
        // id yet, createDefault registers the local node first.
        int code = 406;
        String d = "";
        try {
            try {
                gset(ctx);
            } catch (final ForwardViewException tx) {
                if (!tx.getMessage().equals("sapbackupindex")) {
                    throw tx;
                }
            } catch (final RuntimeException tx) {
                throw tx;
            }
            final BackupConfig bc = ctx.mapx(BackupConfig.class);
            final BackupConfig obc = BackupConfig.getConfig();
            if (obc.getNodeid() == null || "".equals(obc.getNodeid())) {
                createDefault(ctx, bc);
            }
            // setToMe copies the form values into the stored config, which is then saved. The log
            // text uses the submitted values, e.g. storagedir /data, nodeid n1 and name Main give
            // "/data/n1/Main".
            obc.setToMe(bc).save();
            ctx.log("UpdateSysConfig", new String[]{bc.getStoragedir() + "/" + bc.getNodeid() + "/" + bc.getName()});
            Sys.loga("UpdateSysConfig", bc.getStoragedir() + "/" + bc.getNodeid() + "/" + bc.getName());
            code = 200;
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    private void createDefault(VeripRequestContext ctx, BackupConfig bc) {
        try {
            final BackupClient c = new BackupClient();
            c.setId(bc.getNodeid());
            c.setName(Sys.msg("backup.lang.localhost"));
            c.setClientkey("");
            c.setClienttype("upload");
            c.setHost("127.0.0.1");
            c.setPort(0);
            c.setUsername("admin");
            c.setFactuserid("admin");
            c.save();
        } catch (final Throwable tx) {

        }
        try {
            final BackupServer c = new BackupServer();
            c.setId(bc.getNodeid());
            c.setName(Sys.msg("backup.lang.localhost"));
            c.setClientkey("");
            c.setClienttype("upload");
            c.setHost("127.0.0.1");
            c.setPort(0);
            c.setUsername("admin");
            c.setFactuserid("admin");
            c.save();
        } catch (final Throwable tx) {

        }
    }

    /**
     * 保存服务器节点
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String saveservernode(VeripRequestContext ctx) {
        // Adds or updates a server node for admins. New nodes, and existing nodes whose password
        // changed, are verified against the remote side with validRemoteUser when they are neither
        // passive nor local; a refusal calls ctx.error(403), and renewPassword follows.
        // Backup.checknode must then answer 200, otherwise ctx.error(411) is called.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final BackupServer bs = ctx.mapx(BackupServer.class);
            bs.setNodetype("server");
            final BackupServer now = Backup.findServerNode(bs.getId());
            if (now != null) {
                // For an existing node, the remote login is verified again only when the submitted
                // password differs from the stored one; an unchanged password skips the remote
                // call.
                if (!now.getPassword().equals(bs.getPassword()) && !Backup.isPassive(bs) && !Backup.isLocal(bs)) {
                    boolean b = Backup.validRemoteUser(bs);
                    if (!b) {
                        ctx.error(403);
                    }
                    bs.renewPassword();
                }
                if (Backup.checknode(bs) != 200) {
                    ctx.error(411);
                }
                // The stored object is updated from the form and saved, instead of the mapped form
                // object being saved.
                now.setToMe(bs);
                now.save();

            } else {
                if (!Backup.isPassive(bs) && !Backup.isLocal(bs)) {
                    boolean b = Backup.validRemoteUser(bs);
                    if (!b) {
                        ctx.error(403);
                    }
                    bs.renewPassword();
                }

                // The id is checked only on the new-node path, after the remote verification; an
                // empty id calls ctx.error(407).
                if (!ctx.hl(bs.getId())) {
                    ctx.error(407);
                }
                if (Backup.checknode(bs) != 200) {
                    ctx.error(411);
                }

                bs.save();
                Backup.findServerNode(bs.getId());
            }
            ctx.log("SaveServerNode", new String[]{bs.getHost() + "/" + bs.getId() + "/" + bs.getName() + "/" + bs.getUsername() + "/" + bs.isSsl()});
            Sys.loga("SaveServerNode", bs.getHost() + "/" + bs.getId() + "/" + bs.getName() + "/" + bs.getUsername() + "/" + bs.isSsl());
            code = 200;

        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 删除服务器节点
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String deleteservernode(VeripRequestContext ctx) {
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            // The node is loaded before deletion so its details can go into the log. code is set
            // to 200 before logging, so a failure while building the log text still answers 200.
            final BackupServer bs = Backup.findServerNode(ctx.vg("id"));
            Backup.deleteServer(ctx.vg("id"));
            code = 200;
            ctx.log("DeleteServerNode", new String[]{bs.getHost() + "/" + bs.getId() + "/" + bs.getName() + "/" + bs.getUsername() + "/" + bs.isSsl()});
            Sys.loga("DeleteServerNode", bs.getHost() + "/" + bs.getId() + "/" + bs.getName() + "/" + bs.getUsername() + "/" + bs.isSsl());

        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 检测远程节点
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String checknode(VeripRequestContext ctx) {
        // Asks a node whether it answers the check request. Client nodes are open to their owner
        // and to admins and are verified with role "server"; server nodes need gset's admin check
        // and use role "client". Any failure, including an unreachable node, leaves 406.
        int code = 406;
        String d = "";
        try {
            ctx.checkLogin();
            final String nodetype = ctx.vg("nodetype");
            String vtype = "";
            String id = ctx.vg("id");
            BackupServerNode bc = null;
            if ("client".equals(nodetype)) {
                bc = Backup.findClientNode(id);
                if (!ctx.hasRole("admin,root,sapbackup")) {
                    ctx.checkCurUser(bc.getSysuserid());
                }
                vtype = "server";
            } else {
                gset(ctx);
                bc = Backup.findServerNode(id);
                vtype = "client";
            }
            final HTTPBuilder up = HTTPBuilder.get(Backup.getURL(bc, Backup.URI_CHECK));
            up.addUrlPostData("targetnodeid", bc.getId());
            Backup.setVerify(up, bc, vtype);
            up.setContext(bc.getHctx());
            String s = up.getContent();
            // The response body is parsed as a ZTCNode, and its code, 200 or otherwise, becomes
            // the reply code.
            ZTCNode c = new ZTCNode(s);
            if (c.getCode() == 200) {
                code = 200;
            } else {
                code = c.getCode();
            }
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 保存客户端Node
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String saveclientnode(VeripRequestContext ctx) {
        // Admin add or update of a client node. Non-admin callers, and admins who send
        // userupdate=1, are passed to updateclientnodesecurity and get its reply. Unlike server
        // nodes, the remote login is verified only for passive clients. A new client also needs an
        // id (407), a 200 from checknode (411) and room under the license's client count (510).
        int code = 406;
        String d = "";
        try {
            ctx.checkLogin();
            if (ctx.i("userupdate") == 1 || !ctx.hasRole("admin,root,sapbackup")) {
                // The delegated method runs its own gsetpub and ownership check, so this return
                // skips gset entirely.
                return updateclientnodesecurity(ctx);
            }
            gset(ctx);
            final BackupClient bc = ctx.mapx(BackupClient.class);
            bc.setNodetype("client");
            final EasyLicense.BackupLicense lic = EasyLicense.getLicense();

            final BackupClient now = Backup.findClientNode(bc.getId());
            if (now != null) {
                if (!now.getPassword().equals(bc.getPassword()) && Backup.isPassive(bc)) {
                    boolean b = Backup.validRemoteUser(bc);
                    if (!b) {
                        ctx.error(403);
                    }
                    bc.renewPassword();
                }
                if (Backup.checknode(bc) != 200) {
                    ctx.error(411);
                }

                now.setToMe(bc);
                now.save();

            } else {
                if (Backup.isPassive(bc)) {
                    boolean b = Backup.validRemoteUser(bc);
                    if (!b) {
                        ctx.error(403);
                    }
                    bc.renewPassword();
                }
                if (!ctx.hl(bc.getId())) {
                    ctx.error(407);
                }
                if (Backup.checknode(bc) != 200) {
                    ctx.error(411);
                }
                // The limit is checked before saving: with a license for 5 clients and 5 already
                // registered, a sixth is refused with 510.
                if (Backup.listClients().size() >= lic.getClients()) {
                    ctx.error(510);
                }

                bc.save();
                Backup.findClientNode(bc.getId());
            }
            ctx.log("SaveClientNode", new String[]{bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl()});
            Sys.loga("SaveClientNode", bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl());
            code = 200;

        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 安全更新用户备份信息，用户只能更新自己的备份信息不能其它人的，管理员不限
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String updateclientnodesecurity(VeripRequestContext ctx) {
        // Lets a user edit their own client node. gsetpub admits any backup role, and checkCurUser
        // ties the edit to the stored node's owner; a missing node calls ctx.error(404). Only
        // name, client type, user name, password, host, port and SSL are copied onto the stored
        // node, so id and owner stay as stored.
        int code = 406;
        String d = "";
        try {
            gsetpub(ctx);
            final BackupClient bc = ctx.mapx(BackupClient.class);

            final BackupClient now = Backup.findClientNode(bc.getId());
            if (now == null) {
                ctx.error(404);
            }
            ctx.checkCurUser(now.getSysuserid());

            if (now != null) {
                // Uses the same passive-only password verification as saveclientnode, followed by
                // the same checknode requirement.
                if (!now.getPassword().equals(bc.getPassword()) && Backup.isPassive(bc)) {
                    boolean b = Backup.validRemoteUser(bc);
                    if (!b) {
                        ctx.error(403);
                    }
                    bc.renewPassword();
                }
                if (Backup.checknode(bc) != 200) {
                    ctx.error(411);
                }

                now.setName(bc.getName());
                now.setClienttype(bc.getClienttype());
                now.setUsername(bc.getUsername());
                now.setPassword(bc.getPassword());
                now.setHost(bc.getHost());
                now.setPort(bc.getPort());
                now.setSsl(bc.isSsl());
                now.save();
            }
            ctx.log("UpdateClientNode", new String[]{bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl()});
            Sys.loga("UpdateClientNode", bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl());
            code = 200;

        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 删除客户端Node
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String deleteclientnode(VeripRequestContext ctx) {
        // Mirrors deleteservernode for client nodes: the node is loaded first for the log text and
        // deleted, and 200 is set before logging.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final BackupClient bc = Backup.findClientNode(ctx.vg("id"));
            Backup.deleteClient(ctx.vg("id"));
            code = 200;
            ctx.log("DeleteServerNode", new String[]{bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl()});
            Sys.loga("DeleteServerNode", bc.getHost() + "/" + bc.getId() + "/" + bc.getName() + "/" + bc.getUsername() + "/" + bc.isSsl());
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 保存备份任务
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String saveplan(VeripRequestContext ctx) {
        // Saves a backup plan. The user must have accepted the terms; needtiptos comes from
        // loadTos through gset, and 1 calls ctx.error(401). A mirror plan whose targetids equal
        // the local node id calls ctx.error(407). An existing plan is merged and its user set to
        // the current user; a new one gets a generated id.
        int code = 406;
        String d = "";
        try {

            gset(ctx);
            int tos = ctx.getDataInt("needtiptos");
            if (tos == 1) {
                ctx.error(401);
            }
            final BackupPlan plan = ctx.mapx(BackupPlan.class);
            if (plan.isMirror() && plan.getTargetids().equals(BackupConfig.getConfig().getNodeid())) {
                ctx.error(407);
            }
            final BackupPlan now = Backup.findPlan(plan.getId());
            if (now != null) {
                now.setToMe(plan);
                now.setUserid(ctx.getUID());
                now.saveToFile();
            } else {
                // New ids come from the context's "backupplan" sequence, e.g. a next value of 12
                // gives "backup_12"; an id in the form that matches no plan is replaced.
                plan.setId("backup_" + ctx.next("backupplan"));
                plan.setUserid(ctx.getUID());
                plan.saveToFile();
                Backup.findPlan(plan.getId());
            }
            ctx.log("SavePlanNode", new String[]{plan.genXML()});
            Sys.loga("SavePlanNode", plan.genXML());
            code = 200;

        } catch (final Throwable tx) {
            tx.printStackTrace();
        }
        return ctx.xmld(code, d);
    }

    /**
     * 删除备份任务
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String deleteplan(VeripRequestContext ctx) {
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final BackupPlan plan = Backup.findPlan(ctx.vg("id"));
            Backup.deletePlan(ctx.vg("id"));
            code = 200;
            ctx.log("DeletePlanNode", new String[]{plan.genXML()});
            Sys.loga("DeletePlanNode", plan.genXML());

        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 手动执行一个备份任务
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String startbackupplan(VeripRequestContext ctx) {
        // Queues a manual run of a plan for admins. A plan that is already running calls
        // ctx.error(407), and the license rules below can call ctx.error(510). The new record is
        // saved with status "ready" before it is added to the execution queue, and donotfilterdate
        // is passed to the record as received.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final BackupPlanExecuteRecord q = BackupPlanExecuteQ.getInstance().findRunning(ctx.vg("planid"));
            if (q != null) {
                ctx.error(407);
            }
            final int donotfilterdate = ctx.i("donotfilterdate");

            BackupPlan plan = Backup.findPlan(ctx.vg("planid"));
            EasyLicense.BackupLicense el = EasyLicense.getLicense();
            final BackupServerNode target = plan.getServerTarget();
            // Without a valid license, a run is refused when the target is passive, or when it is
            // neither local nor on a host ending with the fixed suffix checked here. With a valid
            // license, a run is refused only when registered clients exceed the licensed count: 6
            // clients on a 5-client license are refused, and 5 of 5 are allowed.
            if (!el.isValid()) {
                if ("passive".equals(target.getClienttype())
                        || !Backup.isLocal(target) && !target.getHost().endsWith("service.example")) {
                    ctx.error(510);
                }
            } else if (el.getClients() < Backup.listClientsCount()) {
                ctx.error(510);
            }

            final BackupPlanExecuteRecord qr = new BackupPlanExecuteRecord(ctx.vg("planid"), donotfilterdate);
            qr.save("ready");
            BackupPlanExecuteQ.getInstance().addTask(qr);

            ctx.log("StartPlan手动", new String[]{qr.getPlan().genXML()});
            Sys.loga(ctx.getUID() + "登录人员启动备份:" + "" + qr.getRecordid() + "\nPLAN:" + qr.getPlan().genXML() + "\nFilter:" + donotfilterdate);

            code = 200;

        } catch (final CodeException tx) {

            code = tx.getCode();
            tx.printStackTrace();
        } catch (final Throwable tx) {
            tx.printStackTrace();
        }
        return ctx.xmld(code, d);
    }

    /**
     * 保存许可证
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String savelicense(VeripRequestContext ctx) {
        // Replaces the license. When licfile is given, the license text is read as UTF-8 from that
        // path through ctx.getFile and takes precedence over the "license" parameter. Any failure
        // leaves 406.
        int code = 406;
        String d = "";
        try {
            gset(ctx);

            final String licfile = ctx.vg("licfile");
            String licdata = ctx.vg("license");
            if (ctx.hl(licfile)) {
                licdata = IO.readAsString(ctx.getFile(licfile), "utf-8");
            }

            EasyLicense.updateLicense(licdata);
            ctx.log("更新许可", new String[]{});
            Sys.loga("更新许可:" + EasyLicense.getLicense().getMCode());
            code = 200;

        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 取消执行中的备份任务
     *
     * @param ctx
     * @return
     */
    @OMSView
    @Comment(comment = "取消正在运行的备份", params = {"recordid", "运行ID"})
    public String cancelbackupplan(VeripRequestContext ctx) {
        // Cancels one run; a missing or already finished record calls ctx.error(407). Cancelling,
        // moving the record to "cancelled" and logging share one inner try, so their failures are
        // ignored and the reply is still 200. Finished records are then cleared from the queue.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final String recordid = ctx.vg("recordid");
            final BackupPlanExecuteRecord q = BackupPlanExecuteQ.getInstance().findTask(recordid);
            if (q == null || q.isFinished()) {
                ctx.error(407);
            }
            try {
                q.cancel();
                q.moveto("cancelled");
                ctx.log("登录人员取消备份", new String[]{q.getPlan().genXML()});
                Sys.loga(ctx.getUID() + "登录人员取消备份:" + "" + q.getRecordid() + "\nPLAN:" + q.getPlan().genXML());
            } catch (final Throwable tx) {

            }
            BackupPlanExecuteQ.getInstance().deleteFinished();
            code = 200;

        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 改变正在发送的备份文件
     *
     * @param ctx
     * @return
     */
    @OMSView
    @Comment(comment = "改变正在发送的文件状态", params = {"recordid", "运行ID", "indexes", "文件索引号!", "type", "0-重新进队列, 1 - 直接取消本文件备份!"})
    public String chuploadfilestatus(VeripRequestContext ctx) {
        // Acts on single files of a running record. "indexes" is a comma list, e.g. "3,7" gives
        // [3, 7], and each index goes to moveTaskFile with "type" (0 puts the file back in the
        // queue, 1 cancels it, per the annotation). Logging has its own try, so a logging failure
        // does not stop the moves.
        int code = 406;
        String d = "";
        try {
            gset(ctx);
            final String recordid = ctx.vg("recordid");
            long[] index = ZT.s2la(ctx.vg("indexes").split(","));
            int type = ctx.i("type");
            final BackupPlanExecuteRecord q = BackupPlanExecuteQ.getInstance().findTask(recordid);
            if (q == null || q.isFinished()) {
                ctx.error(407);
            }
            try {
                ctx.log("干预文件", new String[]{q.getPlan().genXML() + "\n" + q.getRecordid() + "(" + ctx.vg("indexes") + "/TYPE:" + type + "[0-resume,1-cancel])"});
                Sys.loga(ctx.getUID() + "登录人员干预文件:" + "" + q.getRecordid() + "(" + ctx.vg("indexes") + "/TYPE:" + type + "[0-resume,1-cancel])" + "\nPLAN:" + q.getPlan().genXML());
            } catch (final Throwable tx) {

            }
            for (long id : index) {
                q.moveTaskFile(id, type);
            }
            BackupPlanExecuteQ.getInstance().deleteFinished();
            code = 200;

        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 查询一个备份的记录
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String listbackupfiless(VeripRequestContext ctx) {
        // Returns a backup listing as XML. Client nodes are listed locally through
        // SapBackupAgentAction.listplanrecords after role and ownership checks. Active servers are
        // asked over HTTP, with the plan, record, path and directory parameters passed on. Passive
        // servers are listed locally only when the server is the local node; otherwise
        // ctx.error(400) is called.
        int code = 406;
        String d = "";
        try {
            gsetpub(ctx);
            final String nodeid = ctx.vg("nodeid");
            final String type = ctx.vg("type");
            if ("client".equals(type)) {
                BackupClient bc = Backup.findClientNode(nodeid);
                ctx.checkRoles("admin,root,sapbackup,sapbackupuser");
                boolean hasadmin = ctx.hasRole("admin,root,sapbackup");
                if (!hasadmin) {
                    ctx.checkCurUser(bc.getSysuserid(), "norole");
                }
                d = SapBackupAgentAction.listplanrecords(ctx, bc);
            } else {
                ctx.checkRoles("admin,root,sapbackup");
                BackupServer bc = Backup.findServerNode(nodeid);
                if (!Backup.isPassive(bc)) {
                    HTTPBuilder hb = HTTPBuilder.get(Backup.getURL(bc, Backup.URI_LISTBAKS));
                    Backup.setVerify(hb, bc, "client");
                    hb.setContext(bc.getHctx());
                    hb.addUrlPostData("planid", ctx.vg("planid"));
                    hb.addUrlPostData("recordid", ctx.vg("recordid"));
                    hb.addUrlPostData("path", ctx.vg("path"));
                    hb.addUrlPostData("dirname", ctx.vg("dirname"));
                    BackupPlan plan = Backup.findPlan(ctx.vg("planid"));
                    if (plan != null) {
                        // mirror is sent only when the plan exists; an unknown planid leaves the
                        // parameter out.
                        hb.addUrlPostData("mirror", plan.isMirror() ? "1" : "0");
                    }
                    String ret = null;
                    try {
                        // A failed request leaves ret null, and a null result from the clear step
                        // becomes an empty body, so the reply still answers 200.
                        ret = hb.getContent().trim();
                    } catch (Throwable tx) {

                    }
                    d = StringHelper.clear(ret, "<?xml ", "?>");
                    if (d == null) {
                        d = "";
                    }
                } else {
                    if (Backup.isLocal(bc)) {
                        // The local passive server is read through the client node that has the
                        // same id, the pair that createDefault registers under one shared id.
                        BackupClient bcl = Backup.findClientNode(bc.getId());
                        ctx.checkRoles("admin,root,sapbackup,sapbackupuser");
                        boolean hasadmin = ctx.hasRole("admin,root,sapbackup");
                        if (!hasadmin) {
                            ctx.checkCurUser(bc.getSysuserid(), "norole");
                        }
                        d = SapBackupAgentAction.listplanrecords(ctx, bcl);
                    } else {
                        ctx.error(400);
                    }
                }
            }
            code = 200;

        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, d);
    }

    /**
     * 获取我的打包列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String myzips(VeripRequestContext ctx) {
        // Lists the current user's zip jobs; a lookup failure leaves "list" unset and the page
        // still renders.
        gsetpub(ctx);
        try {
            ctx.add("list", BackupZipperQ.getUserZip(ctx.getUID()));
        } catch (final Throwable tx) {

        }
        return "sapbackupmyzips";
    }

    // Removes every "..", "#" and "~" from the text, e.g. "a/../b#1" becomes "a//b1". Applied to
    // the directory, plan id and record id of a zip request.
    private static String dirf(String path) {
        path = StringHelper.$replace(path, "..", "");
        path = StringHelper.$replace(path, "#", "");
        path = StringHelper.$replace(path, "~", "");
        return path;
    }

    /**
     * 创建一个打包请求
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String createzip(VeripRequestContext ctx) {
        // Creates a zip job for the current user. The directory is path plus "/" plus dirname when
        // dirname is given, e.g. "/plan1" and "db" give "/plan1/db". Only one running job per user
        // is accepted (407), and the user must own the client node or be "admin" (500). The job is
        // initialised, saved and queued, and then the zip worker is resumed, in that order.
        int code = 406;
        try {
            String dir = ctx.vg("path");
            final String dn = ctx.vg("dirname");
            if (ctx.hl(dn)) {
                dir += "/" + dn;
            }
            gsetpub(ctx);
            if (BackupZipperQ.getInstance().checkRunning(ctx.getUID())) {
                ctx.error(407);
            }
            final BackupZipper bz = new BackupZipper();
            // nodeid and password are used as sent; only dir, planid and recordid go through dirf.
            bz.setDir(dirf(dir));
            bz.setNodeid(ctx.vg("nodeid"));
            bz.setPassword(ctx.vg("password"));
            bz.setPlanid(dirf(ctx.vg("planid")));
            bz.setRecordid(dirf(ctx.vg("recordid")));
            bz.setUserid(ctx.getUID());
            final BackupClient bc = Backup.findClientNode(bz.getNodeid());
            if (!bz.getUserid().equals(bc.getSysuserid()) && !"admin".equals(bz.getUserid())) {
                ctx.error(500);
            }
            bz.initFirst();
            bz.save();
            BackupZipperQ.getInstance().addTask(bz);
            ZipWorker.getInstance().resume();
            code = 200;
        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, "");
    }

    /**
     * 获取我的一个打包的下载文件
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String downloadzip(VeripRequestContext ctx) {
        // Streams a finished zip to its owner. The file is <zipdir>/<zip id>.zip. When no zip
        // directory is configured, zipdir falls back to storagedir plus "/userdownloadszippers/",
        // and "/" is appended unless zipdir is exactly "/", e.g. "/z" becomes "/z/". The zip must
        // belong to the caller, and its client node to the caller or to "admin".
        try {
            ctx.setCTOct();
            gsetpub(ctx);
            String zipid = ctx.vg("zipid");
            String userid = ctx.getUID();

            String zipdir = BackupConfig.getConfig().getZipdir();
            if (zipdir == null || "".equals(zipdir)) {
                zipdir = BackupConfig.getConfig().getStoragedir() + "/userdownloadszippers/";
            }
            if (!zipdir.equals("/")) {
                zipdir += "/";
            }
            final BackupZipper bz = BackupZipperQ.getUserZip(userid, zipid);
            ctx.checkCurUser(bz.getUserid());
            final BackupClient bc = Backup.findClientNode(bz.getNodeid());
            if (!userid.equals(bc.getSysuserid()) && !"admin".equals(userid)) {
                ctx.error(500);
            }
            ctx.download(new File(zipdir, (bz.getId() + ".zip")));
        } catch (final ForwardViewException tx) {
            // A ForwardViewException, for example from a failed role check, answers status 500
            // with the body "ERROR500"; any other failure answers 404 with "ERROR404".
            ctx.getResponse().setStatus(500);

            try {
                ctx.getResponse().getOutputStream().write("ERROR500".getBytes());
                ctx.getResponse().getOutputStream().close();
            } catch (final Throwable txx) {

            }
        } catch (final Throwable tx) {
            ctx.getResponse().setStatus(404);
            try {
                ctx.getResponse().getOutputStream().write("ERROR404".getBytes());
                ctx.getResponse().getOutputStream().close();
            } catch (final Throwable txx) {

            }
        }
        // Every path, success or failure, ends by returning this same stream view name.
        return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
    }

    /**
     * 远程下载分组件生成的零时文件或数据库文件
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String downloadbackupfiless(final VeripRequestContext ctx) {
        // Streams one backup file to the browser. Client nodes are served locally by
        // SapBackupAgentAction.downloadfile after role and ownership checks. Active servers need
        // admin roles, and their file is fetched over HTTP and copied straight into the response.
        // For passive servers ctx.error(400) is called.
        try {
            ctx.setCTOct();
            gsetpub(ctx);
            final String nodeid = ctx.vg("nodeid");
            final String type = ctx.vg("type");
            if ("client".equals(type)) {
                BackupClient bc = Backup.findClientNode(nodeid);
                ctx.checkRoles("admin,root,sapbackup,sapbackupuser");
                boolean hasadmin = ctx.hasRole("admin,root,sapbackup");
                if (!hasadmin) {
                    ctx.checkCurUser(bc.getSysuserid(), "norole");
                }
                return SapBackupAgentAction.downloadfile(ctx, bc);
            }
            ctx.checkRoles("admin,root,sapbackup");
            BackupServer bc = Backup.findServerNode(nodeid);
            if (!Backup.isPassive(bc)) {
                HTTPBuilder hb = HTTPBuilder.get(Backup.getURL(bc, Backup.URI_DOWNLOADBAKS));
                Backup.setVerify(hb, bc, "client");
                hb.setContext(bc.getHctx());
                // The plan must exist here, because its mirror flag and directory list are sent
                // with the request.
                BackupPlan plan = Backup.findPlan(ctx.vg("planid"));

                hb.addUrlPostData("planid", ctx.vg("planid"));
                hb.addUrlPostData("recordid", ctx.vg("recordid"));
                hb.addUrlPostData("path", ctx.vg("path"));
                hb.addUrlPostData("dirname", ctx.vg("dirname"));
                hb.addUrlPostData("mirror", plan.isMirror() ? "1" : "0");
                hb.addUrlPostData("rawname", plan.getDirlists());
                hb.forceEndOnLengthArrival(true);

                final String dirname = ctx.vg("dirname");
                hb.getContentRawControled(new HTTPBuilder.IHttpControl() {
                    // The upstream Content-Disposition header is copied so the download keeps the
                    // remote file name. When it is missing, an inline disposition with the
                    // URL-encoded dirname is used instead, e.g. dirname "my db" becomes "my+db".
                    public void onResponseHeaders(HTTPBuilder hb) {
                        try {
                            ctx.getResponse().addHeader("Content-Disposition", hb.getResponsehds().get("Content-Disposition").get(0));
                        } catch (Throwable tx) {
                            tx.printStackTrace();
                            try {
                                ctx.getResponse().addHeader("Content-Disposition", "inline;filename=" + URLEncoder.encode(dirname, "utf-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Flushes the response as data arrives and returns false every time, so the
                    // transfer is never stopped from this side.
                    public boolean checkInterupt(HTTPBuilder hb, byte[] buf, long len, int offset) {
                        try {
                            ctx.getOut().flush();
                        } catch (IOException e) {

                        }
                        return false;
                    }

                    public void finished(HTTPBuilder hb, OutputStream out, long len) {
                        try {
                            ctx.getOut().flush();
                        } catch (IOException e) {
                            throw new VeripException(e);
                        }
                    }

                    // Bytes from the remote side are written to this request's own output stream,
                    // with the 8192-byte buffer given below.
                    public OutputStream getOut() {
                        try {
                            return ctx.getOut();
                        } catch (IOException e) {
                            throw new VeripException(e);
                        }
                    }

                    public int getBufferSize() {
                        return 8192;
                    }

                    // A transfer error is rethrown as a RuntimeException and reaches the outer
                    // catch, which answers 404.
                    public void onError(HTTPBuilder hb, Throwable tx, String errorstring) {
                        throw new RuntimeException(tx);
                    }
                });
                return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
            } else {
                ctx.error(400);
            }
        } catch (final ForwardViewException tx) {
            ctx.getResponse().setStatus(500);
            try {
                ctx.getResponse().getOutputStream().write("ERROR500".getBytes());
                ctx.getResponse().getOutputStream().close();
            } catch (final Throwable txx) {

            }
        } catch (final Throwable tx) {
            ctx.getResponse().setStatus(404);
            try {
                ctx.getResponse().getOutputStream().write("ERROR404".getBytes());
                ctx.getResponse().getOutputStream().close();
            } catch (final Throwable txx) {

            }
        }
        return "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";
    }

    /**
     * 列出根目录、指定路径的上级目录及其子目录
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String listdir(VeripRequestContext ctx) {
        // Browses the server's filesystem for admins and does not need a configured node. The
        // reply lists every filesystem root, then the requested directory and each of its
        // ancestors, then its direct subdirectories, all as canonical paths.
        int code = 406;
        String d = "";
        try {
            gsetn(ctx);
            final File[] roots = File.listRoots();
            for (final File r : roots) {
                d += "<root name=\"" + XML.es(r.getCanonicalPath()) + "\">" + XML.es(r.getCanonicalPath()) + "</root>";
            }

            String path = ctx.vg("path");
            // Makes the same removals as dirf.
            path = StringHelper.$replace(path, "..", "");
            path = StringHelper.$replace(path, "#", "");
            path = StringHelper.$replace(path, "~", "");
            if (path != null && !"".equals(path.trim())) {
                final File dir = new File(path);
                File p = dir;
                // Walks upward while each level is an existing directory, e.g. "/data/backup"
                // gives path entries for /data/backup, /data and /. A path that does not exist
                // gives no path or curdir entries.
                while (p != null && p.exists() && p.isDirectory()) {
                    d += "<path name=\"" + XML.es(p.getName()) + "\">" + XML.es(p.getCanonicalPath()) + "</path>";
                    p = p.getParentFile();
                }

                // Only subdirectories are listed; plain files are filtered out.
                if (dir.exists() && dir.isDirectory()) {
                    final File[] fs = dir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });
                    for (final File r : fs) {
                        d += "<curdir name=\"" + XML.es(r.getName()) + "\">" + XML.es(r.getCanonicalPath()) + "</curdir>";
                    }
                }
            }

            code = 200;
        } catch (final Throwable tx) {
            tx.printStackTrace();

        }
        return ctx.xmld(code, d);
    }

    /**
     * 创建一个目录
     *
     * @param ctx
     * @return
     */
    @OMSView
    public String makedir(VeripRequestContext ctx) {
        // Creates a subdirectory for admins. "name" is required (407) and loses every "/", "\",
        // ".", "#" and "~", e.g. "my.dir/x" becomes "mydirx". "path" must be an existing directory
        // (408), and an empty path answers 409 without creating anything.
        int code = 406;
        String d = "";
        try {
            gsetn(ctx);
            String name = ctx.vg("name");
            if (!ctx.hl(name)) {
                ctx.error(407);
            }
            name = StringHelper.$replace(name, "/", "");
            name = StringHelper.$replace(name, "\\", "");
            name = StringHelper.$replace(name, ".", "");
            name = StringHelper.$replace(name, "#", "");
            name = StringHelper.$replace(name, "~", "");

            String path = ctx.vg("path");
            path = StringHelper.$replace(path, "..", "");
            path = StringHelper.$replace(path, "#", "");
            path = StringHelper.$replace(path, "~", "");
            if (path != null && !"".equals(path.trim())) {
                final File p = new File(path);
                if (!p.isDirectory()) {
                    ctx.error(408);
                }
                File dir = new File(path, name);
                dir.mkdirs();
                code = 200;
            } else {
                code = 409;
            }

        } catch (final Throwable tx) {
            tx.printStackTrace();

        }
        return ctx.xmld(code, d);
    }

    /**
     * 获取节点的状态列表
     *
     * @param ctx
     * @return
     */
    @OMSView(csrf = false)
    public String getallnodestatus(VeripRequestContext ctx) {
        // Reports a live check for each node as a nodestatus element with id, name, nodetype and
        // status. Admins get all clients or all servers according to type; other users get only
        // their own clients, and a request for servers calls ctx.error(403). A node whose check
        // throws is left out, and the rest of the list is still returned.
        int code = 406;
        StringBuffer sb = new StringBuffer();
        try {
            ctx.checkLogin();
            final String type = ctx.vg("type");
            DataList<BackupServerNode> nodes = new DataList<BackupServerNode>();
            if (ctx.hasRole("admin,root,sapbackup")) {
                gset(ctx);
                if ("client".equals(type)) {
                    nodes.addAll(Backup.listClients());
                } else {
                    nodes.addAll(Backup.listServers());
                }
            } else {
                if ("client".equals(type)) {
                    nodes.addAll(Backup.listMyClients(ctx.getUID()));
                } else {
                    ctx.error(403);
                }
            }
            for (final BackupServerNode bsn : nodes) {
                try {
                    // status is the code returned by Backup.checknode, the same check that
                    // saveservernode and saveclientnode require to be 200.
                    String s = "<nodestatus" + XML.p("id", bsn.getId()) + XML.p("name", bsn.getName()) + XML.p("nodetype", bsn.getNodetype()) + XML.p("status", Backup.checknode(bsn)) + "/>";
                    sb.append(s);
                } catch (final Throwable tx) {

                }
            }
            code = 200;
        } catch (final CodeException tx) {

            code = tx.getCode();
        } catch (final Throwable tx) {

        }
        return ctx.xmld(code, sb.toString());

    }
}
