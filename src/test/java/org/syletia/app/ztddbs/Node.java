package org.syletia.app.ztddbs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import zt.verip.web.Launcher;

/**
 * Test helper: one node started in this JVM (the module keeps one node per JVM), reached over HTTP.
 */
public class Node {
	public final File root;
	public final File app;
	public final String host;
	public Launcher launcher;
	public Process child;
	int childPort;
	public String auth = "admin:secret";
	/** Extra request headers (the signed headers of node-to-node requests). */
	public java.util.Map<String, String> headers = new java.util.HashMap<String, String>();

	public Node(String host) throws Exception {
		root = Files.createTempDirectory("ztddbs").toFile();
		app = new File(root, "n/app");
		this.host = host;
		System.setProperty("app.path", app.getPath());
		System.setProperty("verip.port", "0");
		System.setProperty("verip.host", host);
		System.setProperty("verip.adminpass", "secret");
	}

	public static Node start() throws Exception {
		return new Node("127.0.0.1").launch();
	}

	public Node launch() throws Exception {
		launcher = Launcher.start();
		return this;
	}

	/** Starts this node in a JVM of its own (as README's start command does) and waits until it answers. */
	public Node spawn() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			childPort = s.getLocalPort();
		}
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dapp.path=" + app,
				"-Dverip.port=" + childPort, "-Dverip.host=" + host, "-Dverip.adminpass=secret", "zt.verip.web.Launcher")
				.redirectErrorStream(true).redirectOutput(new File(root, "child.log")).start();
		await(() -> {
			try {
				return post("backup", "default").status == 200;
			} catch (Exception e) {
				return false;
			}
		});
		return this;
	}

	public int port() {
		return launcher != null ? launcher.getPort() : childPort;
	}

	/** Saves the node settings (node id n1, storage and zip folders under root) and agrees to the terms. */
	public Node configure() throws Exception {
		xml("sapbackup", "saveconfig", "nodetype", "server", "nodeid", "n1", "name", "node one", "storagedir",
				new File(root, "store").getPath(), "zipdir", new File(root, "zips").getPath());
		xml("sapbackup", "agreetos", "status", "1");
		return this;
	}

	public File dir(String rel) {
		return new File(root, rel);
	}

	/** POSTs the form to /<action>.oms?omsv=<omsv> and returns the body as text. */
	public String xml(String action, String omsv, String... kv) throws Exception {
		return new String(post(action, omsv, kv).body, StandardCharsets.UTF_8);
	}

	public static class Answer {
		public int status;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public Answer post(String action, String omsv, String... kv) throws Exception {
		StringBuilder form = new StringBuilder("omsv=" + omsv);
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return send("/" + action + ".oms", "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** POSTs the body to the path (with its query) and returns the answer. */
	public Answer send(String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port() + path).openConnection();
		if (auth != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		headers.forEach(c::setRequestProperty);
		c.setRequestProperty("Content-Type", type);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		Answer a = new Answer();
		a.status = c.getResponseCode();
		try (InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (in != null)
				in.transferTo(b);
			a.body = b.toByteArray();
		}
		return a;
	}

	/** The code attribute of an xmld answer. */
	public static int code(String xml) {
		int i = xml.indexOf("code=\"");
		return i < 0 ? -1 : Integer.parseInt(xml.substring(i + 6, xml.indexOf('"', i + 6)));
	}

	/** Waits (bounded) until the condition holds; false when it never did. */
	public static boolean await(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (c.getAsBoolean())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	public void stop() {
		if (launcher != null)
			launcher.stop();
		if (child != null)
			child.destroyForcibly();
	}
}
