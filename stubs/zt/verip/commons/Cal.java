// Stand-in for the zt.verip framework's Cal, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons;

import java.util.Calendar;

public class Cal {
	private final Calendar c = Calendar.getInstance();

	public static Cal get() {
		return new Cal();
	}

	public static Cal get(long ms) {
		Cal cal = new Cal();
		cal.c.setTimeInMillis(ms);
		return cal;
	}

	public Cal clearTimes() {
		return setTimes(0, 0, 0);
	}

	public Cal setTimes(int h, int m, int s) {
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, 0);
		return this;
	}

	public long getMS() {
		return c.getTimeInMillis();
	}

	// 0 = Sunday .. 6 = Saturday
	public int getDay() {
		return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public int getDayInMonth() {
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
