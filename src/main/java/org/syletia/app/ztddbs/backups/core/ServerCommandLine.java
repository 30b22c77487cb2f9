/*
 * Describes a named external command and runs it as a child process, returning what it wrote to
 * standard output decoded in charset. makeProcess starts the process in execdir if one is set. It
 * goes through cmd /C or sh -c when the command line has a pipe after its first character, and
 * starts the command directly with args otherwise. Each execute variant first calls
 * Backup.checkAccess, reads stdout on a reader thread while drain copies stderr, waits for the
 * reader's notification or the timeout, then destroys the process. One variant feeds strings to
 * standard input; another logs the requester and returns stderr through errsb.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import zt.verip.commons.ZT;
import zt.verip.commons.core.DataList;
import zt.verip.web.core.Sys;
import zt.verip.web.core.VeripRequestContext;

class ServerCommandLine implements Serializable {

	private static final long serialVersionUID = -2148441399406343628L;
	public String name;
	public String commandline;
	public String users;
	/**
	 * Used both to decode the output and to encode the strings written to the process in
	 * execute(String[]).
	 */
	public String charset = Charset.defaultCharset().name();
	public String execdir = null;
	/**
	 * Extra arguments, added only when the command is started directly without a shell.
	 */
	public String[] args = null;

	ServerCommandLine() {
	}

	ServerCommandLine(String n, String c) {
		this.name = n.trim();
		this.commandline = c.trim();
	}

	ServerCommandLine(String n, String u, String c) {
		this.name = n.trim();
		this.users = u;
		this.commandline = c.trim();
	}

	// format: name=users=commandline or name=commandline
	ServerCommandLine(String line) {
		// The limit of 3 keeps any later = inside the command: a=b=c=d gives name a, users b and
		// command c=d. With no = at all, only name is set and commandline stays null.
		String[] ln = line.trim().split("=", 3);
		this.name = ln[0].trim();
		if (ln.length == 3) {
			this.users = ln[1].trim();
			this.commandline = ln[2].trim();
		} else if (ln.length == 2) {
			this.commandline = ln[1].trim();
		}
	}
	
	/**
	 * Uses the same text as both name and command line.
	 */
	public static ServerCommandLine makeCmd(String cmd){
		return new ServerCommandLine(cmd, cmd); 
	}

	static int windowsFlag = -1;

	public static boolean isWindows() {
		try {
			if (windowsFlag == -1) {
				// Set to 0 first, so a failure while reading os.name leaves the cached flag at
				// non-Windows and the lookup is not retried.
				windowsFlag = 0;
				windowsFlag = (System.getProperty("os.name").toLowerCase()
						.indexOf("windows") >= 0) ? 1 : 0;
			}
		} catch (Throwable tx) {
			tx.printStackTrace();
		}
		return windowsFlag == 1;
	}

	/**
	 * Builds the shell form as text only for the log line in execute; makeProcess passes the
	 * command as a separate array element instead of quoting it.
	 */
	private  String calCmd() {
		if (this.commandline.indexOf('|') > 0) {
			if (isWindows()) {
				return "cmd /C \"" + this.commandline + "\"";
			} else {
				return "sh -c \"" + this.commandline + "\"";
			}
		} else {
			return this.commandline;
		}
	}

	// commands containing a pipe are run through the system shell
	private  Process makeProcess() throws Throwable {
		// indexOf > 0 means a pipe at position 0 does not select the shell form.
		if (this.commandline.indexOf('|') > 0) {
			if (isWindows()) {
				String[] cmds = new String[3];
				cmds[0] = "cmd";
				cmds[1] = "/C";
				cmds[2] = this.commandline;
				if (this.execdir != null
						&& !"".equals(this.execdir)) {
					return Runtime.getRuntime().exec(cmds, null,
							new File(this.execdir));
				} else {
					return Runtime.getRuntime().exec(cmds);
				} 
			} else {
				String[] cmds = new String[3];
				cmds[0] = "sh";
				cmds[1] = "-c";
				cmds[2] = this.commandline;
				if (this.execdir != null
						&& !"".equals(this.execdir)) {
					return Runtime.getRuntime().exec(cmds, null,
							new File(this.execdir));
				} else {
					return Runtime.getRuntime().exec(cmds);
				} 
			}
		} else {
			// Direct start: the whole command line is the program element and args follow, so the
			// command line is not split on spaces here.
			DataList<String> cmds = new DataList<String>();
			cmds.add(this.commandline);
			if(args!=null){
				for(String s: args){
					cmds.add(s);
				}
			}
			String[] cmdsa = new String[cmds.size()];
			for(int i=0;i<cmdsa.length;i++){
				cmdsa[i] = cmds.get(i);
			}
			if (this.execdir != null
					&& !"".equals(this.execdir)) {
				return Runtime.getRuntime().exec(cmdsa, null,
						new File(this.execdir));
			} else {
				return Runtime.getRuntime().exec(cmdsa);
			}
		}
	}

	public  String execute(final StringBuffer errsb,
			final VeripRequestContext ctx) {
		return execute(errsb, ctx, 30000);
	}

	public  String execute(final StringBuffer errsb,
			final VeripRequestContext ctx, final long timeout) {
		// Access is checked before any process is started.
		Backup.checkAccess();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream errs = new ByteArrayOutputStream();
		try {
			ZT.loga("Execute: "
					+ this.commandline
					+ "("
					+ this.calCmd()
					+ ")"
					+ "/UA:"
					+ (ctx == null ? "" : (ctx.getUID() + " - IP: "
							+ ctx.getIPAll() + "\r\n User-Agent: " + ctx
							.getHeader("user-agent"))));
			final Process p = makeProcess();
			final Object lock = new Object();
			// Reads stdout to its end while stderr is drained beside it, then wakes the waiting caller.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream in = null;
					InputStream err = null;
					Thread errt = null;
					byte[] buf = new byte[8192];
					try {
						in = new BufferedInputStream(p.getInputStream());
						err = new BufferedInputStream(p.getErrorStream());
						errt = drain(err, errs);
						int count = 0;
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					try {
						if (errt != null) {
							// Joining the stderr thread makes errs complete before the waiting
							// caller is woken.
							errt.join();
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					in = null;
					err = null;
					try {
						Thread.sleep(100);
					} catch (Throwable tx) {
					}
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			});
			t.start();
			synchronized (lock) {
				try {
					// A positive timeout waits at most that many ms for the notification, e.g.
					// 30000 from the two-argument overload. Zero or less rechecks each second
					// until the reader thread ends.
					if (timeout > 0l) {
						lock.wait(timeout);
					} else {
						while (t.isAlive()) {
							lock.wait(1000);
						}
					}
				} catch (Throwable e) {
				}
			}
			// Destroyed whether or not it finished, so a process still running at the timeout is
			// stopped and the bytes collected by then are returned.
			p.destroy();
		} catch (Throwable tx) {
			ZT.loga(tx);
			if (errsb != null) {
				// A failure to start or wait is passed back as stack trace text in errsb.
				errsb.append(Sys.printExceptionToString(tx));
			}
		}
		try {
			if ((errs.size() > 0) && (errsb != null)) {
				// stderr is decoded with the same charset and appended after any exception text.
				errsb.append(errs.toString(this.charset));
			}
		} catch (Throwable tx) {
		}
		try {
			// An unknown charset name falls back to the platform default decoding.
			return out.toString(this.charset);
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	public String execute() {
		return execute(30000);
	}

	public String execute(final long timeout) {
		// Same flow as the logging overload, but with no log line and no stderr handed back;
		// stderr is still drained so the process is not held up by it.
		Backup.checkAccess();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream errs = new ByteArrayOutputStream();
		try {
			final Process p = makeProcess();

			final Object lock = new Object();
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream in = null;
					InputStream err = null;
					Thread errt = null;
					byte[] buf = new byte[8192];
					try {
						in = new BufferedInputStream(p.getInputStream());
						err = new BufferedInputStream(p.getErrorStream());
						errt = drain(err, errs);
						int count = 0;
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					try {
						if (errt != null) {
							errt.join();
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					in = null;
					err = null;
					try {
						Thread.sleep(100);
					} catch (Throwable tx) {
					}
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			});
			t.start();
			synchronized (lock) {
				try {
					if (timeout > 0l) {
						lock.wait(timeout);
					} else {
						while (t.isAlive()) {
							lock.wait(1000);
						}
					}
				} catch (Throwable e) {
				}
			}
			p.destroy();
		} catch (Throwable tx) {
			ZT.loga(tx);
		}
		try {
			return out.toString(this.charset);
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	public String execute(final String[] outputs) {
		return execute(outputs, 30000);
	}

	public String execute(final String[] outputs, final long timeout) {
		Backup.checkAccess();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream errs = new ByteArrayOutputStream();
		try {
			final Process p = makeProcess();

			final Object lock = new Object();
			// feeds the given strings to the process input
			Thread to = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						OutputStream pout = new BufferedOutputStream(
								p.getOutputStream());
						if (outputs != null && outputs.length > 0) {
							for (int i = 0; i < outputs.length; i++) {
								String os = outputs[i];
								// Each string is encoded in charset and flushed at once.
								pout.write(os.getBytes(ServerCommandLine.this.charset));
								pout.flush();
							}
						}
						// Closing stdin after the last string signals end of input to the process.
						pout.close();
					} catch (Throwable tx) {
						tx.printStackTrace();
					}
				}
			});
			to.start();

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream in = null;
					InputStream err = null;
					Thread errt = null;
					byte[] buf = new byte[8192];
					try {
						in = new BufferedInputStream(p.getInputStream());
						err = new BufferedInputStream(p.getErrorStream());
						errt = drain(err, errs);
						int count = 0;
						while ((count = in.read(buf)) > 0) {
							out.write(buf, 0, count);
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					try {
						if (errt != null) {
							errt.join();
						}
					} catch (Throwable tx) {
						ZT.loga(tx);
					}
					in = null;
					err = null;
					try {
						Thread.sleep(100);
					} catch (Throwable tx) {
					}
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			});
			t.start();
			synchronized (lock) {
				try {
					if (timeout > 0l) {
						lock.wait(timeout);
					} else {
						while (t.isAlive()) {
							lock.wait(1000);
						}
					}
				} catch (Throwable e) {
				}
			}
			p.destroy();
		} catch (Throwable tx) {
			ZT.loga(tx);
		}
		try {
			return out.toString(this.charset);
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	/**
	 * Copies in to to on a thread of its own, so that stderr is read while stdout is.
	 */
	private static Thread drain(final InputStream in, final ByteArrayOutputStream to) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[8192];
				try {
					int count = 0;
					while ((count = in.read(buf)) > 0) {
						to.write(buf, 0, count);
					}
				} catch (Throwable tx) {
					ZT.loga(tx);
				}
			}
		});
		t.start();
		return t;
	}

	public static void main(String ... args){
		// Runs 7z with a one-second timeout and prints its stdout.
		ServerCommandLine c = new ServerCommandLine("7z", "7z");
		StringBuffer sb = new StringBuffer();
		String s = c.execute(sb, null, 1000l);
		System.out.println(s);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommandline() {
		return commandline;
	}

	public void setCommandline(String commandline) {
		this.commandline = commandline;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public ServerCommandLine setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	public ServerCommandLine setExecdir(String execdir) {
		this.execdir = execdir;
		return this;
	}

	public ServerCommandLine setArgs(String[] args) {
		this.args = args;
		return this;
	}

}
