/*
 * Runs the legacy operations of the listener: query with getMore batching, killCursors, system
 * collections, message commands, and the flag bits of insert, update and delete, read back through
 * getLastError. One listener is shared by the class, while each test opens its own client in
 * try-with-resources and uses its own database name, so the data never overlaps. Expected id lists
 * are built by ids in reply order, so they check order as well as content.
 */
package com.ibm.nosql.driver;

import static com.ibm.nosql.socket.WireClient.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.nosql.socket.ListenerProcess;
import com.ibm.nosql.socket.WireClient;
import com.ibm.nosql.socket.WireClient.Reply;
import org.bson.BSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class LegacyOpsTest {

	private static ListenerProcess listener;

	@BeforeAll
	static void start() throws Exception {
		listener = new ListenerProcess();
	}

	@AfterAll
	static void stop() {
		listener.close();
	}

	/**
	 * Collects each returned document's _id in reply order.
	 */
	private static List<Object> ids(Reply reply) {
		List<Object> ids = new ArrayList<Object>();
		for (BSONObject document : reply.documents)
			ids.add(document.get("_id"));
		return ids;
	}

	/**
	 * Builds documents for the half-open range from to to - 1, each with _id and v equal to its
	 * number; numbered(0, 5) gives ids 0 to 4.
	 */
	private static BSONObject[] numbered(int from, int to) {
		BSONObject[] documents = new BSONObject[to - from];
		for (int i = from; i < to; i++)
			documents[i - from] = doc("_id", i, "v", i);
		return documents;
	}

	@Test
	void findReturnsBatchesAndGetMoreRunsTheCursorToItsEnd() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("w1.c", 0, numbered(0, 5));
			// Skip 0 and a batch of 2 return ids 0 and 1 with a nonzero cursor id, since more
			// documents remain.
			Reply first = client.query("w1.c", 0, 2, doc(), null);
			assertEquals(List.of(0, 1), ids(first));
			assertNotEquals(0L, first.cursorId);
			Reply second = client.getMore("w1.c", 2, first.cursorId);
			assertEquals(List.of(2, 3), ids(second));
			assertEquals(first.cursorId, second.cursorId);
			// The last getMore returns only 4 and a cursor id of 0, after which the old id answers
			// a $err saying the cursor was not found.
			Reply last = client.getMore("w1.c", 2, first.cursorId);
			assertEquals(List.of(4), ids(last));
			assertEquals(0L, last.cursorId);
			BSONObject error = client.getMore("w1.c", 2, first.cursorId).documents.get(0);
			assertEquals("The cursor " + first.cursorId + " was not found.", error.get("$err"));

			// A negative number -3 returns three documents in one reply and leaves no cursor open.
			Reply single = client.query("w1.c", 0, -3, doc(), null);
			assertEquals(List.of(0, 1, 2), ids(single));
			assertEquals(0L, single.cursorId);
			// v < 4 sorted descending gives 3, 2, 1, 0; skip 1 leaves 2, 1, 0, and the projection
			// v 0 removes v from each.
			Reply sorted = client.query("w1.c", 1, 0, doc("$query", doc("v", doc("$lt", 4)), "$orderby", doc("v", -1)), doc("v", 0));
			assertEquals(List.of(2, 1, 0), ids(sorted));
			assertEquals(null, sorted.documents.get(0).get("v"));
			// A non-document $orderby answers an error document with ok 0.0.
			assertEquals(0.0, client.query("w1.c", 0, 0, doc("$query", doc(), "$orderby", 5), null).documents.get(0).get("ok"), "a bad $orderby answers an error");
		}
	}

	@Test
	void killCursorsEndsTheCursor() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("w4.c", 0, numbered(0, 3));
			Reply first = client.query("w4.c", 0, 1, doc(), null);
			// After killCursors, getMore on the same id answers a $err.
			client.killCursors(first.cursorId);
			assertTrue(client.getMore("w4.c", 1, first.cursorId).documents.get(0).containsField("$err"));
		}
	}

	@Test
	void systemCollectionsAnswerIndexesNamespacesAndFunctions() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("w1s.c", 0, doc("_id", 1));
			// A query on system.indexes answers one command-style document whose cursor.firstBatch
			// lists the indexes of the ns given.
			BSONObject indexes = client.query("w1s.system.indexes", 0, 0, doc("ns", "w1s.c"), null).documents.get(0);
			List<?> batch = (List<?>) ((BSONObject) indexes.get("cursor")).get("firstBatch");
			assertEquals("_id_", ((BSONObject) batch.get(0)).get("name"));
			client.insert("w1s.d", 0, doc("_id", 1));
			// system.namespaces returns plain documents with full db.collection names, and a name
			// filter narrows them.
			assertEquals(List.of(doc("name", "w1s.c"), doc("name", "w1s.d")), client.query("w1s.system.namespaces", 0, 0, doc(), null).documents);
			assertEquals(List.of(doc("name", "w1s.d")), client.query("w1s.system.namespaces", 0, 0, doc("name", "w1s.d"), null).documents);
			BSONObject functions = client.query("w1s.system.js", 0, 0, doc(), null).documents.get(0);
			assertEquals("w1s.system.js", ((BSONObject) functions.get("cursor")).get("ns"));
		}
	}

	@Test
	void opMsgTakesBodyDocumentSequenceAndChecksum() throws Exception {
		try (WireClient client = listener.client()) {
			BSONObject inserted = client.msg(doc("insert", "c", "$db", "w2"), "documents", List.of(doc("_id", 1), doc("_id", 2)), false);
			assertEquals(2, inserted.get("n"));
			// The null sequence with true is the checksum case named by the test; the find is sent
			// in the body alone.
			BSONObject found = client.msg(doc("find", "c", "filter", doc("_id", 2), "$db", "w2"), null, null, true);
			assertEquals(List.of(doc("_id", 2)), ((BSONObject) found.get("cursor")).get("firstBatch"));
		}
	}

	@Test
	void insertsStopAtADuplicateUnlessContinueOnError() throws Exception {
		try (WireClient client = listener.client()) {
			// With flags 0, the insert stops at the repeated _id 1, so _id 3 is never stored and
			// getLastError reports code 11000.
			client.insert("w5.c", 0, doc("_id", 1), doc("_id", 2), doc("_id", 1), doc("_id", 3));
			BSONObject lastError = client.command("w5", doc("getLastError", 1));
			assertEquals(11000, lastError.get("code"));
			assertTrue(lastError.get("err").toString().contains("duplicate key"));
			assertEquals(List.of(1, 2), ids(client.query("w5.c", 0, 0, doc(), null)));
			// With flags 1, the duplicate is skipped and the rest go in, giving 1, 2, 4, 5.
			client.insert("w5.c", 1, doc("_id", 4), doc("_id", 1), doc("_id", 5));
			assertEquals(List.of(1, 2, 4, 5), ids(client.query("w5.c", 0, 0, doc(), null)));
		}
	}

	@Test
	void updateFlagsUpsertAndMulti() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("w6.c", 0, numbered(0, 3));
			// With flags 0, a selector that matches nothing updates nothing and inserts nothing,
			// so n is 0; with flags 1, _id 9 is upserted.
			client.update("w6.c", 0, doc("_id", 9), doc("$set", doc("u", 1)));
			assertEquals(0, client.command("w6", doc("getLastError", 1)).get("n"));
			client.update("w6.c", 1, doc("_id", 9), doc("$set", doc("u", 1)));
			assertEquals(List.of(9), ids(client.query("w6.c", 0, 0, doc("u", 1), null)));
			// Flags 0 updates only one of the two matches, v 0 and v 1, while flags 2 updates
			// both.
			client.update("w6.c", 0, doc("v", doc("$lt", 2)), doc("$set", doc("s", 1)));
			assertEquals(1, client.command("w6", doc("getLastError", 1)).get("n"));
			client.update("w6.c", 2, doc("v", doc("$lt", 2)), doc("$set", doc("m", 1)));
			assertEquals(List.of(0, 1), ids(client.query("w6.c", 0, 0, doc("$query", doc("m", 1), "$orderby", doc("_id", 1)), null)));
			// Flags 2 alone does not upsert, so _id 10 is never created.
			client.update("w6.c", 2, doc("_id", 10), doc("$set", doc("m", 1)));
			assertEquals(0, client.query("w6.c", 0, 0, doc("_id", 10), null).documents.size());
			client.update("w6.c", 0, doc("_id", 0), doc("$inc", doc("v", "x")));
			assertTrue(client.command("w6", doc("getLastError", 1)).get("err") != null, "a failed update");
		}
	}

	@Test
	void deletesOneAllOrEverything() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("w7.c", 0, doc("_id", 1, "k", 1), doc("_id", 2, "k", 1), doc("_id", 3, "k", 1), doc("_id", 4));
			// Flags 1 removes only the first of the three k 1 documents; flags 0 then removes the
			// remaining two, so n is 2.
			client.delete("w7.c", 1, doc("k", 1));
			assertEquals(List.of(2, 3, 4), ids(client.query("w7.c", 0, 0, doc(), null)));
			client.delete("w7.c", 0, doc("k", 1));
			assertEquals(2, client.command("w7", doc("getLastError", 1)).get("n"));
			client.insert("w7.c", 0, doc("_id", 5));
			// Flags 1 with an empty selector removes one of the two documents left, 4 and 5, and
			// flags 0 removes the rest.
			client.delete("w7.c", 1, doc());
			assertEquals(1, ids(client.query("w7.c", 0, 0, doc(), null)).size(), "SingleRemove with an empty selector");
			client.delete("w7.c", 0, doc());
			assertEquals(0, client.query("w7.c", 0, 0, doc(), null).documents.size());
		}
	}

	@Test
	void getLastErrorTakesEachAcceptedType() throws Exception {
		try (WireClient client = listener.client()) {
			client.insert("c4.c", 0, doc("_id", 1));
			// Each option may be boolean, int, long or double: wtime echoes w, and waited echoes
			// wtimeout as an int, so 50.0 gives 50 and 7L gives 7.
			BSONObject reply = client.command("c4", doc("getLastError", 1, "j", true, "w", 2, "fsync", 1L, "wtimeout", 50.0));
			assertEquals(2, reply.get("wtime"));
			assertEquals(50, reply.get("waited"));
			client.insert("c4.c", 0, doc("_id", 2));
			reply = client.command("c4", doc("getLastError", 1, "j", 1.0, "w", 3L, "fsync", true, "wtimeout", 7L));
			assertEquals(3, reply.get("wtime"));
			assertEquals(7, reply.get("waited"));
			client.insert("c4.c", 0, doc("_id", 3));
			// With j 0L, w 1.0 and fsync 0.0 the reply has no wtime, while w "majority" answers ok
			// 0.0.
			assertEquals(null, client.command("c4", doc("getLastError", 1, "j", 0L, "w", 1.0, "fsync", 0.0)).get("wtime"));
			client.insert("c4.c", 0, doc("_id", 4));
			assertEquals(0.0, client.command("c4", doc("getLastError", 1, "w", "majority")).get("ok"));
			assertEquals(1.0, client.command("c4", doc("getLastError", 1)).get("ok"));
		}
	}

	@Test
	void aFailingRequestAnswersAnErrorAndTheConnectionGoesOn() throws Exception {
		try (WireClient client = listener.client()) {
			// An unsupported system collection answers an error document with $err, and the insert
			// and ping that follow show the connection still serves requests.
			BSONObject error = client.query("w8.system.bad", 0, 0, doc(), null).documents.get(0);
			assertEquals("NOSQL0002E: The collection name system.bad is not supported.", error.get("$err"));
			client.insert("w8.system.bad", 0, doc("a", 1));
			assertEquals(1.0, client.command("w8", doc("ping", 1)).get("ok"));
		}
	}
}
