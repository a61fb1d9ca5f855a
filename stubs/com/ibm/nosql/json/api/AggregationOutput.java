// Stand-in for the JSON document API's AggregationOutput.
package com.ibm.nosql.json.api;

import java.util.List;

public class AggregationOutput {

	private final CommandResult commandResult;
	private final List<DBObject> results;

	public AggregationOutput(CommandResult commandResult, List<DBObject> results) {
		this.commandResult = commandResult;
		this.results = results;
	}

	public CommandResult getCommandResult() {
		return commandResult;
	}

	public Iterable<DBObject> results() {
		return results;
	}
}
