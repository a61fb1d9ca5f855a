/*
 * Runs the listener's collection-level and administrative commands end to end over a socket. It
 * covers information commands, capped collections, listing, renaming and dropping collections,
 * index creation through legacy inserts into system.indexes, and shutdown. One ListenerProcess and
 * one WireClient are created before all tests, shared by them, and closed afterwards. Each test
 * writes into its own database name (info, cap, ren, idx), so no test depends on data left by
 * another. The shutdown test starts its own listener processes, so the shared one stays up for the
 * other tests.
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
import java.util.concurrent.TimeUnit;

class CollectionCommandsTest {

	/**
	 * Started once in start and shared by every test; closed in stop after the client.
	 */
	private static ListenerProcess listener;
	private static WireClient client;

	@BeforeAll
	static void start() throws Exception {
		listener = new ListenerProcess();
		// The client must be taken from the running listener, so this line follows its
		// construction.
		client = listener.client();
	}

	@AfterAll
	static void stop() throws Exception {
		// The client is closed before the listener process that serves it.
		client.close();
		listener.close();
	}

	@Test
	void informationCommandsAnswer() throws Exception {
		// Two documents go into collection c of database info, which is why dbstats below expects
		// 1 collection and 2 objects.
		client.msg(doc("insert", "c", "$db", "info"), "documents", List.of(doc("_id", 1, "s", "abc"), doc("_id", 2)), false);
		// The databases list is checked by searching its rendered text, so only the presence of
		// the name matters, not the order or other fields.
		assertTrue(client.msg("admin", "listDatabases", 1).get("databases").toString().contains("\"name\" : \"info\""));
		BSONObject dbstats = client.msg("info", "dbstats", 1);
		assertEquals(1, dbstats.get("collections"));
		assertEquals(2, dbstats.get("objects"));
		assertEquals(1.0, client.msg("info", "stats", 1).get("ok"));
		// The expected address is a fixed string, not the client's real socket address.
		assertEquals("127.0.0.1:123", client.msg("admin", "whatsmyuri", 1).get("you"));
		// An unknown command answers an errmsg of the form "no such cmd: <name>".
		assertEquals("no such cmd: isdbgrid", client.msg("admin", "isdbgrid", 1).get("errmsg"));
		// startupWarnings reports four lines written, while the global log comes back as an empty
		// list.
		assertEquals(4, client.msg("admin", "getLog", "startupWarnings").get("totalLinesWritten"));
		assertEquals(List.of(), client.msg("admin", "getLog", "global").get("log"));
		assertEquals(List.of(), client.msg("admin", "getCmdLineOpts", 1).get("argv"));
		assertEquals("disabled", client.msg("admin", "getFreeMonitoringStatus", 1).get("state"));
		assertEquals("not running with --replSet", client.msg("admin", "replSetGetStatus", 1).get("errmsg"));
		assertEquals(1.0, client.msg("admin", "endSessions", List.of()).get("ok"));
		assertEquals("$eval is not supported in DB2", client.msg("info", "$eval", "1").get("errmsg"));
		// Sent through command rather than msg, an unrecognised command with value 7 answers with
		// that value as the string "7" under str.
		assertEquals("7", client.command("info", doc("frobnicate", 7)).get("str"));
	}

	@Test
	void cappedCollectionsKeepTheirMax() throws Exception {
		// The collection is capped at 3 documents, so inserting _id 0 to 4 below leaves only the
		// three newest, 2, 3 and 4.
		assertEquals(1.0, client.msg("cap", "create", "c", "capped", true, "size", 4096.0, "max", 3).get("ok"));
		List<BSONObject> documents = new ArrayList<BSONObject>();
		for (int i = 0; i < 5; i++)
			documents.add(doc("_id", i));
		client.msg(doc("insert", "c", "$db", "cap"), "documents", documents, false);
		assertEquals(List.of(2, 3, 4), batch(client.msg("cap", "find", "c", "filter", doc()), "_id"));
		assertEquals(true, client.msg("cap", "isCapped", "c").get("isCapped"));
		// A collection that was never created is reported as not capped rather than as an error.
		assertEquals(false, client.msg("cap", "isCapped", "other").get("isCapped"));
		BSONObject stats = client.msg("cap", "collStats", "c");
		assertEquals(3, stats.get("count"));
		// capped comes back as the integer 1, not a boolean.
		assertEquals(1, stats.get("capped"));
		// scale 2.0 halves the size using integer division, as the Integer cast shows: a size of
		// 301 is expected as 150.
		assertEquals((Integer) stats.get("size") / 2, client.msg("cap", "collStats", "c", "scale", 2.0).get("size"));
	}

	@Test
	void collectionsAreListedRenamedAndDropped() throws Exception {
		client.msg(doc("insert", "a", "$db", "ren"), "documents", List.of(doc("_id", 1)), false);
		client.msg(doc("insert", "b", "$db", "ren"), "documents", List.of(doc("_id", 2)), false);
		// With nameOnly the first entry holds only name and type, and collection a is listed
		// before b.
		assertEquals(doc("name", "a", "type", "collection"), ((List<?>) ((BSONObject) client.msg("ren", "listCollections", 1, "nameOnly", true).get("cursor")).get("firstBatch")).get(0));
		// Without nameOnly each entry also carries an info document with readOnly false.
		assertEquals(doc("readOnly", false), ((BSONObject) ((List<?>) ((BSONObject) client.msg("ren", "listCollections", 1).get("cursor")).get("firstBatch")).get(0)).get("info"));
		assertEquals(1.0, client.msg("admin", "renameCollection", "ren.a", "to", "ren.c").get("ok"));
		// Renaming onto the existing target c fails with code 10027 unless dropTarget is given, as
		// on the next line.
		assertEquals(10027, client.msg("admin", "renameCollection", "ren.b", "to", "ren.c").get("code"));
		assertTrue(client.msg("admin", "renameCollection", "ren.b", "to", "ren.c", "dropTarget", true).containsField("dropTarget"));
		// After the forced rename, c holds b's document (_id 2), and c is the only collection
		// left.
		assertEquals(List.of(2), batch(client.msg("ren", "find", "c", "filter", doc()), "_id"));
		assertEquals(List.of("c"), batch(client.msg("ren", "listCollections", 1, "nameOnly", true), "name"));
		// drop answers ok as the boolean true, unlike the 1.0 the other commands return.
		assertEquals(true, client.msg("ren", "drop", "c").get("ok"));
		assertEquals(List.of(), batch(client.msg("ren", "listCollections", 1), "name"));
		// Collection a is recreated so the database exists again before dropDatabase, which names
		// it under dropped.
		client.msg(doc("insert", "a", "$db", "ren"), "documents", List.of(doc("_id", 1)), false);
		assertEquals("ren", client.msg("ren", "dropDatabase", 1).get("dropped"));
		assertFalse(client.msg("admin", "listDatabases", 1).get("databases").toString().contains("ren"));
	}

	@Test
	void indexesAreCreatedByLegacyInsertListedAndDeleted() throws Exception {
		client.insert("idx.c", 0, doc("_id", 1, "k", 1));
		// Inserting into idx.system.indexes creates a unique index k_1 and a sparse index j_1;
		// listIndexes returns _id_ first, then these in creation order.
		client.insert("idx.system.indexes", 0, doc("ns", "idx.c", "key", doc("k", 1), "name", "k_1", "unique", true),
				doc("ns", "idx.c", "key", doc("j", 1), "name", "j_1", "sparse", true));
		assertEquals(List.of("_id_", "k_1", "j_1"), batch(client.msg("idx", "listIndexes", "c", "cursor", doc()), "name"));
		// A key that is not a document makes index creation fail, and the failure is read back
		// through getLastError.
		client.insert("idx.system.indexes", 0, doc("ns", "idx.c", "key", 5, "name", "bad"));
		assertTrue(client.command("idx", doc("getLastError", 1)).containsField("errmsg"), "a failed index creation");
		// A second document with k 1 breaks the unique k_1 index, so getLastError reports
		// duplicate-key code 11000.
		client.insert("idx.c", 0, doc("_id", 2, "k", 1));
		assertEquals(11000, client.command("idx", doc("getLastError", 1)).get("code"));
		assertEquals(1.0, client.msg("idx", "deleteIndexes", "c", "index", "k_1").get("ok"));
		// Deleting the same index twice answers "index not found" the second time, and "*" then
		// removes every index except _id_.
		assertEquals("index not found", client.msg("idx", "deleteIndexes", "c", "index", "k_1").get("errmsg"));
		assertEquals(1.0, client.msg("idx", "deleteIndexes", "c", "index", "*").get("ok"));
		assertEquals(List.of("_id_"), batch(client.msg("idx", "listIndexes", "c"), "name"));
	}

	@Test
	void shutdownRepliesThenTheProcessEnds() throws Exception {
		// The idle client stays connected without sending anything, and the process must still end
		// within the wait.
		try (ListenerProcess other = new ListenerProcess(); WireClient first = other.client(); WireClient idle = other.client()) {
			// A fresh listener lists only the database test.
			assertEquals(List.of(doc("name", "test")), first.command("admin", doc("listDatabases", 1)).get("databases"));
			// shutdown answers with an errmsg before the process exits; waitFor returns true only
			// if the process has ended within the timeout.
			assertEquals("Ibm Wire Driver - shutdown completed", first.command("admin", doc("shutdown", 1, "timeoutSecs", 1)).get("errmsg"));
			assertTrue(other.process.waitFor(10, TimeUnit.SECONDS));
		}
		try (ListenerProcess other = new ListenerProcess(); WireClient first = other.client()) {
			// The second form sends the command with $db inside the body and force true, answers
			// ok 1.0, and also ends the process.
			assertEquals(1.0, first.msg(doc("shutdown", 1, "force", true, "$db", "admin")).get("ok"));
			assertTrue(other.process.waitFor(5, TimeUnit.SECONDS));
		}
	}
}
