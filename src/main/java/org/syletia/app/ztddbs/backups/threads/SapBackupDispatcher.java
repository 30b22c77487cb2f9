/*
 * A single background loop that, about every 30 seconds, lists all backup plans and queues a new
 * execute record for each plan whose schedule is due. A plan is queued only if it is enabled, is
 * not already running and the license allows it. Each pass also clears network and possible errors
 * in BackupPlanExecuteQ and expires random IDs. getInstance creates the loop and starts it on
 * first use. The tipvalid and tipmax flags make each license warning log only once.
 */
package org.syletia.app.ztddbs.backups.threads;

import java.util.Date;

import org.syletia.app.ztddbs.backups.EasyLicense;
import org.syletia.app.ztddbs.backups.core.Backup;
import org.syletia.app.ztddbs.backups.core.BackupPlan;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteQ;
import org.syletia.app.ztddbs.backups.core.BackupPlanExecuteRecord;
import org.syletia.app.ztddbs.backups.core.RandomIDManager;

import zt.verip.commons.Cal;
import zt.verip.commons.Verip;
import zt.verip.commons.core.DataList;
import zt.verip.commons.thread.WorkMessage;
import zt.verip.web.core.Sys;

public class SapBackupDispatcher extends StopedThread implements WorkMessage{

	private static SapBackupDispatcher instance = null;
	/**
	 * The first call creates the dispatcher and submits it to Verip's executor; later calls return
	 * that same object without starting it again.
	 */
	public static SapBackupDispatcher getInstance(){
		if(instance==null){
			instance = new SapBackupDispatcher();
			Verip.getExecutor().execute(instance);
		}
		return instance;
	}
	
	private SapBackupDispatcher() {
	    type = "dispatcher";
		name = "BackupDispatcher";
	}

	@Override
	public void run() {
		this.beginRun();
		while(running){
			try{
				// Each step has its own catch, so a failure while listing plans does not skip the
				// error cleanup or the ID expiry that follow.
				this.inWork();{
					try{
						DataList<BackupPlan> bp = Backup.listPlans();
						for(BackupPlan p:bp){
							checkAndRun(p);
						}
					}catch(Throwable tx){tx.printStackTrace();}
					
					this.checkNetworkErrorRecord();
					
					try{
						RandomIDManager.getInstance().clearExp();
					}catch(Throwable tx){}
				}
				this.inSleep();
				synchronized(lock){
					// Sleeps up to 30 seconds between passes; a notify on lock wakes the loop
					// early.
					lock.wait(30000);
				}
			}catch(Throwable tx){}
		}
		this.endRun();
	}

	/**
	 * Returns quietly unless the plan is schedulable and not running, and unless its repeat rule,
	 * based on the last successful run, says the plan is due.
	 */
	private void checkAndRun(BackupPlan p) {
		try{
			if(!this.isRepeat(p))return;
			{
				BackupPlanExecuteRecord bpr = BackupPlanExecuteQ.getInstance().findRunning(p.getId());
				if(bpr!=null)return;
			}
			// The start moment is the plan's start date with its time set to the configured hour
			// and minute and zero seconds.
			Cal start = Cal.get(p.getCopystartdate().getTime()).clearTimes();
			start.setTimes(p.getCopystartdatehour(), p.getCopystartdatemin(), 0);
			long now = System.currentTimeMillis();
			long dt = Math.abs((now - start.getMS()))/1000;
			int rw = p.getRepeatway();
			BackupPlanExecuteRecord lastrecord = p.getLastSuc();
			Date lastcopydate = lastrecord==null?null:lastrecord.getCreatedate();
			boolean runflag = false;
			// A plan that has never succeeded runs when now is within 60 seconds of the start, on
			// either side. The next branch also runs it once the start is more than a minute past.
			// For example, with a start of 10:00, 09:59:30 gives dt=30 and the plan runs, while
			// 09:58 is neither case and it waits.
			if(lastcopydate == null && dt<=60){
				runflag = true;
			}else if(lastcopydate == null && now - start.getMS()>60000){
				runflag = true;
			}else if(lastcopydate!=null){
				long lastdt = (now - lastcopydate.getTime())/1000;
				// repeatway 0 reruns more than 10 minutes after the last success, 1 after an hour,
				// and 2 after a day.
				if(rw == 0){
					if((now - lastcopydate.getTime())>60*10*1000){
						runflag = true;
					}
				}else if(rw == 1){
					if(lastdt>=60*60){
						runflag = true;
					}
				}else if(rw==2){
					//天
					if(lastdt>=60*60*24){
						runflag = true;
					}
				}else if(rw==3){
					//按星期
					Cal today = Cal.get();
					int week = today.getDay();
					// The day number is matched as a substring of repeatweek. For example, "1,3,5"
					// matches a day of 3, and at least a day must have passed since the last
					// success.
					if(p.getRepeatweek()!=null&&lastdt>=(60*60*24)&&p.getRepeatweek().indexOf(week+"")>=0){
						runflag = true;
					}
				}else if(rw==4){
					Cal today = Cal.get();
					Cal lcs = Cal.get(lastcopydate.getTime());
					// Monthly: more than a day has passed, and today's day of month equals the day
					// of month of the last success.
					if(lastdt>(60*60*24)&&today.getDayInMonth() == lcs.getDayInMonth()){
						runflag = true;
					}
				}else if(rw==5){
					int min = p.getRepeatmin();
					// Custom minutes are raised to at least 5. A repeatmin of 2 therefore needs
					// 300 seconds since the last success.
					if(min<5)min=5;//5分钟
					if(lastdt>=(min*60L)){
						runflag = true;
					}
				}
			}
			if(!runflag)return;
			EasyLicense.BackupLicense el = EasyLicense.getLicense();
			if(!el.isValid()){
				if(!tipvalid){
					Sys.loga("没有授权,不可调度!!");
					tipvalid = true;
				}
				return;
			}
			// Queues only while the licensed client count is at least the number of configured
			// clients. The record is saved as "ready" before it is added to the run queue.
			if(el.getClients()>=Backup.listClientsCount()){
				BackupPlanExecuteRecord qr = new BackupPlanExecuteRecord(p.getId());
				qr.setStarttype(1);//计划启动
				qr.save("ready");
				BackupPlanExecuteQ.getInstance().addTask(qr);
				Sys.loga("自动启动备份:"+qr.getRecordid()+"\nPLAN:"+p.genXML());
			}else{
				if(!tipmax){
					Sys.loga("授权越过最大客户源数,禁止调度,请删除多余的客户源或购买更多授权!!!");
					tipmax = true;
				}
			}
		}catch(Throwable tx){tx.printStackTrace();}
	}
	/**
	 * These flags are set once a warning has been logged and are never reset here, so each message
	 * appears once for the life of the dispatcher.
	 */
	boolean tipvalid = false,tipmax = false;
	/**
	 * Each call is wrapped separately, so resetMayErrors still runs if clearNetworkErrors throws.
	 */
	private void checkNetworkErrorRecord() {
		try{BackupPlanExecuteQ.getInstance().clearNetworkErrors();}catch(Throwable tx){}
		try{BackupPlanExecuteQ.getInstance().resetMayErrors();}catch(Throwable tx){}
	}

	/**
	 * A plan is schedulable only with a start date and with both enable and status nonzero.
	 */
	private boolean isRepeat(BackupPlan p) {
		if(p.getCopystartdate()==null)return false;
		if(p.getEnable()==0||p.getStatus()==0)return false;
		return true;
	}
}
