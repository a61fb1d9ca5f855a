// Stand-in for the JSON document API's CredentialCache: the older registration file format, a
// serialized map from user name to password hash.
package com.ibm.nosql.json.auth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CredentialCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

	public Map<String, byte[]> getCache() {
		return cache;
	}
}
