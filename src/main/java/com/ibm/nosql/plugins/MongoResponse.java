package com.ibm.nosql.plugins;

import org.bson.BSONObject;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * The reply being built for one request: its documents, the request header it answers and the
 * cursor it hands back.
 */
public class MongoResponse {

	public LinkedList<BSONObject> mongoObjects = null;

	/** length, requestID, responseTo and opCode of the request */
	public int[] mongoHeader = null;

	public long cursorID = 0;

	public int startingFrom = 0;

	/** number of documents the reply returned */
	public int startingFromNext = 0;

	@Override
	public String toString() {
		return "header=" + Arrays.toString(mongoHeader) + "; cursorID=" + cursorID + "; startingFrom=" + startingFrom
				+ "; documents=" + mongoObjects;
	}
}
