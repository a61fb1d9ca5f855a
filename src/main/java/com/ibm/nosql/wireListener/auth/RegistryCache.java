/*
 * Stores objects under string keys alongside a list of user names, with package-private access for
 * code in this package. The validity flag is static, so constructing any instance sets it true for
 * every instance, and calling isValid on an instance whose map is null sets it false for all.
 */
package com.ibm.nosql.wireListener.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RegistryCache implements Serializable {

	private static final long serialVersionUID = 7751407245581185889L;

	private HashMap<String, Object> cache_ = new HashMap<String, Object>();

	private static boolean isValid = false;

	private ArrayList<String> userNames = new ArrayList<String>();

	RegistryCache() {
		cache_ = new HashMap<String, Object>();
		isValid = true;
		userNames = new ArrayList<String>();
	}

	boolean isValid() {
		if( cache_ == null) 
			isValid = false;
		return isValid;
	}

	boolean addUserName(String user) {
		if( userNames == null )
			userNames = new ArrayList<String>();
		
		// Duplicates are kept; removeUserName removes only the first match.
		return userNames.add(user);
	}

	boolean removeUserName(String user) {
		if( userNames != null )
			return userNames.remove(user);
    // With no list there is nothing to remove, and true is reported.
    return true;
	}

	String[] getUserNames() {
		if( userNames != null ) {
			String[] users = new String[userNames.size()];
			return userNames.toArray(users);
		}
		else 
			return new String[0];
	}

	// Retrieve a cache entry.
	Object getCacheEntry(String key) {
		// Returns null both for a missing key and for a key stored with a null value.
		if (cache_.containsKey(key))
			return cache_.get(key);
		return null;
	}

	// Add a cache entry, replacing any existing one.
	void setCacheEntry(String key, Object value) {
		cache_.put(key, value);
	}

	void removeCacheEntry(String key) {
		cache_.remove(key);
	}

	String[] getAllKeys() {
		String[] keys = new String[cache_.keySet().size()];
		return cache_.keySet().toArray(keys);
	}
}
