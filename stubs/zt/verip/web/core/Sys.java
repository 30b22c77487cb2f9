// Stand-in for the zt.verip framework's Sys, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;

import zt.verip.commons.VeripException;
import zt.verip.commons.ZT;

public class Sys {
	private static Properties messages;

	public static String get(String key) {
		return System.getProperty(key);
	}

	public static void loga(Object o) {
		ZT.loga(o instanceof Throwable ? printExceptionToString((Throwable) o) : o);
	}

	public static void loga(String op, Object data) {
		ZT.loga(op + ": " + (data instanceof Throwable ? printExceptionToString((Throwable) data) : data));
	}

	public static String msg(String key) {
		String v = messages().getProperty(key);
		return v == null ? key : v;
	}

	private static synchronized Properties messages() {
		if (messages == null) {
			Properties p = new Properties();
			try {
				Enumeration<URL> us = Sys.class.getClassLoader().getResources("messages.properties");
				while (us.hasMoreElements()) {
					try (InputStream in = us.nextElement().openStream()) {
						p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
				loga(e);
			}
			messages = p;
		}
		return messages;
	}

	// Counters kept in app.path/WEB-INF/counters/<name>: the last value given out.
	public static synchronized long next(String name) {
		File f = new File(get("app.path"), "WEB-INF/counters/" + name);
		try {
			long v = f.exists() ? Long.parseLong(Files.readString(f.toPath()).trim()) : 0;
			v++;
			f.getParentFile().mkdirs();
			File tmp = new File(f.getPath() + ".tmp");
			Files.writeString(tmp.toPath(), Long.toString(v));
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return v;
		} catch (IOException | NumberFormatException e) {
			throw new VeripException(e);
		}
	}

	public static String nextid(String name, int width) {
		return String.format("%0" + width + "d", next(name));
	}

	public static String printExceptionToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
