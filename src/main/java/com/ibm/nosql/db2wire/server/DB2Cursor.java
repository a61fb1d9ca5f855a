package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.DBCursor;

import java.util.Date;

/**
 * A cursor kept for later batches, with the time it was last read.
 */
public class DB2Cursor {

	DBCursor cursor;

	Date lastAccessed;
}
