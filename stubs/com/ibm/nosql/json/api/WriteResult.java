// Stand-in for the JSON document API's WriteResult: the outcome of one write.
package com.ibm.nosql.json.api;

public class WriteResult {

	private final int n;
	private final String error;
	private final int code;

	public WriteResult(int n, String error, int code) {
		this.n = n;
		this.error = error;
		this.code = code;
	}

	public int getN() {
		return n;
	}

	public String getError() {
		return error;
	}

	public int getCode() {
		return code;
	}

	/** Writes of the stand-in are done when the call returns. */
	public void waitUntilDone() throws InterruptedException {
	}

	@Override
	public String toString() {
		return "{ n : " + n + ", err : " + error + ", code : " + code + " }";
	}
}
