// Stand-in for the zt.verip framework's Num, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Num {
	private Num() {
	}

	// DecimalFormat with '.' as the decimal separator whatever the locale.
	public static String format(double v, String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(v);
	}
}
