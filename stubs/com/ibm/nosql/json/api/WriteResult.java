// Stand-in for the JSON document API's WriteResult: the outcome of one write that succeeded (a
// write that fails throws).
package com.ibm.nosql.json.api;

public class WriteResult {

	private final int n;
	private final Object upsertedId;

	WriteResult(int n, Object upsertedId) {
		this.n = n;
		this.upsertedId = upsertedId;
	}

	public int getN() {
		return n;
	}

	/** The _id of the document that an upsert inserted, else null. */
	public Object getUpsertedId() {
		return upsertedId;
	}

	public String getError() {
		return null;
	}

	public int getCode() {
		return 0;
	}

	/** Writes of the stand-in are done when the call returns. */
	public void waitUntilDone() throws InterruptedException {
	}

	@Override
	public String toString() {
		return "{ n : " + n + ", upserted : " + upsertedId + " }";
	}
}
