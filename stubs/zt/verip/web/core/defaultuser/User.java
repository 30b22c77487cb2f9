// Stand-in for the zt.verip framework's default User, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.defaultuser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import zt.verip.commons.VeripException;
import zt.verip.commons.codec.MD5;
import zt.verip.commons.core.DataList;
import zt.verip.web.core.Sys;

// Users file app.path/WEB-INF/users, one user a line, tab-separated:
// userName, trueName, MD5.md5(userName + plain password), roles (comma-separated).
public class User {
	private String userName, trueName, passWord, roles;

	public User() {
	}

	public User(String userName, String trueName, String passWord, String roles) {
		this.userName = userName;
		this.trueName = trueName;
		this.passWord = passWord;
		this.roles = roles;
	}

	public static File file() {
		return new File(Sys.get("app.path"), "WEB-INF/users");
	}

	public static User findByPrimaryKey(String userName) {
		for (User u : getUserList()) {
			if (u.userName.equals(userName)) {
				return u;
			}
		}
		return null;
	}

	public static synchronized DataList<User> getUserList() {
		DataList<User> list = new DataList<User>();
		File f = file();
		if (!f.exists()) {
			return list;
		}
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String[] a = line.split("\t", -1);
				if (a.length >= 4 && !a[0].isEmpty()) {
					list.add(new User(a[0], a[1], a[2], a[3]));
				}
			}
		} catch (IOException e) {
			throw new VeripException(e);
		}
		return list;
	}

	public void save() {
		synchronized (User.class) {
			List<String> lines = new ArrayList<>();
			boolean found = false;
			for (User u : getUserList()) {
				if (u.userName.equals(userName)) {
					u = this;
					found = true;
				}
				lines.add(u.line());
			}
			if (!found) {
				lines.add(line());
			}
			try {
				File f = file();
				f.getParentFile().mkdirs();
				File tmp = new File(f.getPath() + ".tmp");
				Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
				Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				throw new VeripException(e);
			}
		}
	}

	private String line() {
		return clean(userName) + "\t" + clean(trueName) + "\t" + clean(passWord) + "\t" + clean(roles);
	}

	private static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\t\r\n]", " ");
	}

	// This user's password becomes the stored form of u's plain password.
	public void newPass(User u) {
		passWord = MD5.md5(userName + u.getPassWord());
	}

	public String getUserName() {
		return userName;
	}

	public String getTrueName() {
		return trueName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getRoles() {
		return roles;
	}
}
