// Stand-in for the zt.verip framework's LicenseCheckManager, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import zt.verip.commons.codec.MD5;
import zt.verip.commons.core.DataList;
import zt.verip.commons.net.LocalSystem;

// Only identifies this machine; it grants nothing.
public final class LicenseCheckManager {
	private LicenseCheckManager() {
	}

	// Upper-case MD5 hex of the host name and the sorted MAC addresses.
	public static String getMcode() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = String.valueOf(System.getenv("HOSTNAME"));
		}
		DataList<String> macs = LocalSystem.getMacs();
		Collections.sort(macs);
		return MD5.md5(host + "|" + macs.join(",")).toUpperCase();
	}
}
