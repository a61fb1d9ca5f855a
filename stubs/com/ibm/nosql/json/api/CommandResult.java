// Stand-in for the JSON document API's CommandResult.
package com.ibm.nosql.json.api;

public class CommandResult extends BasicDBObject {

	private static final long serialVersionUID = 1L;

	public CommandResult(boolean ok) {
		super("ok", ok ? 1.0 : 0.0);
	}

	public boolean ok() {
		return ((Number) get("ok")).doubleValue() == 1.0;
	}
}
