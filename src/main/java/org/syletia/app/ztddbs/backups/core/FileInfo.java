/*
 * Pairs a file with an integer level for callers in this package.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;

public class FileInfo {
	File file = null;
	int level = 0;

	public FileInfo(File f, int level) {
		this.file = f;
		this.level = level;
	}
}
