// Stand-in for the zt.verip framework's action dispatcher (the host's part), written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zt.verip.web.core.CodeException;
import zt.verip.web.core.VeripRequestContext;
import zt.verip.web.core.annotation.Forward;
import zt.verip.web.core.annotation.ForwardType;
import zt.verip.web.core.annotation.OMSAction;
import zt.verip.web.core.annotation.OMSView;
import zt.verip.web.core.defaultuser.DefaultUserSupport;
import zt.verip.web.core.defaultuser.User;
import zt.verip.web.core.servlet.ForwardViewException;

// Serves /<name>.oms for each @OMSAction(name="/<name>") class: one instance each, omsv picks the @OMSView method.
public class OmsDispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static class Action {
		final Object instance;
		final OMSAction meta;
		final Map<String, Method> views = new HashMap<>();

		Action(Class<?> clz) throws ReflectiveOperationException {
			instance = clz.getDeclaredConstructor().newInstance();
			meta = clz.getAnnotation(OMSAction.class);
			for (Method m : clz.getMethods()) {
				OMSView v = m.getAnnotation(OMSView.class);
				if (v != null) {
					views.put(v.name().isEmpty() ? m.getName() : v.name(), m);
				}
			}
		}
	}

	private final Map<String, Action> actions = new HashMap<>();
	private final Set<String> loginPaths;

	// loginPaths: the action names (e.g. "/sapbackup") that require an HTTP Basic login.
	public OmsDispatcherServlet(Class<?>[] actionClasses, Set<String> loginPaths) throws ReflectiveOperationException {
		for (Class<?> c : actionClasses) {
			Action a = new Action(c);
			actions.put(a.meta.name(), a);
		}
		this.loginPaths = loginPaths;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getServletPath();
		Action a = actions.get(path.substring(0, path.length() - ".oms".length()));
		if (a == null) {
			resp.sendError(404);
			return;
		}
		User u = basicUser(req);
		if (u == null && loginPaths.contains(a.meta.name())) {
			resp.setHeader("WWW-Authenticate", "Basic realm=\"verip\", charset=\"UTF-8\"");
			resp.sendError(401);
			return;
		}
		if (u != null) {
			req.setAttribute(VeripRequestContext.USER_ATTR, u);
		}
		String omsv = req.getParameter("omsv");
		Method m = a.views.get(omsv == null || omsv.isEmpty() ? "default" : omsv);
		if (m == null) {
			resp.sendError(404);
			return;
		}
		VeripRequestContext ctx = new VeripRequestContext(req, resp);
		String result;
		try {
			result = (String) m.invoke(a.instance, ctx);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof ForwardViewException) {
				result = t.getMessage();
			} else if (t instanceof CodeException) {
				result = ctx.xmld(((CodeException) t).getCode(), "");
			} else {
				throw new ServletException(t);
			}
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		}
		if (result == null || VeripRequestContext.END_STREAM.equals(result)) {
			return;
		}
		for (Forward f : a.meta.forwards()) {
			if (f.name().equals(result)) {
				String dir = f.type() == ForwardType.ADMIN_JSP ? "/admin/" : "/front/";
				req.getRequestDispatcher(dir + f.uri()).forward(req, resp);
				return;
			}
		}
		throw new ServletException("no forward named " + result + " in " + a.meta.name());
	}

	// The user named by valid HTTP Basic credentials, or null.
	private static User basicUser(HttpServletRequest req) {
		String h = req.getHeader("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String s;
		try {
			s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = s.indexOf(':');
		return i < 0 ? null : DefaultUserSupport.getUser(s.substring(0, i), s.substring(i + 1));
	}
}
