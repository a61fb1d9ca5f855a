// Stand-in for the JSON document API's WriteConcern; the in-memory stand-in writes at once, so
// it only carries the values.
package com.ibm.nosql.json.api;

public class WriteConcern {

	public static final WriteConcern FSYNC_SAFE = new WriteConcern(1, 0, true, false);

	private final Object w;
	private final int wtimeout;

	public WriteConcern(int w, int wtimeout, boolean fsync, boolean j) {
		this.w = w;
		this.wtimeout = wtimeout;
	}

	public WriteConcern(String w, int wtimeout, boolean fsync, boolean j) {
		this.w = w;
		this.wtimeout = wtimeout;
	}

	public Object getW() {
		return w;
	}

	public int getWtimeout() {
		return wtimeout;
	}
}
