// Stand-in for the zt.verip framework's host: starts embedded Jetty and the module, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web;

import java.io.File;
import java.util.Set;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.syletia.app.ztddbs.VERIPZTDDBSModule;
import org.syletia.app.ztddbs.backups.SapBackupAdminAction;
import org.syletia.app.ztddbs.backups.SapBackupAgentAction;
import org.syletia.app.ztddbs.backups.SapBackupPassiveAction;
import org.syletia.app.ztddbs.backups.SapBackupQueryAction;

import zt.verip.commons.GlobalContext;
import zt.verip.web.core.OmsContext;
import zt.verip.web.core.defaultuser.User;

// Settings (system properties): app.path (required), verip.port (8080; 0 = any free port), verip.host (127.0.0.1),
// verip.adminpass (password of user admin, needed while the users file does not exist), verip.webapp (src/main/webapp).
public class Launcher {
	private final Server server;
	private boolean stopped;

	private Launcher(Server server) {
		this.server = server;
	}

	public static Launcher start() throws Exception {
		String appPath = System.getProperty("app.path");
		if (appPath == null || appPath.isEmpty()) {
			throw new IllegalStateException("app.path is not set");
		}
		if (!User.file().exists()) {
			String pass = System.getProperty("verip.adminpass");
			if (pass == null || pass.isEmpty()) {
				throw new IllegalStateException("first start: verip.adminpass is not set");
			}
			User admin = new User("admin", "admin", null, "admin");
			admin.newPass(new User(null, null, pass, null));
			admin.save();
		}

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(System.getProperty("verip.host", "127.0.0.1"));
		connector.setPort(Integer.parseInt(System.getProperty("verip.port", "8080")));
		server.addConnector(connector);

		WebAppContext web = new WebAppContext();
		web.setContextPath("/");
		web.setResourceBase(new File(System.getProperty("verip.webapp", "src/main/webapp")).getAbsolutePath());
		web.setParentLoaderPriority(true);
		web.setAttribute("org.apache.tomcat.InstanceManager", new SimpleInstanceManager());
		web.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/[^/]*taglibs.*\\.jar$|.*/[^/]*jstl.*\\.jar$");
		web.addEventListener(new ServletContextListener() {
			@Override
			public void contextInitialized(ServletContextEvent sce) {
				try {
					new JettyJasperInitializer().onStartup(null, sce.getServletContext());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void contextDestroyed(ServletContextEvent sce) {
			}
		});
		Class<?>[] actions = { SapBackupAdminAction.class, SapBackupAgentAction.class, SapBackupPassiveAction.class,
				SapBackupQueryAction.class };
		web.addServlet(new ServletHolder(new OmsDispatcherServlet(actions, Set.of("/sapbackup"))), "*.oms");
		server.setHandler(web);
		server.start();

		new VERIPZTDDBSModule().init(GlobalContext.getInstance());
		return new Launcher(server);
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public synchronized void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		OmsContext.getContext().destroyAll();
		try {
			server.stop();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		Launcher l = start();
		Runtime.getRuntime().addShutdownHook(new Thread(l::stop));
		l.server.join();
	}
}
