package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.utils.BSONEncodeDecode;
import com.ibm.nosql.utils.RequestContext;

import java.util.Arrays;

/**
 * Batches of the cursors that legacy finds keep.
 */
public class DB2CursorHelper {

	/**
	 * Replies with up to numberToReturn further documents of the cursor (all of them for 0), and
	 * the cursor's id while documents remain, else 0 once the cursor is removed.
	 */
	public static void getMore(RequestContext context, long cursorID) {
		DBCursor cursor = DB2CursorAccess.readDBCursor(cursorID);
		int count = 0;
		while (cursor.hasNext() && (context.getNumberToReturn() <= 0 || count < context.getNumberToReturn())) {
			byte[] bson = cursor.next().toBSON();
			context.addToResponse(BSONEncodeDecode.decode(Arrays.copyOfRange(bson, 1, bson.length)));
			count++;
		}
		context.getMongoResponse().startingFromNext = count;
		if (cursor.hasNext()) {
			context.addCursorToResponse(cursorID);
		} else {
			DB2CursorAccess.removeDBCursor(cursorID);
			context.addCursorToResponse(0L);
		}
	}

	public static void killCursors(long cursorID) {
		DB2CursorAccess.removeDBCursor(cursorID);
	}
}
