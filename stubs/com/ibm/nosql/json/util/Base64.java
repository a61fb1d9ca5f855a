// Stand-in for the JSON document API's Base64 helper.
package com.ibm.nosql.json.util;

public class Base64 {

	public static String encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(char[] chars, int length) {
		return java.util.Base64.getDecoder().decode(new String(chars, 0, length));
	}
}
