// Stand-in for the zt.verip framework's LocalSystem, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import zt.verip.commons.VeripException;
import zt.verip.commons.core.DataList;

public final class LocalSystem {
	private LocalSystem() {
	}

	// The distinct MAC addresses (XX-XX-XX-XX-XX-XX) of the network interfaces, by interface name.
	public static DataList<String> getMacs() {
		DataList<String> r = new DataList<String>();
		for (NetworkInterface ni : interfaces()) {
			String mac = mac(ni);
			if (mac != null && !r.contains(mac)) {
				r.add(mac);
			}
		}
		return r;
	}

	// One "name mac" line for each interface that has a MAC address.
	public static DataList<String> getMacAndNames() {
		DataList<String> r = new DataList<String>();
		for (NetworkInterface ni : interfaces()) {
			String mac = mac(ni);
			if (mac != null) {
				r.add(ni.getName() + " " + mac);
			}
		}
		return r;
	}

	private static List<NetworkInterface> interfaces() {
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			List<NetworkInterface> l = e == null ? new ArrayList<NetworkInterface>() : Collections.list(e);
			l.sort(Comparator.comparing(NetworkInterface::getName));
			return l;
		} catch (SocketException e) {
			throw new VeripException(e);
		}
	}

	private static String mac(NetworkInterface ni) {
		try {
			byte[] b = ni.getHardwareAddress();
			if (b == null || b.length == 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte x : b) {
				sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", x));
			}
			return sb.toString();
		} catch (SocketException e) {
			return null;
		}
	}
}
