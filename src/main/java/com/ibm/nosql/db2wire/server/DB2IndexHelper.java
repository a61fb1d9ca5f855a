package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.utils.RequestContext;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.util.List;

/**
 * Helper class for the index commands. It includes the DB2 implementation of the creation and query of indexes.
 */
public class DB2IndexHelper {

	private final static TraceComponent tc = Tr.register(DB2IndexHelper.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

	/**
	 * Handles listIndexes operations
	 *
	 * @param context
	 * @param msg
	 */
	public static void queryIndexes(RequestContext context, DBObject msg) {
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "DB2 Index Query");
		}
		// ns, when present, overrides the full name set from listIndexes; a query on
		// db.system.indexes names its collection by ns alone.
		if (msg.containsField("listIndexes"))
			context.setCollectionAndTransaction((String) msg.get("listIndexes"));
		if (msg.containsField("ns")) {
			context.setFullName((String) msg.get("ns"));
		}
		DB2Connection connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		DBCollection collection = db.getCollection(context.getCollectionName());
		BSONObject obj_out = new BasicBSONObject();
		BasicBSONObject cursor = new BasicBSONObject();
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "queryIndexes object: " + msg.toString());
		}
		try {
			// Command-only fields are stripped so that the rest of msg is what getIndexInfo
			// receives. msg is changed in place.
			msg.removeField("listIndexes");
			msg.removeField("lsid");
			msg.removeField("$db");
			if (msg.containsField("cursor") == true) {
				msg.removeField("cursor");
			}
			List<DBObject> indexes = collection.getIndexInfo(msg);
			// id 0 means every index is in firstBatch.
			cursor.put("id", 0L);
			cursor.put("ns", db.getName() + "." + context.getCollectionName());
			cursor.put("firstBatch", indexes);
			obj_out.put("cursor", cursor);
			obj_out.put("ok", 1.0);
		} catch (Exception e) {
			// The exception's text is put as errmsg, and the reply is still added with ok 0.
			obj_out.put("errmsg", e.toString());
			obj_out.put("ok", 0.0);
		}
		connection.returnConnection(3);
		context.addToResponse(obj_out);
	}

	/**
	 * Creates the indexes given by the user
	 *
	 * @param context
	 * @param msg
	 */
	public static void insertIndexes(RequestContext context, DBObject msg) {
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "DB2 Index Insert");
		}
		// The collection already set on the context is used; ns only overrides the full name.
		if (msg.containsField("ns")) {
			context.setFullName((String) msg.get("ns"));
		}
		DB2Connection connection = null;
		try {
			connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
			DB db = connection.getDB();
			DBCollection collection = db.getCollection(context.getCollectionName());
			BasicDBObject indexSpec = (BasicDBObject) msg.get("key");
			// Only name, unique, sparse and array are copied into the options. Other fields of msg
			// are ignored.
			BasicDBObject indexOptions = new BasicDBObject();
			if (msg.containsField("name")) {
				indexOptions.put("name", msg.get("name"));
			}
			if (msg.containsField("unique")) {
				indexOptions.put("unique", msg.get("unique"));
			}
			if (msg.containsField("sparse")) {
				indexOptions.put("sparse", msg.get("sparse"));
			}
			if (msg.containsField("array")) {
				indexOptions.put("array", msg.get("array"));
			}
			collection.ensureIndex(indexSpec, indexOptions);
		} catch (Exception exc) {
			// A failure is logged together with the document and kept for getLastError.
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION","Document used to Index: " + msg.toString() + " \n" + LogUtil.getFullTrace(exc));
			context.setResult(new DB2ExecutionResult(exc, 0));
			return;
		} finally {
			if (connection != null)
				connection.returnConnection(3);
		}
	}

	/**
	 * Deletes the index specified by the user
	 *
	 * @param collection
	 * @param name
	 * @throws Exception
	 */
	public static void deleteIndex(DBCollection collection, String name) throws Exception {
		// Any name containing "*", such as "*" or "a*", drops every index. name must not be null.
		if (name.contains("*")) {
			collection.dropIndexes();
		} else {
			collection.removeIndex(name);
		}
	}
}
