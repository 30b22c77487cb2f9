// Stand-in for the zt.verip framework's Verip, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Verip {
	private static final AtomicInteger COUNT = new AtomicInteger();
	// Unbounded pool: every submitted work item starts at once on a thread of its own.
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "verip-work-" + COUNT.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private Verip() {
	}

	public static ExecutorService getExecutor() {
		return EXECUTOR;
	}
}
