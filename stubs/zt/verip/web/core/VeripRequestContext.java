// Stand-in for the zt.verip framework's VeripRequestContext, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.XML;
import zt.verip.web.core.defaultuser.User;
import zt.verip.web.core.servlet.ForwardViewException;

public class VeripRequestContext {
	// Request attribute holding the logged-in User; set by the dispatcher.
	public static final String USER_ATTR = "zt.verip.web.user";
	public static final String END_STREAM = "_OMS_JTRIP_END_STREAM_VIEW_STRIP_";

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Map<String, Object> data = new HashMap<>();

	public VeripRequestContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public String vg(String name) {
		return request.getParameter(name);
	}

	public int i(String name) {
		return ZT.parseInt(vg(name), 0);
	}

	public long l(String name) {
		return ZT.parseLong(vg(name), 0L);
	}

	public long l(String name, long def) {
		return ZT.parseLong(vg(name), def);
	}

	public int p() {
		return i("p");
	}

	public boolean hl(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public void add(String name, Object value) {
		data.put(name, value);
		request.setAttribute(name, value);
	}

	public int getDataInt(String name) {
		Object v = data.get(name);
		return v instanceof Number ? ((Number) v).intValue() : ZT.parseInt(v == null ? null : v.toString(), 0);
	}

	public boolean hasData(String name) {
		return data.get(name) != null;
	}

	public void act(String name) {
		request.setAttribute(name, "active");
	}

	public void setParamsToRequest(String prefix) {
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String n = names.nextElement();
			request.setAttribute(prefix + n, request.getParameter(n));
		}
	}

	private User user() {
		return (User) request.getAttribute(USER_ATTR);
	}

	public String getUID() {
		User u = user();
		return u == null ? null : u.getUserName();
	}

	public boolean hasRole(String roles) {
		User u = user();
		if (u == null || u.getRoles() == null) {
			return false;
		}
		Set<String> mine = new HashSet<>();
		for (String r : u.getRoles().split(",")) {
			mine.add(r.trim());
		}
		for (String r : roles.split(",")) {
			if (!r.trim().isEmpty() && mine.contains(r.trim())) {
				return true;
			}
		}
		return false;
	}

	public void checkLogin() {
		if (getUID() == null) {
			throw new CodeException(401);
		}
	}

	public void checkRoles(String roles) {
		if (!hasRole(roles)) {
			throw new CodeException(403);
		}
	}

	public void checkRolesForward(String roles) {
		if (!hasRole(roles)) {
			throw new ForwardViewException("norole");
		}
	}

	private boolean isCurUser(String uid) {
		String me = getUID();
		return me != null && (me.equals(uid) || hasRole("admin,root"));
	}

	public void checkCurUser(String uid) {
		if (!isCurUser(uid)) {
			throw new CodeException(403);
		}
	}

	public void checkCurUser(String uid, String view) {
		if (!isCurUser(uid)) {
			throw new ForwardViewException(view);
		}
	}

	public void error(int code) {
		throw new CodeException(code);
	}

	public String xmld(int code, String d) {
		response.setContentType("text/xml; charset=utf-8");
		String s = XML.ver() + "<result code=\"" + code + "\"><extinfo>" + (d == null ? "" : d) + "</extinfo></result>";
		try {
			OutputStream out = getOut();
			out.write(s.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new VeripException(e);
		}
		return END_STREAM;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	public OutputStream getOut() throws IOException {
		return response.getOutputStream();
	}

	public void setCTOct() {
		response.setContentType("application/octet-stream");
	}

	public void setCTXML(String charset) {
		response.setContentType("text/xml; charset=" + charset);
	}

	public void open(File file) {
		try {
			OutputStream out = getOut();
			Files.copy(file.toPath(), out);
			out.flush();
		} catch (IOException e) {
			throw new VeripException(e);
		}
	}

	public void download(File file) {
		if (!file.isFile()) {
			throw new VeripException("no such file: " + file);
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition",
				"attachment; filename*=UTF-8''" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
		response.setHeader("Content-Length", Long.toString(file.length()));
		open(file);
	}

	public File getFile(String rel) {
		return new File(Sys.get("app.path"), rel);
	}

	// A new instance filled from the request parameters through its public setters.
	public <T> T mapx(Class<T> clz) {
		try {
			Constructor<T> c = clz.getDeclaredConstructor();
			c.setAccessible(true);
			T o = c.newInstance();
			Set<String> done = new HashSet<>();
			for (Method m : clz.getMethods()) {
				String n = m.getName();
				if (!n.startsWith("set") || n.length() < 4 || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())) {
					continue;
				}
				String prop = Character.toLowerCase(n.charAt(3)) + n.substring(4);
				String v = vg(prop);
				if (v == null || done.contains(prop)) {
					continue;
				}
				Object cv = convert(m.getParameterTypes()[0], v);
				if (cv != null) {
					m.invoke(o, cv);
					done.add(prop);
				}
			}
			return o;
		} catch (ReflectiveOperationException e) {
			throw new VeripException(e);
		}
	}

	private static Object convert(Class<?> t, String v) {
		try {
			if (t == String.class) {
				return v;
			}
			if (t == boolean.class || t == Boolean.class) {
				return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v);
			}
			if (t == Date.class) {
				return DTM.string2Date(v);
			}
			if (t == Calendar.class) {
				return DTM.string2Cal(v);
			}
			String s = v.trim();
			if (t == int.class || t == Integer.class) {
				return Integer.valueOf(s);
			}
			if (t == long.class || t == Long.class) {
				return Long.valueOf(s);
			}
			if (t == short.class || t == Short.class) {
				return Short.valueOf(s);
			}
			if (t == byte.class || t == Byte.class) {
				return Byte.valueOf(s);
			}
			if (t == float.class || t == Float.class) {
				return Float.valueOf(s);
			}
			if (t == double.class || t == Double.class) {
				return Double.valueOf(s);
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	public long next(String name) {
		return Sys.next(name);
	}

	public void log(String op, String[] params) {
		Sys.loga(op, "user=" + getUID() + " ip=" + getIPAll() + " " + String.join(" | ", params));
	}

	// The client's address, preceded by any X-Forwarded-For chain.
	public String getIPAll() {
		String xff = request.getHeader("X-Forwarded-For");
		return hl(xff) ? xff + "," + request.getRemoteAddr() : request.getRemoteAddr();
	}
}
