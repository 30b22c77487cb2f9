// Stand-in for the zt.verip framework's OmsContext, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

import java.util.ArrayList;
import java.util.List;

public class OmsContext {
	private static final OmsContext context = new OmsContext();
	private final List<IDestroyable> destroyables = new ArrayList<>();

	public static OmsContext getContext() {
		return context;
	}

	public synchronized void addDestroyable(IDestroyable d) {
		destroyables.add(d);
	}

	// Called by the host when it stops: every registered destroy(), each once.
	public void destroyAll() {
		List<IDestroyable> ds;
		synchronized (this) {
			ds = new ArrayList<>(destroyables);
			destroyables.clear();
		}
		for (IDestroyable d : ds) {
			try {
				d.destroy();
			} catch (Throwable tx) {
				Sys.loga(tx);
			}
		}
	}
}
