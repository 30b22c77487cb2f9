/*
 * Serves the default /backup view: it copies the requested tab into the context and forwards to
 * backupindex.jsp.
 */
package org.syletia.app.ztddbs.backups;

import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.annotation.Forward;
import zt.verip.web.core.annotation.ForwardType;
import zt.verip.web.core.annotation.OMSAction;
import zt.verip.web.core.annotation.OMSView;

@OMSAction(key = "ztddbs", module = "ztddbs", name = "/backup", forwards = {
		@Forward(name = "backupindex", type = ForwardType.FRONT_JSP, uri = "backupindex.jsp")
		})
public class SapBackupQueryAction {

	// Stores the tab value and sets the matching act_tab action for the page.
	private void gset(VeripRequestContext ctx) {
		int tab = ctx.i("tab");
		ctx.add("tab", tab);
		ctx.act("act_tab_" + tab);
	}

	@OMSView(name = "default")
	public String userbackupquery(VeripRequestContext ctx) {
		gset(ctx);
		return "backupindex";
	}

}
