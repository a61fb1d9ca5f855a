package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.resources.Messages;
import com.ibm.nosql.log.LogUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage and retrieval of cursors in memory
 */
public class DB2CursorAccess {

	private static final TraceComponent tc = Tr.register(DB2CursorAccess.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
	//Cursor pool: stores cursors as they are requested through an arbitrary ID. 
	private static ConcurrentHashMap<Long, DB2Cursor> cursorPool = new ConcurrentHashMap<Long, DB2Cursor>();

	/**
	 * Stores cursor in the cursor pool and updates the last access time.
	 *
	 * @param cursorID Cursor identifier
	 * @param cursor   Cursor object
	 */
	public static synchronized void addDBCursor(Long cursorID, DBCursor cursor) {
		// An existing entry under the same ID is replaced. The timestamp starts the idle clock
		// used by cleanTimedOutCursors.
		Date currentTime = new Date();
		DB2Cursor db2cursor = new DB2Cursor();
		db2cursor.cursor = cursor;
		db2cursor.lastAccessed = currentTime;
		cursorPool.put(cursorID, db2cursor);
	}

	/**
	 * Closes the cursor and removes it from the cursor pool.
	 *
	 * @param cursorID
	 */
	public static synchronized void removeDBCursor(Long cursorID) {
		// An unknown ID only produces the debug log. A close failure is logged as a warning, and
		// the entry is still removed.
		DB2Cursor cursor = cursorPool.get(cursorID);
		try {
			if (cursor != null && cursor.cursor != null) {
				cursor.cursor.close();
			}
			if(tc.isDebugEnabled()) {
				Tr.debug(tc,"Cursor Removed: "+cursorID);
			}
		} catch (Exception ex) {
			if (tc.isWarningEnabled()) {
				Tr.warning(tc, "NOSQL_GENERIC_EXCEPTION", "removeDBCursor: Cursor not found in DB2; " + LogUtil.getFullTrace(ex));
			}
		}
		cursorPool.remove(cursorID);
	}

	/**
	 * Gets cursor object from cursor pool
	 *
	 * @param cursorID
	 *
	 * @return cursor
	 */
	public static synchronized DBCursor readDBCursor(Long cursorID) {
		// An unknown ID yields null, and its dereference is turned into a RuntimeException
		// carrying the ID. Reading refreshes lastAccessed, so a cursor in use is not cleaned.
		DB2Cursor cursor = cursorPool.get(cursorID);
		try {
			cursor.lastAccessed = new Date();
		} catch (Exception ex) {
			throw new RuntimeException(Messages.getText("TXT_2043", new Object[] {cursorID}));
		}
		return cursor.cursor;
	}

	/**
	 * Cleans cursors that have been idle for more than 10 minutes
	 */
	public static synchronized void cleanTimedOutCursors() {
		// Removing entries during this loop is allowed because the map's iterator is weakly
		// consistent. removeDBCursor re-enters the same class lock.
		for (Iterator<Long> it = cursorPool.keySet().iterator(); it.hasNext();) {
			Long key = it.next();
			DB2Cursor cursor = cursorPool.get(key);
			Date currentTime = new Date();
			// The idle limit is 10 * 60 * 1000 = 600000 ms. A cursor last read at 12:00:00 is
			// removed by any run after 12:10:00.
			if (currentTime.getTime() > cursor.lastAccessed.getTime() + (10*60*1000)) {
				removeDBCursor(key);
			}
		}
	}
}
