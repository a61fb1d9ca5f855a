// Stand-in for the JSON document API's MongoException.
package com.ibm.nosql.json.api;

public class MongoException extends DBException {

	private static final long serialVersionUID = 1L;

	public MongoException(String message) {
		super(message);
	}

	/** Thrown when a write would break a unique index. */
	public static class DuplicateKey extends MongoException {

		private static final long serialVersionUID = 1L;

		public DuplicateKey(String message) {
			super(message);
		}
	}
}
