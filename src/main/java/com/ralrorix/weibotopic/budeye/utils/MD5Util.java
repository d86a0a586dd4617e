/*
 * Turns a string into its 32-character lowercase hex MD5 digest.
 */
package com.ralrorix.weibotopic.budeye.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
  
	/**
	 * 获取字符串的MD5值：32位小写十六进制
	 * 
	 * @param s
	 * @return
	 */
	public static String getMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps negative bytes into 0–255 and %02x keeps two digits, e.g.
				// byte -1 becomes "ff" and 10 becomes "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
