// Stand-in for the zt.verip framework's HTTPContext, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.http;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A cookie jar: readContext keeps the Set-Cookie values of a response, setContext sends them.
public class HTTPContext {
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public void setContext(URLConnection conn) {
		synchronized (cookies) {
			if (cookies.isEmpty()) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : cookies.entrySet()) {
				sb.append(sb.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
			}
			conn.setRequestProperty("Cookie", sb.toString());
		}
	}

	public void readContext(URLConnection conn) {
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			if (h.getKey() == null || !"Set-Cookie".equalsIgnoreCase(h.getKey())) {
				continue;
			}
			for (String sc : h.getValue()) {
				String[] parts = sc.split(";");
				int eq = parts[0].indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String name = parts[0].substring(0, eq).trim();
				String value = parts[0].substring(eq + 1).trim();
				boolean expired = false;
				for (int i = 1; i < parts.length; i++) {
					expired |= parts[i].trim().equalsIgnoreCase("Max-Age=0");
				}
				synchronized (cookies) {
					if (expired) {
						cookies.remove(name);
					} else {
						cookies.put(name, value);
					}
				}
			}
		}
	}
}
