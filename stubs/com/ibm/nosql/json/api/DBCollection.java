// Stand-in for the JSON document API's DBCollection: a collection of the in-memory stand-in.
// Writes inside a transaction leave what undoes them with the connection, writes to a capped
// collection drop the oldest documents past its max, and writes to a temporal collection keep
// its new state, which finds made as of an earlier time read back.
package com.ibm.nosql.json.api;

import com.github.fakemongo.Fongo;
import com.mongodb.DuplicateKeyException;
import com.mongodb.util.JSON;
import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBCollection {

	private final DB db;
	private final String name;

	DBCollection(DB db, String name) {
		this.db = db;
		this.name = name;
	}

	private com.mongodb.DBCollection store() {
		return db.store().getCollection(name);
	}

	public String getFullName() {
		return db.getName() + "." + name;
	}

	/**
	 * What the reads of this connection see: a temporal collection as it was at the connection's
	 * set time, else the collection now.
	 */
	private com.mongodb.DBCollection read() {
		TreeMap<Long, List<DBObject>> history = NoSQLClient.temporal.get(getFullName());
		if (db.client.systemTime == null || history == null)
			return store();
		Map.Entry<Long, List<DBObject>> state = history.floorEntry(db.client.systemTime.getTime());
		com.mongodb.DBCollection past = new Fongo("as of").getDB("past").getCollection(name);
		for (DBObject doc : state == null ? Collections.<DBObject>emptyList() : state.getValue())
			past.insert((DBObject) NoSQLClient.toJson(doc));
		return past;
	}

	public DBCursor find(DBObject query, DBObject fields) {
		return new DBCursor(read().find(query, fields));
	}

	public WriteResult insert(DBObject object) {
		return insert(object, WriteConcern.FSYNC_SAFE);
	}

	/**
	 * The concern argument is ignored in this stub, which writes at once, unlike the JSON API,
	 * which applies the given write concern to the write.
	 */
	public WriteResult insert(DBObject object, WriteConcern concern) {
		com.mongodb.WriteResult result;
		try {
			result = store().insert(object);
		} catch (DuplicateKeyException e) {
			throw new MongoException.DuplicateKey(e.getMessage());
		}
		Object id = object.get("_id");
		db.client.record(() -> removeById(id));
		afterWrite();
		return new WriteResult(result.getN(), null);
	}

	public WriteResult update(DBObject query, DBObject object, boolean upsert, boolean multi) {
		List<com.mongodb.DBObject> before = store().find(query).limit(multi ? 0 : 1).toArray();
		com.mongodb.WriteResult result = store().update(query, object, upsert, multi);
		keepForRollback(before);
		Object upserted = result.getUpsertedId();
		if (upserted != null)
			db.client.record(() -> removeById(upserted));
		afterWrite();
		return new WriteResult(result.getN(), upserted);
	}

	public WriteResult remove() {
		return remove(new BasicDBObject(), 0);
	}

	public WriteResult remove(DBObject query) {
		return remove(query, 0);
	}

	/** Removes the documents that match, at most limit of them when limit is positive. */
	public WriteResult remove(DBObject query, int limit) {
		List<com.mongodb.DBObject> matched = store().find(query).limit(limit).toArray();
		for (com.mongodb.DBObject doc : matched)
			store().remove(new BasicDBObject("_id", doc.get("_id")));
		keepForRollback(matched);
		afterWrite();
		return new WriteResult(matched.size(), null);
	}

	/**
	 * Returns { lastErrorObject, value, ok }, or only the value when wholeResult is false. An
	 * update that the engine refuses answers { value: null, errmsg, ok: 0 }.
	 */
	public DBObject findAndModify(DBObject query, DBObject fields, DBObject sort, boolean remove, DBObject update,
			boolean returnNew, boolean upsert, boolean wholeResult) {
		DBObject selector = query == null ? new BasicDBObject() : query;
		com.mongodb.DBObject before = store().findOne(selector, null, sort);
		com.mongodb.DBObject value;
		Object upserted = null;
		try {
			if (before == null && upsert && !remove) {
				upserted = store().findAndModify(selector, null, sort, false, update, true, true).get("_id");
				value = returnNew ? store().findOne(new BasicDBObject("_id", upserted), fields) : null;
				Object id = upserted;
				db.client.record(() -> removeById(id));
			} else {
				com.mongodb.DBObject old = store().findOne(selector, fields, sort);
				value = store().findAndModify(selector, fields, sort, remove, update, returnNew, false);
				if (remove || !returnNew)
					value = old;
				if (before != null)
					keepForRollback(Collections.singletonList(before));
			}
		} catch (RuntimeException e) {
			BasicDBObject failed = new BasicDBObject("value", null);
			failed.put("errmsg", e.getMessage());
			failed.put("ok", 0.0);
			return failed;
		}
		afterWrite();
		BasicDBObject lastError = new BasicDBObject("n", before != null || upserted != null ? 1 : 0);
		if (!remove)
			lastError.put("updatedExisting", before != null);
		if (upserted != null)
			lastError.put("upserted", upserted);
		BasicDBObject result = new BasicDBObject("lastErrorObject", lastError);
		result.put("value", NoSQLClient.toJson(value));
		result.put("ok", 1.0);
		return wholeResult ? result : (DBObject) NoSQLClient.toJson(value);
	}

	public long getCount(DBObject query, DBObject fields, long limit, long skip) {
		return read().getCount(query, fields, limit, skip);
	}

	/** One document { key: value } for each distinct value of the key's field. */
	public DBCursor distinctAsCursor(BasicDBObject key, BasicDBObject query) {
		String field = key.keySet().iterator().next();
		List<DBObject> rows = new ArrayList<DBObject>();
		for (Object value : read().distinct(field, query))
			rows.add(new BasicDBObject(field, value));
		return new DBCursor(rows.iterator());
	}

	/**
	 * Runs the pipeline; a $group stage with $reduce is the older group form (key, cond, initial,
	 * $reduce) and runs its reduce function over each group.
	 */
	public AggregationOutput aggregate(DBObject first, DBObject... rest) {
		List<DBObject> pipeline = new ArrayList<DBObject>();
		if (!first.keySet().isEmpty())
			pipeline.add(first);
		pipeline.addAll(Arrays.asList(rest));
		List<DBObject> results = new ArrayList<DBObject>();
		com.mongodb.DBCollection collection = read();
		if (pipeline.size() == 1 && pipeline.get(0).get("$group") instanceof DBObject
				&& ((DBObject) pipeline.get(0).get("$group")).containsField("$reduce")) {
			results = group(collection, (DBObject) pipeline.get(0).get("$group"));
		} else if (pipeline.isEmpty()) {
			for (com.mongodb.DBObject doc : collection.find())
				results.add((DBObject) NoSQLClient.toJson(doc));
		} else {
			for (com.mongodb.DBObject doc : collection.aggregate(pipeline).results())
				results.add((DBObject) NoSQLClient.toJson(doc));
		}
		return new AggregationOutput(new CommandResult(true), results);
	}

	private List<DBObject> group(com.mongodb.DBCollection collection, DBObject spec) {
		DBObject key = (DBObject) spec.get("key");
		DBObject cond = spec.get("cond") == null ? new BasicDBObject() : (DBObject) spec.get("cond");
		Object initial = spec.get("initial") == null ? new BasicDBObject() : spec.get("initial");
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Function reduce = cx.compileFunction(scope, spec.get("$reduce").toString(), "$reduce", 1, null);
			Map<BasicDBObject, Object> groups = new LinkedHashMap<BasicDBObject, Object>();
			for (com.mongodb.DBObject doc : collection.find(cond)) {
				BasicDBObject groupKey = new BasicDBObject();
				for (String field : key.keySet())
					groupKey.put(field, doc.get(field));
				if (!groups.containsKey(groupKey))
					groups.put(groupKey, cx.evaluateString(scope, "(" + JSON.serialize(initial) + ")", "initial", 1, null));
				reduce.call(cx, scope, scope, new Object[] { cx.evaluateString(scope, "(" + JSON.serialize(doc) + ")", "document", 1, null), groups.get(groupKey) });
			}
			List<DBObject> out = new ArrayList<DBObject>();
			for (Map.Entry<BasicDBObject, Object> group : groups.entrySet()) {
				BasicDBObject row = new BasicDBObject(group.getKey());
				row.putAll((BSONObject) JSON.parse((String) NativeJSON.stringify(cx, scope, group.getValue(), null, null)));
				out.add(row);
			}
			return out;
		} finally {
			Context.exit();
		}
	}

	public void ensureIndex(BasicDBObject keys, BasicDBObject options) {
		store().createIndex(keys, options);
	}

	/**
	 * The indexes whose description holds every field of the filter with the same value; fields
	 * that start with $ are options of the request, not of the index.
	 */
	public List<DBObject> getIndexInfo(DBObject filter) {
		List<DBObject> indexes = new ArrayList<DBObject>();
		for (com.mongodb.DBObject index : store().getIndexInfo()) {
			boolean matches = true;
			for (String field : filter.keySet())
				matches &= field.startsWith("$") || filter.get(field).equals(index.get(field));
			if (matches)
				indexes.add((DBObject) NoSQLClient.toJson(index));
		}
		return indexes;
	}

	public void removeIndex(String indexName) {
		store().dropIndex(indexName);
	}

	public void dropIndexes() {
		store().dropIndexes();
	}

	public DBCollection rename(String newName, Boolean dropTarget) {
		DBCollection target = db.getCollection(newName);
		if (db.store().collectionExists(newName)) {
			if (!Boolean.TRUE.equals(dropTarget))
				throw new MongoException("target namespace exists");
			target.drop();
		}
		for (com.mongodb.DBObject doc : store().find())
			target.store().insert(doc);
		for (com.mongodb.DBObject index : store().getIndexInfo()) {
			if (!"_id_".equals(index.get("name"))) {
				BasicDBObject options = new BasicDBObject("name", index.get("name"));
				options.put("unique", Boolean.TRUE.equals(index.get("unique")));
				target.store().createIndex((DBObject) NoSQLClient.toJson(index.get("key")), options);
			}
		}
		DBObject capped = NoSQLClient.capped.remove(getFullName());
		if (capped != null)
			NoSQLClient.capped.put(target.getFullName(), capped);
		TreeMap<Long, List<DBObject>> history = NoSQLClient.temporal.remove(getFullName());
		if (history != null)
			NoSQLClient.temporal.put(target.getFullName(), history);
		store().drop();
		return target;
	}

	public void drop() {
		store().drop();
		NoSQLClient.capped.remove(getFullName());
		NoSQLClient.temporal.remove(getFullName());
	}

	/** count, size, avgObjSize, storageSize and the sizes divided by scale, nindexes. */
	public DBObject stats(int scale) {
		int divisor = scale > 0 ? scale : 1;
		int count = 0, size = 0;
		for (com.mongodb.DBObject doc : store().find()) {
			count++;
			size += new BasicBSONEncoder().encode(doc).length;
		}
		BasicDBObject stats = new BasicDBObject("ns", getFullName());
		stats.put("count", count);
		stats.put("size", size / divisor);
		stats.put("avgObjSize", count == 0 ? 0 : size / count);
		stats.put("storageSize", size / divisor);
		stats.put("nindexes", store().getIndexInfo().size());
		stats.put("scaleFactor", divisor);
		stats.put("ok", 1);
		return stats;
	}

	public boolean isCapped() {
		return NoSQLClient.capped.containsKey(getFullName());
	}

	private void removeById(Object id) {
		store().remove(new BasicDBObject("_id", id));
		afterWrite();
	}

	/** A rollback puts these documents back as they are now. */
	private void keepForRollback(List<com.mongodb.DBObject> before) {
		for (com.mongodb.DBObject doc : before) {
			db.client.record(() -> {
				store().save(doc);
				afterWrite();
			});
		}
	}

	/** Holds the max of a capped collection and keeps the new state of a temporal one. */
	void afterWrite() {
		DBObject options = NoSQLClient.capped.get(getFullName());
		if (options != null && options.get("max") instanceof Number) {
			int excess = (int) store().count() - ((Number) options.get("max")).intValue();
			if (excess > 0)
				for (com.mongodb.DBObject doc : store().find().limit(excess).toArray())
					store().remove(new BasicDBObject("_id", doc.get("_id")));
		}
		TreeMap<Long, List<DBObject>> history = NoSQLClient.temporal.get(getFullName());
		if (history != null) {
			List<DBObject> state = new ArrayList<DBObject>();
			for (com.mongodb.DBObject doc : store().find())
				state.add((DBObject) NoSQLClient.toJson(doc));
			synchronized (history) {
				history.put(System.currentTimeMillis(), state);
			}
		}
	}
}
