/*
 * Loads and caches the backup license from WEB-INF/backups/licensev1.lic under the application
 * path, decrypting it with AES-128 in CFB mode. The decryption key mixes each local MAC address
 * with the license manager's machine code, so a license only decodes on a host whose MACs include
 * the one it was made for. A decoded body must be wrapped in easybackup tags and hold an expiry
 * date line followed by a client-count line. getLicense fills the static cache under a lock, and
 * updateLicense overwrites the file and then clears and reloads that cache. getMCode produces the
 * encrypted MAC and machine-code string that identifies this host.
 */
package org.syletia.app.ztddbs.backups;

import java.io.File;
import java.util.Date;

import zt.verip.commons.ZT;
import zt.verip.commons.codec.AES128CFB;
import zt.verip.commons.codec.Base64;
import zt.verip.commons.codec.Cipher;
import zt.verip.commons.codec.MD5;
import zt.verip.commons.core.DataList;
import zt.verip.commons.license.LicenseCheckManager;
import zt.verip.commons.net.LocalSystem;
import zt.verip.commons.util.IO;
import zt.verip.commons.util.StringHelper;
import zt.verip.web.core.Sys;

public final class EasyLicense {
	/**
	 * Encrypts s and returns it as Base64; the key is the bytes of the MD5 string of mcode plus a
	 * fixed suffix, and the IV comes from a fixed string, so the same input always gives the same
	 * output. Any failure yields null.
	 */
	private final static String encode_mcode(String s, String mcode) {
		try {
			byte[] key = MD5.md5(mcode + "MCode_Transwer").getBytes();
			byte[] iv = MD5.md5("MCode_Transwer--Verip_IVKey").getBytes();
			Cipher c = new AES128CFB();
			// mode 0: encrypt
			c.init(0, key, iv);
			byte[] dd = s.getBytes("utf-8");
			dd = c.doFinal(dd, 0, dd.length);
			return Base64.encode(dd);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Joins every MAC-and-name entry with newlines, appends the machine code, and encrypts the
	 * result with a fixed key; the result can be null, because encode_mcode returns null on
	 * failure.
	 */
	private static String getMCode() {
		String mcode = LicenseCheckManager.getMcode();
		DataList<String> macs = LocalSystem.getMacAndNames();
		String mac = macs.join("\n");
		try {
			String mkey = "easyddbsmcodeDs";
			String data = mac + "\n" + mcode;
			data = encode_mcode(data, mkey);
			return data;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries each local MAC as part of the key, and the first decoding that is wrapped in the tags
	 * wins. The method returns null when no MAC produces such text, including when the MAC list is
	 * empty.
	 */
	private static String decodeLic(String s) {
		String mcode = LicenseCheckManager.getMcode();
		DataList<String> macs = LocalSystem.getMacs();
		String ret = null;
		for (String m : macs) {
			String key = m + "--" + mcode;
			String r = decode(s, key);
			// Trimming first means a trailing newline in the decrypted text does not make the
			// endsWith check fail.
			if (r != null) {
				r = r.trim();
			}
			if (r != null && r.startsWith("<easybackup>") && r.endsWith("</easybackup>")) {
				r = StringHelper.$replace(r, "<easybackup>", "");
				r = StringHelper.$replace(r, "</easybackup>", "");
				ret = r.trim();
				break;
			}
		}
		return ret;
	}

	/**
	 * Same search as the one-argument form, but with a caller-supplied machine code and no trim
	 * before the tag check; main uses this form.
	 */
	private static String decodeLic(String s, String mcode) {
		DataList<String> macs = LocalSystem.getMacs();
		String ret = null;
		for (String m : macs) {
			String key = m + "--" + mcode;
			String r = decode(s, key);
			if (r != null && r.startsWith("<easybackup>") && r.endsWith("</easybackup>")) {
				r = StringHelper.$replace(r, "<easybackup>", "");
				r = StringHelper.$replace(r, "</easybackup>", "");
				ret = r.trim();
				break;
			}
		}
		return ret;
	}

	/**
	 * Cached license shared by all callers; liclock serialises its construction, and updateLicense
	 * resets it to null to force a reload.
	 */
	private static BackupLicense instance = null;
	private static Object liclock = new Object();

	/**
	 * Double-checked creation: a missing file, a decode failure or fewer than two lines all fall
	 * through to an ungranted license with one client, so a bad license gives a denied result
	 * rather than an exception.
	 */
	public static BackupLicense getLicense() {
		if (instance == null) {
			synchronized (liclock) {
				if (instance == null) {
					try {
						String ls = IO.readToString(new File(Sys.get("app.path"), "WEB-INF/backups/licensev1.lic"),
								"utf-8");
						String r = decodeLic(ls);
						if ((r != null && !"".equals(r.trim()))) {
							r = r.trim();
							// After the tags are stripped, the body splits on newlines: for
							// example, a body of a date line followed by "5" gives rs[0] as the
							// date text and rs[1] as "5" for the client count.
							String[] rs = (r.split("\n"));
							if (rs.length >= 2) {
								BackupLicense bl = new BackupLicense(ZT.parseDate(rs[0], null), true,
										ZT.parseInt(rs[1], 1));
								instance = bl;
							}
						}
					} catch (Throwable tx) {
						tx.printStackTrace();
					}
					if (instance == null) {
						instance = new BackupLicense(null, false, 1);
					}
				}
				return instance;
			}
		}
		return instance;
	}

	/**
	 * Writes the new license text first and only then drops the cache, so the reload reads the new
	 * file; text that does not decode leaves an ungranted license in the cache.
	 */
	public static void updateLicense(String v) {
		IO.saveString(new File(Sys.get("app.path"), "WEB-INF/backups/licensev1.lic"), v, "utf-8");
		instance = null;
		getLicense();
	}

	/**
	 * Fields are set only by the private constructor, so only EasyLicense can create instances,
	 * and the client count is raised to at least 1.
	 */
	public static class BackupLicense {
		private boolean grant = false;
		private Date date = null;
		private int clients = 1;

		public String getMCode() {
			return EasyLicense.getMCode();
		}

		private BackupLicense(Date date, boolean grant, int clients) {
			this.date = date;
			this.grant = grant;
			this.clients = clients;
			if (this.clients < 1) {
				this.clients = 1;
			}
		}

		/**
		 * isGrant needs both the flag and a date; isValid also needs the date to lie in the
		 * future, so a license that expired a day ago is granted but not valid.
		 */
		public boolean isGrant() {
			return date != null && grant;
		}

		public boolean isValid() {
			return grant && date != null && date.getTime() > System.currentTimeMillis();
		}

		/**
		 * Returns a copy so callers cannot change the cached expiry date.
		 */
		public Date getDate() {
			return date == null ? null : new Date(date.getTime());
		}

		public int getClients() {
			return clients;
		}
	}

	/**
	 * Decrypts with a key salt that differs from encode_mcode's. CFB has no padding check, so a
	 * wrong key usually produces garbage text rather than null, which is why callers test for the
	 * tags.
	 */
	private static String decode(String s, String mcode) {
		try {
			byte[] key = MD5.md5(mcode + "ZTAPPLicense_key_verip_str").getBytes();
			byte[] iv = MD5.md5("ZTAPPLicense--Verip_IVKey").getBytes();
			Cipher c = new AES128CFB();
			// mode 1: decrypt
			c.init(1, key, iv);
			byte[] dd = Base64.decode(s);
			dd = c.doFinal(dd, 0, dd.length);
			s = new String(dd, "utf-8");
			return s;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Prints the result of decoding a fixed license string against the given machine code using
	 * the two-argument decodeLic.
	 */
	public static void main(String... args) throws Throwable {
		String ld = "WY74JxMifHOChGq0j1H895ULFF6XCE7t9Ehe0K496D4FnyfJtcYTlSqvtPLT35VUBGXjhpsYLsRXUN5MtzvipOEgsw==";
		String mc = "YOUR-MACHINE-CODE";
		System.out.println(EasyLicense.decodeLic(ld, mc));
	}
}
