/*
 * Base64-encodes uid followed by characters 10 to 29 of jkey, which must be at least 30 characters
 * long.
 */
package com.ralrorix.weibotopic.budeye.utils;

import android.util.Base64;

public class Base64Util {
  
	public static String encodeToString(String uid, String jkey) {
		final String key = uid + jkey.substring(10, 30);
		return Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
	}
  
}
