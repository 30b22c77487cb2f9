/*
 * Registers the ztddbs module with the web framework, declaring one menu node, two roles and an
 * empty URL group through annotations. When the framework calls init, it first builds and
 * registers a navigation menu config, then starts the backup subsystem, each step in its own try
 * block so a failure in one does not stop the other.
 */
package org.syletia.app.ztddbs;

import org.syletia.app.ztddbs.backups.core.Backup;

import zt.verip.commons.GlobalContext;
import zt.verip.commons.annotation.Init;
import zt.verip.commons.core.InitObject;
import zt.verip.web.core.AbstractModuleConfig;
import zt.verip.web.core.annotation.DefineRole;
import zt.verip.web.core.annotation.MenuNode;
import zt.verip.web.core.annotation.MenuNodes;
import zt.verip.web.core.annotation.Module;
import zt.verip.web.core.annotation.Role;
import zt.verip.web.core.annotation.URLGroup;
import zt.verip.web.core.annotation.URLs;
import zt.verip.web.core.face.nav.DefaultNavMenuNode;
import zt.verip.web.core.face.nav.NavMenuConfigFactory;
import zt.verip.web.core.face.nav.NavMenuNodeConfig;
import zt.verip.web.tags.MsgFormat;

@Module(name = "ztddbs", depends = "", menuNodes = @MenuNodes(menus = {
		@MenuNode(id = "1", name = "oms.ztddbs.module", url = "", type = 0, order = 1, display = "block")
}))
@DefineRole(module = "ztddbs", roles = {
		@Role(description = "oms.ztddbs.role.sapbackup", display = "oms.ztddbs.role.sapbackup", name = "sapbackup"),
		@Role(description = "oms.ztddbs.role.sapbackupuser", display = "oms.ztddbs.role.sapbackupuser", name = "sapbackupuser")
})
@URLGroup(id = "verip_ztddbs_urls", name = "verip.ztddbs.group.urls")
@URLs(value = {})
@Init
public class VERIPZTDDBSModule extends AbstractModuleConfig implements InitObject {
	// Root menu config created by initNav and shared with add; it stays null until initNav has
	// run.
	NavMenuNodeConfig appmenus;

	public VERIPZTDDBSModule() {
		super();
	}

	@Override
	public String getId() {
		return "ztddbs";
	}

	@Override
	public String getName() {
		return "oms.m.ztddbs.name";
	}

	@Override
	public String getVersion() {
		return "1.0.0";
	}

	@Override
	public int joiner() {
		return 0;
	}

	@Override
	public int major() {
		return 1;
	}

	// The navigation setup runs before Backup.start, and its exceptions are swallowed so the
	// backup subsystem is still started even if menu registration fails.
	@Override
	public void init(GlobalContext globalContext) {
		try {
			initNav();
		} catch (Exception ex) {}
		try {
			Backup.start();
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
	}

	protected void initNav() {
		appmenus = new NavMenuNodeConfig("veripapp_ztsap", "veripapp.nav.ztsap.guides", new DefaultNavMenuNode());
		NavMenuConfigFactory.getInstance().addConfig(appmenus);
	}

	// Appends a child menu node whose id and message key are both built from the given id, then
	// returns this so calls can be chained; it must only be called after initNav, because appmenus
	// is null before that.
	protected VERIPZTDDBSModule add(String id, String url) {
		appmenus.getRoot().getSubNodes().add(new DefaultNavMenuNode("veripapp_ztsap_" + id,
				MsgFormat.format("veripapp.ztsap.nav." + id), "", url));
		return this;
	}

}
