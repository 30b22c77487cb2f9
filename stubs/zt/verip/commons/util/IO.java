// Stand-in for the zt.verip framework's IO, written for this module from its callers (stubs/ replaces the framework).
package zt.verip.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zt.verip.commons.VeripException;

public final class IO {
	private IO() {
	}

	// Writes s (null as empty), creating missing parent folders.
	public static void saveString(File f, String s, String charset) {
		try {
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null) {
				Files.createDirectories(parent.toPath());
			}
			Files.write(f.toPath(), (s == null ? "" : s).getBytes(Charset.forName(charset)));
		} catch (IOException e) {
			throw new VeripException(e);
		}
	}

	public static void saveString(File f, String s) {
		saveString(f, s, "UTF-8");
	}

	public static String readToString(File f, String charset) {
		try {
			return new String(Files.readAllBytes(f.toPath()), Charset.forName(charset));
		} catch (IOException e) {
			throw new VeripException(e);
		}
	}

	public static String readAsString(File f, String charset) {
		return readToString(f, charset);
	}

	public static String read(File f) {
		return readToString(f, StandardCharsets.UTF_8.name());
	}

	// Copies the file, replacing the target and creating its missing parent folders.
	public static void copy(File from, File to) {
		try {
			File parent = to.getAbsoluteFile().getParentFile();
			if (parent != null) {
				Files.createDirectories(parent.toPath());
			}
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new VeripException(e);
		}
	}
}
