// Stand-in for the JSON document API's DBException.
package com.ibm.nosql.json.api;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}
}
