/*
 * Checks that DB2CursorAccess.cleanTimedOutCursors removes a pooled cursor idle for more than ten
 * minutes and keeps one idle for less. Two cursors are registered under ids 1 and 2. The test then
 * reaches the private static cursorPool map by reflection and backdates each entry's lastAccessed,
 * so no real waiting is needed.
 */
package com.ibm.nosql.db2wire.server;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.NoSQLClient;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

class DB2CursorAccessTest {

	@Test
	void cleanUpRemovesOnlyCursorsIdleOverTenMinutes() throws Exception {
		DBCursor idle = new NoSQLClient().getDB("clean").getCollection("c").find(new BasicDBObject(), null);
		DBCursor busy = new NoSQLClient().getDB("clean").getCollection("c").find(new BasicDBObject(), null);
		DB2CursorAccess.addDBCursor(1L, idle);
		DB2CursorAccess.addDBCursor(2L, busy);
		// cursorPool is private and static, so it is read through reflection with a null instance.
		Field pool = DB2CursorAccess.class.getDeclaredField("cursorPool");
		pool.setAccessible(true);
		((Map<Long, DB2Cursor>) pool.get(null)).get(1L).lastAccessed = new Date(System.currentTimeMillis() - 10 * 60 * 1000 - 1000);
		((Map<Long, DB2Cursor>) pool.get(null)).get(2L).lastAccessed = new Date(System.currentTimeMillis() - 9 * 60 * 1000);
		// Cursor 1 was last used ten minutes and one second ago and cursor 2 nine minutes ago, so
		// only cursor 1 is removed, and reading it then throws.
		DB2CursorAccess.cleanTimedOutCursors();
		assertThrows(RuntimeException.class, () -> DB2CursorAccess.readDBCursor(1L));
		assertSame(busy, DB2CursorAccess.readDBCursor(2L));
	}
}
