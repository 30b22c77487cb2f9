/*
 * Two small entry points. main_p turns the text ".svn" into a case-insensitive regex by escaping
 * dots and mapping "*" to ".*" and "?" to ".?", then prints whether it matches ".svn". main prints
 * the total, free and usable space of the root filesystem in GiB.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.File;
import java.util.regex.Pattern;

import zt.verip.commons.util.StringHelper;

public class Test {
	
	public static void main_p(String[] args){
		Pattern.compile("\\.svn",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
		String s = ".svn";
		// Dots are escaped before the "*" and "?" mappings, so the dots those mappings add are not
		// escaped again.
		s = StringHelper.$replace(s, ".", "\\.");
		s = StringHelper.$replace(s, "*", ".*");
		s = StringHelper.$replace(s, "?", ".?");
		Pattern p = Pattern.compile(s,Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
		System.out.println(p.matcher(".svn").matches());
	}
	
	public static void main(String[] args){
		File f = new File("/");
		// Dividing the byte count by 1024 three times gives GiB, and the 1024.0 makes the division
		// floating point.
		System.out.println(f.getTotalSpace()/1024.0/1024/1024);
		System.out.println(f.getFreeSpace()/1024.0/1024/1024);
		System.out.println(f.getUsableSpace()/1024.0/1024/1024);
    }
	
}
