/*
 * Checks the document commands of the listener (insert, find, update, delete, findAndModify,
 * count, distinct, aggregate and group) against one shared listener and client. Each test fills
 * its own database through fill and asserts exact ids, counts and error replies. Because fill
 * gives every document known values, each expected list can be traced from its query by hand.
 */
package com.ibm.nosql.db2wire.server;

import static com.ibm.nosql.socket.WireClient.batch;
import static com.ibm.nosql.socket.WireClient.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.nosql.socket.ListenerProcess;
import com.ibm.nosql.socket.WireClient;
import org.bson.BSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class DocumentCommandsTest {

	private static ListenerProcess listener;
	private static WireClient client;

	@BeforeAll
	static void start() throws Exception {
		listener = new ListenerProcess();
		client = listener.client();
	}

	@AfterAll
	static void stop() throws Exception {
		client.close();
		listener.close();
	}

	/**
	 * Inserts count documents into collection c of db, each with _id and v equal to i and g set to
	 * "even" or "odd" by parity; for example, count 5 gives ids 0 to 4, with 0, 2 and 4 even.
	 */
	private static void fill(String db, int count) throws Exception {
		List<BSONObject> documents = new ArrayList<BSONObject>();
		for (int i = 0; i < count; i++)
			documents.add(doc("_id", i, "v", i, "g", i % 2 == 0 ? "even" : "odd"));
		client.msg(doc("insert", "c", "$db", db), "documents", documents, false);
	}

	@Test
	void insertReportsTheDuplicateAndCountsTheOthers() throws Exception {
		// The third document repeats _id 1, so the reply counts 2 inserted and reports the error
		// at index 2; _id 3 after it is not counted.
		BSONObject reply = client.msg(doc("insert", "c", "$db", "ins"), "documents", List.of(doc("_id", 1), doc("_id", 2), doc("_id", 1), doc("_id", 3)), false);
		assertEquals(2, reply.get("n"));
		assertEquals(11000, ((BSONObject) ((List<?>) reply.get("writeErrors")).get(0)).get("code"));
		assertEquals(2, ((BSONObject) ((List<?>) reply.get("writeErrors")).get(0)).get("index"), "the failing document's position");
		// The flag is set only for the next command and reset in finally, so later tests run with
		// 0; with it, inserting 1, 1, 2 still stores two documents.
		client.queryFlags = 1;
		try {
			reply = client.command("ins", doc("insert", "d", "documents", List.of(doc("_id", 1), doc("_id", 1), doc("_id", 2))));
		} finally {
			client.queryFlags = 0;
		}
		assertEquals(2, reply.get("n"), "continues on error");
	}

	@Test
	void findTakesFilterSortSkipLimitAndTheQueryForms() throws Exception {
		fill("find", 6);
		// v > 0 selects 1 to 5, the descending sort gives 5, 4, 3, 2, 1, skip 1 drops 5, and limit
		// 2 keeps 4 and 3.
		assertEquals(List.of(4, 3), batch(client.msg("find", "find", "c", "filter", doc("v", doc("$gt", 0)), "sort", doc("v", -1), "skip", 1, "limit", 2), "_id"));
		assertEquals(0.0, client.msg("find", "find", "c", "filter", doc(), "sort", 5).get("ok"), "a bad sort answers an error");
		// Fractional skip and limit are truncated: skip 2.7 acts as 2 and limit 2.2 as 2, giving
		// ids 2 and 3 rather than 3 and 4.
		assertEquals(List.of(2, 3), batch(client.msg("find", "find", "c", "filter", doc(), "skip", 2.7, "limit", 2.2), "_id"));
		assertEquals(6, batch(client.msg("find", "find", "c", "filter", doc(), "limit", -3), "_id").size(), "a negative limit counts as none");
		// query is accepted in place of filter.
		assertEquals(List.of(5), batch(client.msg("find", "find", "c", "query", doc("v", 5)), "_id"));
		// The command wrapped in $query, with an inner $query and orderby, selects the odd ids 1,
		// 3 and 5 and returns them by descending v.
		BSONObject wrapped = client.command("find", doc("$query", doc("find", "c", "$query", doc("g", "odd"), "orderby", doc("v", -1))));
		assertEquals(List.of(5, 3, 1), batch(wrapped, "_id"));
	}

	@Test
	void updateCountsModifiedAndUpserted() throws Exception {
		fill("upd", 3);
		// Over ids 0 to 2, the multi update matches the evens 0 and 2 and the single one matches
		// 1, so n and nModified are both 3.
		BSONObject reply = client.msg("upd", "update", "c", "updates", List.of(doc("q", doc("g", "even"), "u", doc("$set", doc("x", 1)), "multi", true, "upsert", false),
				doc("q", doc("v", 1), "u", doc("$set", doc("x", 2)), "multi", false, "upsert", false)));
		assertEquals(3, reply.get("n"));
		assertEquals(3, reply.get("nModified"));
		// With no multi field and no match for _id 9, the upsert counts n 1 with nothing modified,
		// and upserted records statement index 0 with _id 9.
		reply = client.msg("upd", "update", "c", "updates", List.of(doc("q", doc("_id", 9), "u", doc("$set", doc("x", 3)), "upsert", true)));
		assertEquals(1, reply.get("n"), "upserts without a multi field");
		assertEquals(0, reply.get("nModified"));
		assertEquals(doc("index", 0, "_id", 9), ((List<?>) reply.get("upserted")).get(0));
	}

	@Test
	void deleteWithLimitOneOrZero() throws Exception {
		fill("del", 5);
		// Ids 0 to 4 hold evens 0, 2 and 4: limit 1 removes one, limit 0 removes the other two,
		// and only 1 and 3 remain.
		assertEquals(1, client.msg("del", "delete", "c", "deletes", List.of(doc("q", doc("g", "even"), "limit", 1))).get("n"));
		assertEquals(2, client.msg("del", "delete", "c", "deletes", List.of(doc("q", doc("g", "even"), "limit", 0))).get("n"));
		assertEquals(List.of(1, 3), batch(client.msg("del", "find", "c", "filter", doc()), "_id"));
		assertEquals(2, client.msg("del", "delete", "c", "deletes", List.of(doc("q", doc("_id", 1), "limit", 1), doc("q", doc("_id", 3), "limit", 1))).get("n"));
		// Each statement counts separately, so two single deletes give n 2, while an empty deletes
		// list gives 0.
		assertEquals(0, client.msg("del", "delete", "c", "deletes", List.of()).get("n"));
	}

	@Test
	void findAndModifyRemovesUpdatesAndUpserts() throws Exception {
		fill("fam", 4);
		// Among ids 0 to 3, the highest even v is _id 2, and the fields projection keeps only _id
		// and v in the removed document.
		BSONObject removed = client.msg("fam", "findAndModify", "c", "query", doc("g", "even"), "sort", doc("v", -1), "fields", doc("v", 1), "remove", true);
		assertEquals(doc("_id", 2, "v", 2), removed.get("value"));
		// The all-lowercase command name is also accepted; with new 1, the updated document is
		// returned, so v is 1 + 10 = 11.
		BSONObject updated = client.msg("fam", "findandmodify", "c", "query", doc("_id", 1), "update", doc("$inc", doc("v", 10)), "new", 1);
		assertEquals(11, ((BSONObject) updated.get("value")).get("v"));
		assertEquals(true, ((BSONObject) updated.get("lastErrorObject")).get("updatedExisting"));
		// With new 0, the document from before the update is returned, so v still reads 11 though
		// the stored value becomes 12.
		BSONObject old = client.msg("fam", "findAndModify", "c", "query", doc("_id", 1), "update", doc("$inc", doc("v", 1)), "new", 0);
		assertEquals(11, ((BSONObject) old.get("value")).get("v"));
		// The upsert creates _id 7, returns it because new is true, and puts 7 under
		// lastErrorObject.upserted.
		BSONObject upserted = client.msg("fam", "findAndModify", "c", "query", doc("_id", 7), "update", doc("$set", doc("v", 7)), "upsert", 1, "new", true);
		assertEquals(doc("_id", 7, "v", 7), upserted.get("value"));
		assertEquals(7, ((BSONObject) upserted.get("lastErrorObject")).get("upserted"));
		assertEquals("need remove or update", client.msg("fam", "findAndModify", "c", "query", doc("_id", 7)).get("errmsg"));
		// Since remove accepts 1 here, the string "yes" below is the case that must fail.
		assertEquals(doc("_id", 7, "v", 7), client.msg("fam", "findAndModify", "c", "query", doc("_id", 7), "remove", 1).get("value"));
		// g holds a string, so $inc on it fails with ok 0.0 and an errmsg.
		BSONObject failed = client.msg("fam", "findAndModify", "c", "query", doc("_id", 1), "update", doc("$inc", doc("g", 1)));
		assertEquals(0.0, failed.get("ok"), "$inc on a string fails");
		assertTrue(failed.containsField("errmsg"));
		assertEquals(0.0, client.msg("fam", "findAndModify", "c", "query", doc("_id", 1), "remove", "yes").get("ok"));
	}

	@Test
	void countTakesQueryLimitAndSkipAsLongs() throws Exception {
		fill("cnt", 5);
		// count answers n as a double; the evens among 0 to 4 give 3.0.
		assertEquals(3.0, client.command("cnt", doc("count", "c", "query", doc("g", "even"))).get("n"));
		// With 5 documents, skip 1 leaves 4 and limit 2 keeps 2; the same limit as an int instead
		// of a long answers ok 0.0.
		assertEquals(2.0, client.msg("cnt", "count", "c", "limit", 2L, "skip", 1L).get("n"));
		assertEquals(0.0, client.msg("cnt", "count", "c", "limit", 2).get("ok"));
	}

	@Test
	void distinctTakesKeyAndQuery() throws Exception {
		fill("dis", 4);
		// Distinct values come back sorted, and the query narrows v to the odd documents 1 and 3.
		assertEquals(List.of("even", "odd"), client.msg("dis", "distinct", "c", "key", "g").get("values"));
		assertEquals(List.of(1, 3), client.msg("dis", "distinct", "c", "key", "v", "query", doc("g", "odd")).get("values"));
		assertEquals(0.0, client.msg("dis", "distinct", "c").get("ok"), "without a key");
	}

	@Test
	void aggregateRunsPipelinesIndexStatsNamespacesAndGroup() throws Exception {
		fill("agg", 6);
		// v > 0 keeps 1 to 5; grouping gives odd 3 (1, 3, 5) and even 2 (2, 4); the descending
		// sort puts odd first, and limit 1 keeps only it.
		BSONObject grouped = client.msg("agg", "aggregate", "c", "pipeline", List.of(doc("$match", doc("v", doc("$gt", 0))),
				doc("$group", doc("_id", "$g", "n", doc("$sum", 1))), doc("$sort", doc("_id", -1)), doc("$skip", 0), doc("$limit", 1)), "cursor", doc());
		assertEquals(List.of(doc("_id", "odd", "n", 3)), ((BSONObject) grouped.get("cursor")).get("firstBatch"));
		// Without a pipeline, aggregate returns all 6 documents.
		assertEquals(6, batch(client.msg("agg", "aggregate", "c", "cursor", doc()), "_id").size());
		assertEquals(List.of("_id_"), batch(client.msg("agg", "aggregate", "c", "pipeline", List.of(doc("$indexStats", doc())), "cursor", doc()), "name"));
		// Aggregating over system.namespaces lists collection c by its bare name.
		assertEquals(List.of("c"), batch(client.msg("agg", "aggregate", "system.namespaces", "pipeline", List.of(), "cursor", doc()), "name"));
		// cond v < 5 keeps 0 to 4, so the reduce function sums even 0 + 2 + 4 = 6 and odd 1 + 3 =
		// 4.
		BSONObject group = client.msg("agg", "group", doc("ns", "c", "key", doc("g", 1), "cond", doc("v", doc("$lt", 5)), "$reduce",
				"function(cur, result) { result.total += cur.v }", "initial", doc("total", 0)));
		assertEquals(List.of(doc("g", "even", "total", 6), doc("g", "odd", "total", 4)), group.get("retval"));
		assertFalse(group.containsField("errmsg"));
		// An unknown pipeline stage answers ok 0.0.
		assertTrue(client.msg("agg", "aggregate", "c", "pipeline", List.of(doc("$bogus", 1)), "cursor", doc()).get("ok").equals(0.0));
	}
}
