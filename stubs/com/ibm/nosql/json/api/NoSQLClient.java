// Stand-in for the JSON document API's NoSQLClient together with the DB2 database behind it:
// one in-memory database for the process, kept by fongo. A NoSQLClient is one connection to it:
// it holds the connection's open transaction (what a rollback undoes) and its time travel
// setting. The catalog keeps which collections are capped and the past states of each temporal
// collection.
package com.ibm.nosql.json.api;

import com.github.fakemongo.Fongo;
import org.bson.BSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class NoSQLClient {

	static final Fongo database = new Fongo("DB2 stand-in");

	/** options of each capped collection, by full name */
	static final Map<String, DBObject> capped = new ConcurrentHashMap<String, DBObject>();

	/** the states of each temporal collection, by full name and by the time they began */
	static final Map<String, TreeMap<Long, List<DBObject>>> temporal = new ConcurrentHashMap<String, TreeMap<Long, List<DBObject>>>();

	private final Deque<Runnable> undo = new ArrayDeque<Runnable>();
	private boolean autoCommit = true;
	Date systemTime = null;

	public DB getDB(String name) {
		return new DB(this, name);
	}

	/** false opens a transaction on this connection: its writes wait for commit or rollback. */
	public synchronized void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/** Keeps what undoes a write of an open transaction. */
	synchronized void record(Runnable action) {
		if (!autoCommit)
			undo.push(action);
	}

	public synchronized void commit() {
		undo.clear();
	}

	public synchronized void rollback() {
		boolean wasAutoCommit = autoCommit;
		autoCommit = true;
		while (!undo.isEmpty())
			undo.pop().run();
		autoCommit = wasAutoCommit;
	}

	public static List<DBObject> getCollectionNames(DB db) {
		List<DBObject> names = new ArrayList<DBObject>();
		for (String name : db.store().getCollectionNames()) {
			if (!name.startsWith("system."))
				names.add(new BasicDBObject("name", name));
		}
		return names;
	}

	/** The databases that hold at least one collection. */
	public static List<DBObject> getDatabaseNamesEx(DB db) {
		List<DBObject> names = new ArrayList<DBObject>();
		for (String name : database.getDatabaseNames()) {
			DB other = new DB(db.client, name);
			if (!getCollectionNames(other).isEmpty()) {
				BasicDBObject entry = new BasicDBObject("name", name);
				entry.put("sizeOnDisk", ((Number) other.stats().get("dataSize")).doubleValue());
				entry.put("empty", false);
				names.add(entry);
			}
		}
		return names;
	}

	/** A copy of a document of the engine as a document of this API. */
	static Object toJson(Object value) {
		if (value instanceof List) {
			BasicDBList list = new BasicDBList();
			for (Object element : (List<?>) value)
				list.add(toJson(element));
			return list;
		}
		if (value instanceof BSONObject) {
			BasicDBObject object = new BasicDBObject();
			for (String key : ((BSONObject) value).keySet())
				object.put(key, toJson(((BSONObject) value).get(key)));
			return object;
		}
		return value;
	}
}
