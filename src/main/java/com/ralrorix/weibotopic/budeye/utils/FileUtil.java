/*
 * Creates a directory along with any missing parent directories.
 */
package com.ralrorix.weibotopic.budeye.utils;

import java.io.File;

public class FileUtil {
  
	/**
	 * 创建目录及其上级目录
	 * 
	 * @param path
	 */
	public static void makeDir(String path) {
		new File(path).mkdirs();
	}
	
}
