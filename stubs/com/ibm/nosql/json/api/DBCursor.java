// Stand-in for the JSON document API's DBCursor. Its id is positive while documents remain and
// 0 once they have run out or it is closed.
package com.ibm.nosql.json.api;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class DBCursor {

	private static final AtomicLong ids = new AtomicLong();

	private final long id = ids.incrementAndGet();
	private final com.mongodb.DBCursor cursor;
	private final Iterator<? extends com.mongodb.DBObject> rows;
	private boolean closed = false;

	DBCursor(com.mongodb.DBCursor cursor) {
		this.cursor = cursor;
		this.rows = cursor;
	}

	DBCursor(Iterator<? extends com.mongodb.DBObject> rows) {
		this.cursor = null;
		this.rows = rows;
	}

	public boolean hasNext() {
		return !closed && rows.hasNext();
	}

	public DBObject next() {
		return (DBObject) NoSQLClient.toJson(rows.next());
	}

	public DBCursor skip(int n) {
		cursor.skip(n);
		return this;
	}

	public DBCursor limit(int n) {
		cursor.limit(n);
		return this;
	}

	public DBCursor sort(DBObject orderBy) {
		cursor.sort(orderBy);
		return this;
	}

	public long getCursorId() {
		return hasNext() ? id : 0;
	}

	public void close() {
		closed = true;
		if (cursor != null)
			cursor.close();
	}
}
