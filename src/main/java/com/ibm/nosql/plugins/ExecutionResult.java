package com.ibm.nosql.plugins;

import com.mongodb.BasicDBObject;
import org.bson.BSONObject;

/**
 * The outcome of the last write on a connection, as getLastError reports it.
 */
public interface ExecutionResult {

	BasicDBObject error();

	BSONObject getLastError(boolean j, int w, boolean fsync, int wtimeout);

	BSONObject getLastError(boolean j, String ws, boolean fsync, int wtimeout);
}
