// Stand-in for the JSON document API's DB: one database (a DB2 schema) seen through one
// connection (NoSQLClient), in the in-memory stand-in.
package com.ibm.nosql.json.api;

import com.ibm.nosql.json.internal.FeatureSet;

import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class DB {

	public final FeatureSet featureSet_ = new FeatureSet();

	final NoSQLClient client;
	private final String name;

	DB(NoSQLClient client, String name) {
		this.client = client;
		this.name = name;
	}

	com.mongodb.DB store() {
		return NoSQLClient.database.getDB(name);
	}

	public String getName() {
		return name;
	}

	public DBCollection getCollection(String collectionName) {
		return new DBCollection(this, collectionName);
	}

	/**
	 * Options: capped (with size and max, the most documents it keeps) and temporal (the
	 * collection keeps its past states for time travel).
	 */
	public DBCollection createCollection(String collectionName, DBObject options) {
		store().createCollection(collectionName, new BasicDBObject());
		DBCollection collection = getCollection(collectionName);
		if (Boolean.TRUE.equals(options.get("capped")))
			NoSQLClient.capped.put(collection.getFullName(), options);
		if (Boolean.TRUE.equals(options.get("temporal"))) {
			NoSQLClient.temporal.put(collection.getFullName(), new TreeMap<Long, java.util.List<DBObject>>());
			collection.afterWrite();
		}
		return collection;
	}

	public DBObject stats() {
		int collections = 0, objects = 0, dataSize = 0, indexes = 0;
		for (DBObject entry : NoSQLClient.getCollectionNames(this)) {
			DBObject stats = getCollection((String) entry.get("name")).stats(1);
			collections++;
			objects += (Integer) stats.get("count");
			dataSize += (Integer) stats.get("size");
			indexes += (Integer) stats.get("nindexes");
		}
		BasicDBObject stats = new BasicDBObject("db", name);
		stats.put("collections", collections);
		stats.put("objects", objects);
		stats.put("avgObjSize", objects == 0 ? 0 : dataSize / objects);
		stats.put("dataSize", dataSize);
		stats.put("storageSize", dataSize);
		stats.put("indexes", indexes);
		return stats;
	}

	public void dropDatabase() {
		NoSQLClient.database.dropDatabase(name);
		for (Iterator<String> it = NoSQLClient.capped.keySet().iterator(); it.hasNext();)
			if (it.next().startsWith(name + "."))
				it.remove();
		for (Iterator<String> it = NoSQLClient.temporal.keySet().iterator(); it.hasNext();)
			if (it.next().startsWith(name + "."))
				it.remove();
	}

	/** Finds on temporal collections through this connection see them as they were at time; null is now. */
	public void setSystemTime(Date time) {
		client.systemTime = time;
	}
}
