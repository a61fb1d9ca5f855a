/*
 * Handles client commands and write operations against one collection. Most methods follow the
 * same order. They check the caller's privilege through DB2Security and reply with the
 * not-authorized document, taking no connection, if the check fails. They then store the
 * collection name in the RequestContext, borrow a DB2Connection from the context's plugin pool,
 * run the operation and append a BSON reply that reports success in an "ok" field. The write paths
 * also record a DB2ExecutionResult in the context. The find methods send a first batch of rows and
 * register a cursor that still has rows in DB2CursorAccess, so later requests can continue it.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBCursor;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.WriteConcern;
import com.ibm.nosql.json.api.WriteResult;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.utils.BSONEncodeDecode;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * All methods are static, and the class keeps no mutable state of its own; per-request state lives
 * in the RequestContext passed to each call, and open cursors live in DB2CursorAccess.
 */
public class DB2CollectionHelper {
	private final static boolean TESTMODE = false;
	/**
	 * Debug messages are guarded by isDebugEnabled, so their strings are built only when debug
	 * tracing is on for this component.
	 */
	private static final TraceComponent tc = Tr.register(DB2CollectionHelper.class.getName(),
			"NoSql", "com.ibm.nosql.log.resource.MessageBundle");

	/**
	 * Recreates the collection: any existing one is dropped first, then it is created with the
	 * options given. The reply is ok 1.0 on success and ok 0.0 on any exception.
	 */
	public static void create(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "Query: Create Collection");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		// The command's value is the collection name; it is stored in the context before the
		// connection is requested, and getCollectionName reads it back below.
		context.setCollectionAndTransaction((String)object.get("create"));
		DB2Connection connection = null;
		try {
			connection = (DB2Connection)context.getPlugin().
					getConnectionPool().getConnectionForTransaction(context);
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());

			// If the collection exists, the collection is dropped
			// to be consistent with the input command.
			collection.drop();

			DBObject specs = new BasicDBObject();
			// Only options present in the command are copied. A capped value that is not a
			// Boolean, or a size or max that is not a Number, throws ClassCastException and ends
			// in the ok 0.0 reply.
			if(object.containsField("capped")){
				specs.put("capped", (Boolean)object.get("capped"));
			}
			if(object.containsField("size")){
				// Any numeric type is narrowed to int, so a size sent as 4096.0 is stored as 4096.
				specs.put("size", ((Number)object.get("size")).intValue());
			}
			if(object.containsField("max")){
				specs.put("max", ((Number)object.get("max")).intValue());
			}
			collection = db.createCollection((String)object.get("create"), specs);

