/*
 * Base for the backup worker threads, holding the run flag, the wait lock and status fields that
 * subclasses update from their loops. inWork and inSleep stamp the state (1 working, 2 sleeping, 0
 * before the first pass), and toXML reports it. stop and resume wake any wait on the lock. Each
 * instance registers with the OmsContext as destroyable, and destroy clears Backup.sysstatus
 * before stopping.
 */
package org.syletia.app.ztddbs.backups.threads;

import org.syletia.app.ztddbs.backups.core.Backup;

import zt.verip.commons.util.XML;
import zt.verip.web.core.IDestroyable;
import zt.verip.web.core.OmsContext;
import zt.verip.web.core.Sys;

public abstract class StopedThread implements IDestroyable{


	protected String name;
	protected String type;
	/**
	 * Checked by subclass loops; once false the loop ends after its current pass.
	 */
	protected boolean running = true;
	protected Object lock = new Object();
	protected int status = 0;
	protected long lastrun = 0;
	protected long lastsleep = 0;
	
	public String toXML(){
		String s = "<thread";
		s+=XML.p("name", name);
		s+=XML.p("type", type);
		// Looks up a display name through a message key built from the type string.
		s+=XML.p("msgtypename", Sys.msg("backup.lang.ttype."+type));
		s+=XML.p("running", running);
		s+=XML.p("status", status);
		s+=XML.p("lastrun", lastrun);
		s+=XML.p("lastsleep", lastsleep);
		s+="/>";
		
		return s;
	}
	
	protected void inWork(){
		status = 1 ;
		lastrun = System.currentTimeMillis();
	}
	protected void inSleep(){
		status = 2;
		lastsleep = System.currentTimeMillis();
	}
	
	public StopedThread(){
		OmsContext.getContext().addDestroyable(this);
	}
	
	/**
	 * Clears the flag before notifying, so a woken loop sees running false and exits.
	 */
	public void stop(){
		running = false;
		synchronized(lock){
			lock.notifyAll();
		}
	}
	public void resume(){
		synchronized(lock){
			lock.notifyAll();
		}
	}
	protected String getName(){
		return name == null ? this.getClass().getSimpleName() : name;
	}
	protected void beginRun(){
		System.out.println("[INFO] "+getName()+" Started!");
	}
	protected void endRun(){
		System.out.println("[INFO] "+getName()+" Exited!");
	}

	public void destroy() {
		// Clears the global flag read by uploader copy loops, so in-flight transfers abort too.
		Backup.sysstatus = false;
		System.out.println("[INFO] "+getName()+" Destrorying!");
		stop();
		System.out.println("[INFO] "+getName()+" Destroryed!");
		
	}

	public int getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	

}
