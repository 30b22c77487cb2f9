// Stand-in for the zt.verip framework's DefaultUserSupport, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.web.core.defaultuser;

import zt.verip.commons.codec.MD5;

public class DefaultUserSupport {
	public static User getUser(String userid, String plainPassword) {
		if (userid == null || plainPassword == null) {
			return null;
		}
		User u = User.findByPrimaryKey(userid);
		return u != null && MD5.md5(u.getUserName() + plainPassword).equals(u.getPassWord()) ? u : null;
	}

	public Class<?> getUserImpl() {
		return User.class;
	}
}