			BasicBSONObject obj_out = new BasicBSONObject();
			obj_out.put("ok", 1.0);
			context.addToResponse(obj_out);
		}catch (Exception exc) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			BasicBSONObject obj_out = new BasicBSONObject();
			obj_out.put("ok", 0.0);
			context.addToResponse(obj_out);
			return;
		}
		finally{
			// Runs on both paths, including after the return in the catch, so the connection goes
			// back to the pool whether creation succeeded or failed.
			connection.returnConnection(3);
		}
	}

	/**
	 * Copies the collection's statistics into the reply, leaving out entries that hold -1 style
	 * placeholders, then adds capped as 1 or 0 and ok 1.0. Null or empty statistics give ok 0.0.
	 */
	public static void collStats(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "Query: collStats");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		context.setCollectionAndTransaction((String)object.get("collStats"));

		// Scale stays 0 when absent or null. When present it must be a Double: a scale of 1024.0
		// becomes 1024.
		int scale = 0;
		if(object.containsField("scale") && object.get("scale") != null) {
			scale = ((Double)object.get("scale")).intValue();
		}
		// The connection is taken outside the try, so only the stats call and the copying below
		// are covered by the catch.
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		BasicBSONObject obj_out = new BasicBSONObject();
		DBObject collStats = null;
		try{
			collStats = collection.stats(scale);
			if (collStats != null && collStats.size() > 0) {
				Set <String> collStatsKeysSet = collStats.keySet();
				// Numeric entries at -1 or below are treated as unavailable and skipped; for
				// example, nindexes -1 is omitted and nindexes 2 is copied. The statistics' own ok
				// is skipped when it is 1 or more, because ok 1.0 is written after the loop. Each
				// listed key must hold an Integer, and totalIndexSizes a Long, or the cast throws
				// into the catch.
				for (String key : collStatsKeysSet) {
					// hide OS specific values
					if (((key.equals("numExtents") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("nindexes") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("lastExtentSize") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("paddingFactor") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("systemFlags") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("userFlags") && (Integer)collStats.get(key) <= -1)
							|| (key.equals("totalIndexSizes") && (Long)collStats.get(key) <= -1)
							|| (key.equals("ok") && ((Integer)collStats.get(key)) >= 1)
					)){
					} else {
						obj_out.put(key, collStats.get(key));
					}
				}
				// Capped is reported as an integer, 1 or 0, instead of a boolean.
				obj_out.put("capped", (collection.isCapped()?1:0));
				obj_out.put("ok", 1.0);
			}else{
				obj_out.put("ok", 0.0);
			}
		} catch (Exception exc) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			obj_out.put("ok", 0.0);
			return;
		}
		finally{
			// The finally adds obj_out even after the return in the catch, so a failure still
			// replies with ok 0.0 and the connection is returned.
			context.addToResponse(obj_out);
			connection.returnConnection(3);
		}
	}

	/**
	 * Drops the collection named by the command. On success, the reply holds nIndexesWas fixed at
	 * 1.0, a message, the namespace and ok true. Any exception gives errmsg and ok false, and no
	 * trace is logged.
	 */
	public static void dropCollection(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Drop");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		String collectionName = (String)object.get("drop");
		context.setCollectionAndTransaction(collectionName);
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		BasicBSONObject obj_out = new BasicBSONObject();
		try {
			collection.drop();
			// The namespace is the database and collection names joined by a dot; database "test"
			// and collection "orders" give "test.orders".
			String fullCollectionName = context.getDBName().concat(".").concat(context.getCollectionName());
			obj_out.put("nIndexesWas", 1.0);
			obj_out.put("msg", "indexes dropped for collection");
			obj_out.put("ns", fullCollectionName);
			obj_out.put("ok", true);
		} catch (Exception exc) {
			obj_out.put("errmsg", "collection does not exist or cannot be dropped");
			obj_out.put("ok", false);
		}
		// The catch does not rethrow, so the reply is always added and the connection returned
		// after the try.
		context.addToResponse(obj_out);
		connection.returnConnection(3);
	}

	/**
	 * Counts the documents that match an optional query, applying limit and skip, and replies with
	 * n as a double and ok 1.0.
	 */
	public static void count(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Count");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		context.setCollectionAndTransaction((String)object.get("count"));

		DBObject query = null;

		// With no query field, query stays null and getCount counts the whole collection.
		if(object.containsField("query") == true) {
			query = (DBObject)(object.get("query"));
			if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Count"+query.toString());
		}

		long limit = 0;

		if(object.containsField("limit") == true) {
			// The cast from Object to long unboxes only a Long, so limit and skip must arrive as
			// Long values. Absent values stay 0.
			limit = (long)(object.get("limit"));
		}

		long skip = 0;

		if(object.containsField("skip") == true) {
			skip = (long)(object.get("skip"));
		}

		// The finally returns the connection even when getCount throws. That exception is not
		// caught here, so it propagates and no reply is added.
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		double countElements = 0;
		try {
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());
			countElements = collection.getCount(query, null, limit, skip);
		} finally {
			connection.returnConnection(3);
		}
		// The int cast is only for the debug text; the reply keeps the double value.
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2: Count Objects in collection " + context.getCollectionName() + " = " + (int)countElements);
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("n", countElements);
		obj_out.put("ok", 1.0);
		context.addToResponse(obj_out);
	}

	/**
	 * Collects the values of one field from the distinct rows that match an optional query, and
	 * replies with them as a list under values.
	 */
	public static void distinct(RequestContext context, DBObject object, DBObject fields){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Distinct");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}

		context.setCollectionAndTransaction((String)object.get("distinct"));

		DB2Connection connection = null;
		try{
			connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());

			DBObject query = null;
			if(object.containsField("query")){
				query = (DBObject)object.get("query");
			}
			String key = null;
			if(object.containsField("key")){
				key = (String)object.get("key");
			}
			// The key object maps the field name to 1. The same name is used below to read the
			// value from each returned row.
			BasicDBObject keyobj = new BasicDBObject(key, 1);
			// The query is cast to BasicDBObject, so a query of another DBObject type throws
			// ClassCastException, which ends in the errmsg reply.
			DBCursor cursor = collection.distinctAsCursor(keyobj, (BasicDBObject)query);
			List<Object> olist = new ArrayList<Object>();
			DBObject dbo = null;
			// A null cursor leaves olist empty, so the reply carries an empty values list with ok
			// 1.0.
			if (cursor != null) {
				while (cursor.hasNext()) {
					dbo = cursor.next();
					olist.add(dbo.get(key));
				}
			}
			
			BasicBSONObject obj_out = new BasicBSONObject();
			obj_out.put("values", olist);
			obj_out.put("ok", 1.0);
			context.addToResponse(obj_out);
		}catch(Exception exc){
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			BasicBSONObject obj_out = new BasicBSONObject();
			// The errmsg carries the exception's toString text, and ok 0.0 marks the failure.
			obj_out.put("errmsg", exc.toString());
			obj_out.put("ok", 0.0);
			context.addToResponse(obj_out);
			return;
		}finally{
			connection.returnConnection(3);
		}
	}

	/**
	 * Serves a find command. It returns the rows in a cursor reply that holds firstBatch, id 0 and
	 * ns, then records how many rows were sent and either registers the open cursor for later
	 * fetches or drops it.
	 */
	public static void findDoc(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Find Document");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}

		// Unlike the command methods above, this one does not set the collection name; it uses
		// whatever the context already holds.
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
         try {
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());
			DBCursor cursor;
			// Limit stays 0, meaning no limit, unless the filter form supplies one.
			int limit = 0;
			int skip  = 0;
			// The query is taken from query, $query or filter, in that order of precedence. Only
			// the filter form copies limit and skip into the context; the other forms keep the
			// skip the context already has.
			if(object != null){
				if(object.containsField("query")){
					cursor = collection.find((DBObject)object.get("query"), null);
				}else if(object.containsField("$query")){
					cursor = collection.find((DBObject)object.get("$query"), null);
				}else if (object.containsField("filter")){
					cursor = collection.find((DBObject)object.get("filter"), null);
					if (object.containsField("limit")) {
						// getIntValue floors and clamps the value, so a limit of 10.7 becomes 10
						// and -5 becomes 0. A limit of 0 also leaves numberToReturn at 0, so the
						// cursor will not be kept.
						limit = getIntValue(object.get("limit"));
						context.setNumberToReturn(limit);
					}
					else
						context.setNumberToReturn(0);
					if (object.containsField("skip")) {
						skip = getIntValue(object.get("skip"));
						context.setNumberToSkip(skip);
					}
					else
						context.setNumberToSkip(0);
				}
				else{
					// With no recognised query key, every document matches and numberToReturn is
					// reset to 0.
					cursor = collection.find(null, null);
					context.setNumberToReturn(0);
				}
			} else {
				// A null command finds with a null query and leaves numberToReturn and
				// numberToSkip as the context holds them.
				cursor = collection.find(object, null);
			}

			// For the filter form, this skip is the one just stored above.
			cursor.skip(context.getNumberToSkip());
			cursor.limit(limit);

			// The sort key is chosen from sort, orderby and $orderby, in that order.
			if(object != null){
				DBObject orderBy = null;
				if(object.containsField("sort")){
					orderBy = (DBObject) object.get("sort");
				}else if(object.containsField("orderby")){
					orderBy = (DBObject) object.get("orderby");
				}else if(object.containsField("$orderby")){
					orderBy = (DBObject) object.get("$orderby");
				}
				if(orderBy != null){
					cursor.sort(orderBy);
				}
			}

			BasicBSONDecoder decoder = BSONEncodeDecode.getDecoder();
			// Construct the mongo return structure with cursorInfo and array set.
			BasicBSONObject obj_out = new BasicBSONObject();
			BasicBSONObject cursorObj = new BasicBSONObject();
			BSONObject row;
			BasicDBList rowList = new BasicDBList();
			int i = 0;
			while (cursor.hasNext()) {
				DBObject nextRow = cursor.next();
				// The serialized row is copied without its first byte, and the remaining bytes are
				// decoded into a plain BSON document for the reply list.
				row = decoder.readObject(Arrays.copyOfRange(nextRow.toBSON(), 1, nextRow.toBSON().length));
				rowList.add(row);
				i++;
				// The loop ends at the limit: with limit 2 and five matching rows, two rows are
				// sent and i is 2.
				if(limit > 0 && i == limit){
					break;
				}
			}

			cursorObj.put("firstBatch", rowList);
			// The reply body always carries id 0, even when a positive cursor id is registered
			// below.
			cursorObj.put("id", 0L);
			cursorObj.put("ns", context.getDBName() + "." + context.getCollectionName());
			obj_out.put("cursor", cursorObj);
			obj_out.put("ok", 1.0);
			context.addToResponse(obj_out);
			// startingFromNext records how many documents this batch returned.
			context.getMongoResponse().startingFrom = 0;
			context.getMongoResponse().startingFromNext = i;
			// A positive cursor id means rows remain. The cursor is registered only when
			// numberToReturn is positive. For the filter form, numberToReturn equals the limit
			// given, or 0 when no limit was given.
			long cursorID = cursor.getCursorId();
			if(cursorID > 0){
				if (context.getNumberToReturn() > 0) {
					if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor Added");
					DB2CursorAccess.addDBCursor(cursorID, cursor);
					context.addCursorToResponse(cursorID);
				} else {
					if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor not Added - numberToReturn negative");
					// A numberToReturn of zero or less removes any cursor registered under this
					// id, and 0 is sent as the cursor id.
					DB2CursorAccess.removeDBCursor(cursorID);
					context.addCursorToResponse(0L);
				}
			} else {
				context.addCursorToResponse(0L);
				if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor not Added because cursor is already exhausted");
			}
		} catch (Exception exc) {
			// Logs the request with the trace and replies with errmsg and ok 0.0. The finally
			// still returns the connection.
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", "Wire Listener Failed in Finding Document: " + String.valueOf(object) + "\n" + LogUtil.getFullTrace(exc));
				BasicBSONObject obj_out = new BasicBSONObject();
				obj_out.put("errmsg", exc.toString());
				obj_out.put("ok", 0.0);
				context.addToResponse(obj_out);
		} finally {
			connection.returnConnection(3);
		}
	}

	/**
	 * Serves a legacy query. Each matching row, shaped by the fields projection, is added to the
	 * response as its own document, up to the batch size in numberToReturn.
	 */
	public static void findDoc(RequestContext context, DBObject object, DBObject fields) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Find Document");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}

		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		try {
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());
			DBCursor cursor;

			// A query wrapped under query or $query is unwrapped. Otherwise the whole object,
			// which may be null, is used as the filter.
			if(object != null && object.containsField("query")){
				cursor = collection.find((DBObject)object.get("query"), fields);
			}else if(object != null && object.containsField("$query")){
				cursor = collection.find((DBObject)object.get("$query"), fields);
			}else{
				cursor = collection.find(object, fields);
			}

			// numberToReturn is the size of the first batch, not a limit: the loop below stops
			// there and a positive value keeps the cursor for OP_GET_MORE.
			cursor.skip(context.getNumberToSkip());

			// Only orderby and $orderby are read here; a sort key is ignored in this form.
			if(object != null && object.containsField("orderby")){
				DBObject orderBy = (DBObject)object.get("orderby");
				cursor.sort(orderBy);
			}else if(object != null && object.containsField("$orderby")){
				DBObject orderBy = (DBObject)object.get("$orderby");
				cursor.sort(orderBy);
			}
			BSONObject obj_out;
			BasicBSONDecoder decoder = BSONEncodeDecode.getDecoder();
			int i = 0;
			while (cursor.hasNext()) {
				DBObject obj_next = cursor.next();
				obj_out = decoder.readObject(Arrays.copyOfRange(obj_next.toBSON(), 1, obj_next.toBSON().length));

				context.addToResponse(obj_out);
				i++;
				// The batch stops at the absolute value of numberToReturn: -3 sends at most three
				// rows, and 0 sends all rows.
				if(context.getNumberToReturn() != 0 && i == Math.abs(context.getNumberToReturn())){
					break;
				}
			}
			context.getMongoResponse().startingFrom = 0;
			context.getMongoResponse().startingFromNext = i;
			long cursorID = cursor.getCursorId();
			// The keep rule matches the other findDoc: a negative numberToReturn such as -3
			// removes the cursor even when rows remain.
			if(cursorID > 0){
				if (context.getNumberToReturn() > 0) {
					if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor Added");
					DB2CursorAccess.addDBCursor(cursorID, cursor);
					context.addCursorToResponse(cursorID);
				} else {
					if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor not Added - numberToReturn negative");
					DB2CursorAccess.removeDBCursor(cursorID);
					context.addCursorToResponse(0L);
				}
			} else {
				context.addCursorToResponse(0L);
				if (tc.isDebugEnabled()) Tr.debug(tc, "Cursor not Added because cursor is already exhausted");
			}
		} catch (Exception exc) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", "Wire Listener Failed in Finding Document: " + String.valueOf(object) + "\n" + LogUtil.getFullTrace(exc));
			// The failure text goes under $err instead of errmsg.
			BasicBSONObject obj_out = new BasicBSONObject("$err", exc.toString());
			obj_out.put("ok", 0.0);
			context.addToResponse(obj_out);
		} finally {
			connection.returnConnection(3);
		}
	}

	/**
	 * Renames the collection given by a full namespace to the collection part of the "to"
	 * namespace, optionally dropping an existing target collection.
	 */
	public static void renameCollection(RequestContext context, DBObject object, DBObject fields){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: renameCollection");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}

		// The source is given as a full namespace; setFullName stores it so that getCollectionName
		// below yields the collection part.
		context.setFullName((String)object.get("renameCollection"));
		BSONObject obj_out = new BasicBSONObject();
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		String newName = null;
		try{

			DBCollection collection = db.getCollection(context.getCollectionName());
			DBCollection returnCollection = null;
			String newFullName = (String)object.get("to");
			// "test.orders2" splits into two parts, so newName is "orders2". A target with no dot,
			// or with more than one dot such as "test.a.b", leaves newName null.
			String[] parts = newFullName.split("\\.");
			if (parts.length == 2)
				newName = parts[1];
			// When present, dropTarget must be a Boolean, or the cast throws into the catch.
			Boolean dropTarget = false;
			if(object.containsField("dropTarget")){
				dropTarget = (Boolean) object.get("dropTarget");
			}
			if ( TraceComponent.isAnyTracingEnabled() && tc.isDebugEnabled()){
				Tr.debug(tc, "renameCollection: " + newName + " " + dropTarget);
			}
			returnCollection = collection.rename(newName, dropTarget);
			
			// With dropTarget set, the reply gains a dropTarget block holding the index count from
			// getIndexInfo, a message and the new namespace.
			if(dropTarget){
				BSONObject dropBSON = new BasicBSONObject();
				List<DBObject> indexes = collection.getIndexInfo(object);
				dropBSON.put("nIndexWas", indexes.size());
				dropBSON.put("msg", "indexes dropped for collection");
				dropBSON.put("ns", newFullName);
				obj_out.put("dropTarget", dropBSON);
			}
			obj_out.put("ok", 1.0);
						
		}catch(Exception exc){
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", 
					"Collection name: " + context.getCollectionName()+"\n"+
					"New name: " + newName+"\n"+
					LogUtil.getFullTrace(exc));
			// A failure is wrapped in a DB2ExecutionResult carrying code 10027, and that result's
			// error document becomes the reply.
			context.setResult(new DB2ExecutionResult(exc, 10027));
			obj_out = context.getResult().error();
		}finally{
			// The catch does not return, so the reply is added after the connection is returned,
			// on both paths.
			connection.returnConnection(3);
		}
		context.addToResponse(obj_out);

	}

	/**
	 * Finds one document by query and sort, and removes or updates it. The reply holds value and
	 * ok from the collection's result, plus lastErrorObject and errmsg when present.
	 */
	public static void findAndModify(RequestContext context, DBObject object){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Find And Modify");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}

		// The command name may be given in either case
		if(object.containsField("findAndModify")){
			context.setCollectionAndTransaction((String)object.get("findAndModify"));
		}else{
			context.setCollectionAndTransaction((String)object.get("findandmodify"));
		}
		BSONObject obj_out = new BasicBSONObject();
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		try {
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());
			DBObject query = (DBObject)object.get("query");
			DBObject fields = (DBObject)object.get("fields");
			DBObject sort = (DBObject)object.get("sort");

			// Presence is what counts: a remove of false still satisfies the check. With neither
			// remove nor update present, the reply is errmsg "need remove or update" with ok 0.0.
			Boolean checkRemoveUpdate = false;

			Boolean remove = false;
			// remove, upsert and new each accept a Boolean or an Integer in which only 1 means
			// true, so 0 and 2 both mean false. A Double throws ClassCastException into the catch.
			if(object.containsField("remove")){
				if(object.get("remove") instanceof Boolean){
					remove = (Boolean)object.get("remove");
				}else{
					remove = ((Integer)object.get("remove")).intValue() == 1;
				}
				checkRemoveUpdate = true;
			}

			DBObject update = null;
			if(object.containsField("update")){
				update = (DBObject)object.get("update");
				checkRemoveUpdate = true;
			}

			Boolean upsert = false;
			if(object.containsField("upsert")){
				if(object.get("upsert") instanceof Boolean){
					upsert = (Boolean)object.get("upsert");
				}else{
					upsert = ((Integer)object.get("upsert")).intValue() == 1;
				}
			}

			Boolean returnNew = false;
			if(object.containsField("new")){
				if(object.get("new") instanceof Boolean){
					returnNew = (Boolean)object.get("new");
				}else{
					returnNew = ((Integer)object.get("new")).intValue() == 1;
				}
			}

			if (tc.isDebugEnabled()){
				Tr.debug(tc, "findAndModify with collection " + collection.getFullName() + "and object: " + object.toString());
			}

			if(checkRemoveUpdate){
				DBObject queryReturn = collection.findAndModify(query, fields, sort, remove, update, returnNew, upsert, true);
				// The returned document is copied without its first byte and decoded, so the reply
				// holds plain BSON.
				BSONObject BSONReturn = BSONEncodeDecode.decode(Arrays.copyOfRange(queryReturn.toBSON(), 1, queryReturn.toBSON().length));
				if(BSONReturn.containsField("lastErrorObject")){
					obj_out.put("lastErrorObject", BSONReturn.get("lastErrorObject"));
				}
				obj_out.put("value", BSONReturn.get("value"));
				// "ok" is copied from the document returned by the collection rather than set
				// here, with the "errmsg" of a failure.
				obj_out.put("ok", BSONReturn.get("ok"));
				if(BSONReturn.containsField("errmsg")){
					obj_out.put("errmsg", BSONReturn.get("errmsg"));
				}
			}else{
				obj_out.put("errmsg", "need remove or update");
				obj_out.put("ok", 0.0);
			}
			if (tc.isDebugEnabled()){
				Tr.debug(tc, "findAndModify out object: " + obj_out.toString());
			}
			context.addToResponse(obj_out);
		} catch (Exception exc) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			// Any exception replaces the reply with errmsg set to the exception text and ok 0.0.
			obj_out = new BasicBSONObject("errmsg", exc.toString());
			obj_out.put("ok", 0.0);
			context.addToResponse(obj_out);
		} finally {
			connection.returnConnection(3);
		}
	}

	/**
	 * Removes the documents that match a delete statement's q selector, either one or all matches
	 * depending on its limit. A null statement removes every document. The reply holds ok and n,
	 * the number removed.
	 */
	public static void delete(RequestContext context, DBObject object) {
		if (tc.isDebugEnabled()){
			if(object != null){
				Tr.debug(tc, "DB2 Delete: Selector Document");
			}else{
				Tr.debug(tc, "DB2 Delete: Selector All Documents");
			}
		}
		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		// Uses a temporary connection from the pool instead of the transaction-bound one used by
		// the find and command methods.
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getTemporaryConnection(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		WriteResult write;
		BasicBSONObject obj_out = new BasicBSONObject();
		try {
			if(object != null){
				DBObject query = (DBObject)object.get("q");
				// The limit is compared as text, so an Integer 1 and a Double 1.0 both remove a
				// single match, and any other value, such as 0, removes all matches. A missing
				// limit throws a NullPointerException, which gives ok 0 and n 0.
				String limit = object.get("limit").toString();
				if (tc.isDebugEnabled()) Tr.debug(tc, "Document to delete: " + query.toString());
				byte[] selectorArray = query.toBSON();
				// The selector is serialized and decoded again through DB2Utils against the
				// collection before removal.
				DBObject dbSel = DB2Utils.decode(selectorArray, collection);

				if (limit.equals("1") || limit.equals("1.0")) {
					write = collection.remove(dbSel, 1);
				} else {
					write = collection.remove(dbSel);
				}
			}else{
				write = collection.remove();
			}
			context.setResult(new DB2ExecutionResult(write));
			Tr.info(tc, "DB2: All BSON Objects removed");
			obj_out.put("ok", 1);
			obj_out.put("n", write.getN());
		} catch (Exception exc) {
			// Failures store a result with code 16544 and reply ok 0 with n 0.
			context.setResult(new DB2ExecutionResult(exc, 16544));
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			obj_out.put("ok", 0);
			obj_out.put("n", 0);
		}
		// The catch does not rethrow, so the connection is returned and the reply added on both
		// paths.
		connection.returnConnection(3);
		context.addToResponse(obj_out);
	}

	/**
	 * Inserts one document and stores the outcome in the context. The return value tells the
	 * caller whether to go on with the batch.
	 */
	public static boolean insert(RequestContext context, DBObject object, int continueOnError) {
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Insert");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return false;
		}

		WriteResult write = null;
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getTemporaryConnection(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		try {
			// A continueOnError of 1 uses the collection's default insert; any other value inserts
			// with WriteConcern.FSYNC_SAFE.
			if (continueOnError == 1) {
				write = collection.insert(object);
			} else {
				write = collection.insert(object, WriteConcern.FSYNC_SAFE);
			}
			context.setResult(new DB2ExecutionResult(write));
			// There is no finally, so each path returns the connection itself before returning.
			connection.returnConnection(3);
			if (tc.isDebugEnabled()) Tr.debug(tc, object.toString());
			return true;
		} catch (Exception exc) {
			connection.returnConnection(3);
			context.setResult(new DB2ExecutionResult(exc, 16544));
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			// Only a continueOnError of 0 reports false after a failure. A value of 1 returns
			// true, and the error stays in the context result.
			if (continueOnError == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Inserts the documents one at a time, counting successes, and replies with n, ok 1 and at
	 * most one write error.
	 */
	public static void insert(RequestContext context, ArrayList<DBObject> objects, int continueOnError){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Insert");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		// A null list returns without adding any reply.
		if(objects == null){
			return;
		}
		Iterator<DBObject> itr = objects.iterator();
		boolean cont = true;
		boolean writeErrors = false;
		int count = 0;
		int position = 0;
		int errorIndex = 0;
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getTemporaryConnection(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		// With continueOnError 0, the first failure stops the loop. Example: three documents with
		// the second failing give n 1, error index 1, and the third is never tried. With
		// continueOnError 1, the third is tried and n is 2.
		while(itr.hasNext() && cont){

			DBObject object = itr.next();
			try{
				if (continueOnError == 1) {
					collection.insert(object);
				} else {
					collection.insert(object, WriteConcern.FSYNC_SAFE);
				}
				count++;
				if (tc.isDebugEnabled()) Tr.debug(tc, object.toString());
			}catch(Exception exc){
				context.setResult(new DB2ExecutionResult(exc, 16544));
				writeErrors = true;
				errorIndex = position;
				Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
				if (continueOnError == 0) {
					cont = false;
				}
			}
			// Position advances for failed documents too, so the error index matches the
			// document's place in the request.
			position++;
		}//End while

		connection.returnConnection(3);
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("n", count);
		if(writeErrors){
			// The context result is overwritten by each failure, so writeErrors holds only the
			// last error, at the position of its document in the request. n counts successful
			// inserts only.
			DB2ExecutionResult result = (DB2ExecutionResult)context.getResult();
			ArrayList<Object> errors = new ArrayList<Object>();
			BSONObject error = result.error();
			error.put("index", errorIndex);
			errors.add(error);
			obj_out.put("writeErrors", errors);
		}
		// ok is 1 even when writeErrors is present; a failure shows only in n and writeErrors.
		obj_out.put("ok", 1);
		context.addToResponse(obj_out);
	}

	/**
	 * Applies each statement of the updates array and replies with n, nModified and the ids of
	 * upserted documents.
	 */
	public static void update(RequestContext context, DBObject obj_in){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Update");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		// The updates field must hold a list of statements, each with q as the selector and u as
		// the update.
		ArrayList<DBObject> docs = (ArrayList<DBObject>)obj_in.get("updates");
		Iterator<DBObject> itr = docs.iterator();
		ArrayList<Dictionary<String, Object>> upsertObj = new ArrayList<Dictionary<String, Object>>();
		boolean cont = true;
		int count = 0;
		int modified = 0;
		int upserted = 0;

		boolean multi = false;
		boolean upsert = false;
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());

		// A failure stops the loop. Earlier statements stay applied, the reply still carries ok 1
		// with the counts so far, and the error is kept only in the context result.
		while(itr.hasNext() && cont){
			DBObject doc = itr.next();
			DBObject dbSel = (DBObject) doc.get("q");
			DBObject dbObj = (DBObject) doc.get("u");
			multi = false;
			upsert = false;
			// Both flags are reset for each statement and each is read on its own, so a missing
			// "multi" leaves "upsert" as the statement gives it.
			try{
				// A missing flag unboxes null and throws, and a non-Boolean fails the cast. Either
				// exception is swallowed, so the flag stays false.
				multi = (Boolean)doc.get("multi");
			}catch(Exception exc){

			}
			try{
				upsert = (Boolean)doc.get("upsert");
			}catch(Exception exc){

			}
			try {
				if (tc.isDebugEnabled()) Tr.debug(tc, "Document to Update: " + dbSel.toString());
				if (tc.isDebugEnabled()) Tr.debug(tc, "Updated with " + dbObj.toString());
				// The first call never upserts, so any match counts as modified. Only when nothing
				// matched and upsert is set does a second call run with upsert true. A multi
				// statement matching three documents adds 3 to modified.
				WriteResult returnUpdate = collection.update(dbSel, dbObj, false, multi);
				if (tc.isDebugEnabled()) Tr.debug(tc, "DB2: BSON Object: " + dbSel.toString() + "updated, and returned: " + returnUpdate.toString());
				if(returnUpdate.getN() > 0){
					modified += returnUpdate.getN();
				}else if (upsert){
					WriteResult result = collection.update(dbSel, dbObj, upsert, multi);
					// Only a result of exactly one document is recorded as an upsert.
					if (result.getN() == 1) {
						Dictionary<String, Object> returnObj = new Hashtable<String, Object>();
						// count holds the number of statements already processed, which is this
						// statement's position, because a failure ends the loop. "_id" is the one
						// of the inserted document.
						returnObj.put("index", count);
						// If getUpsertedId throws, the entry keeps only its index.
						try{
							returnObj.put("_id", result.getUpsertedId());
						}catch(Exception exc){

						}
						upsertObj.add(returnObj);
						upserted++;
					}
				}
				count++;
			}catch(Exception e){
				Tr.error(tc, "BSON Selector: " + dbSel.toString());
				Tr.error(tc, "BSON Update: " + dbObj.toString());
				Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(e));
				context.setResult(new DB2ExecutionResult(e, 0));
				cont = false;
			}
		}//End while
		connection.returnConnection(3);
		BasicBSONObject obj_out = new BasicBSONObject();
		// n adds both kinds: 3 modified and 1 upserted give n 4 and nModified 3.
		obj_out.put("n", modified + upserted);
		obj_out.put("nModified", modified);
		if(upserted > 0){
			obj_out.put("upserted", upsertObj);
		}
		obj_out.put("ok", 1);
		context.addToResponse(obj_out);
	}

	/**
	 * Applies one legacy update, with the upsert and multi options taken from the request flags.
	 * It adds no reply document; its only outcome is the result stored in the context.
	 */
	public static void update(RequestContext context, DBObject dbSel, DBObject dbObj){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Update");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ_WRITE)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		boolean multi = false;
		boolean upsert = false;
		// Flags 3 set both options, and flags 2 set only multi.
		int flag = context.getFlags();
		// The OP_UPDATE flags: Upsert is bit 0 and MultiUpdate bit 1.
		if((flag & 2) != 0){
			multi  = true;
		}
		if((flag & 1) != 0){
			upsert = true;
		}

		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		try{
			if (tc.isDebugEnabled()) Tr.debug(tc, "Document to Update: " + dbSel.toString());
			if (tc.isDebugEnabled()) Tr.debug(tc, "Updated with " + dbObj.toString());
			WriteResult returnUpdate = collection.update(dbSel, dbObj, upsert, multi);
			context.setResult(new DB2ExecutionResult(returnUpdate));
			if (tc.isDebugEnabled()) Tr.debug(tc, "DB2: BSON Object: " + dbSel.toString() + "updated, and returned: " + returnUpdate.toString());
			connection.returnConnection(3);
		}catch(Exception e){
			Tr.error(tc, "BSON Selector: " + dbSel.toString());
			Tr.error(tc, "BSON Update: " + dbObj.toString());
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(e));
			// As in the success path, the connection is returned before the error result is
			// stored.
			connection.returnConnection(3);
			context.setResult(new DB2ExecutionResult(e, 0));
		}
	}

	/**
	 * Replies with the collection's isCapped value and ok true. Any exception gives a message and
	 * ok false, with no trace logged.
	 */
	public static void isCapped(RequestContext context, DBObject object){
		if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: IsCapped");

		if(!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ)){
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}
		String collectionName = (String)object.get("isCapped");
		context.setCollectionAndTransaction(collectionName);
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		BasicBSONObject obj_out = new BasicBSONObject();
		try {
			boolean isCap = collection.isCapped();
			obj_out.put("isCapped", isCap);
			obj_out.put("ok", true);
		} catch (Exception exc) {
			obj_out.put("msg", "collection does not exist or nosql json version does not support capped collections");
			obj_out.put("ok", false);
		}
		// The reply is added before the connection is returned, on both paths, since the catch
		// does not rethrow.
		context.addToResponse(obj_out);
		connection.returnConnection(3);
	}

	/**
	 * Appends a bare reply holding only ok 1.0, with no privilege check and no connection.
	 */
	public static void addOkToResponse(RequestContext context){
		BasicBSONObject obj_out = new BasicBSONObject();
		obj_out.put("ok", 1.0);
		context.addToResponse(obj_out);
	}
	
	/**
	 * Turns an Integer or Double into a non-negative int. A Double is floored, so 7.9 gives 7 and
	 * -2.5 gives -3 and then 0. Any other type, such as Long or null, gives 0.
	 */
	private static int getIntValue(Object obj){
		int value = 0;
		if (obj instanceof Integer)
			value = (int)obj;
		else if (obj instanceof Double)
		{
			double d = ((Double)obj).doubleValue();
			d = Math.floor(d);
			value = (int)d;
		}
		
		// Negative values become 0, so a negative limit or skip acts like an absent one.
		if (value < 0)
			value = 0;
		
		return value;
	}
}
