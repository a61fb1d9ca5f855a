/*
 * Checks named transactions and time-travel reads, with each test starting its own listener and
 * two clients. Writes sent by one client to orders.tx1 show up in orders only when a document with
 * commit 1 is inserted there; commit 0 discards them, while the other client's direct writes to
 * orders are kept. For time travel, documents with _id "db2" inserted into the control collection
 * steer behaviour: _createTemporal marks a collection, _setTime fixes the time the sending client
 * reads at, and _release returns it to current data.
 */
package com.ibm.nosql.db2wire.server;

import static com.ibm.nosql.socket.WireClient.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.nosql.socket.ListenerProcess;
import com.ibm.nosql.socket.WireClient;
import org.bson.BSONObject;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

class TransactionAndTimeTravelTest {

	/**
	 * Returns the first batch of an unfiltered find sorted by ascending _id, so expected lists can
	 * be compared in order.
	 */
	private static Object found(WireClient client, String db, String collection) throws Exception {
		return ((BSONObject) client.msg(db, "find", collection, "filter", doc(), "sort", doc("_id", 1)).get("cursor")).get("firstBatch");
	}

	@Test
	void namedTransactionsCommitAndRollBack() throws Exception {
		try (ListenerProcess listener = new ListenerProcess(); WireClient client = listener.client(); WireClient other = listener.client()) {
			// This write goes straight to orders from the other client, outside any transaction.
			other.msg("shop", "insert", "orders", "documents", List.of(doc("_id", 0)));
			client.msg("shop", "insert", "orders.tx1", "documents", List.of(doc("_id", 1, "v", 1), doc("_id", 2, "v", 2)));
			client.msg("shop", "update", "orders.tx1", "updates", List.of(doc("q", doc("_id", 1), "u", doc("$set", doc("v", 10)))));
			// Inserting commit 1 applies the queued insert of 1 and 2 and the update that sets v
			// to 10, and answers ok 1.0.
			assertEquals(1.0, client.msg("shop", "insert", "orders.tx1", "documents", List.of(doc("commit", 1))).get("ok"));

			client.msg("shop", "insert", "orders.tx1", "documents", List.of(doc("_id", 3)));
			client.msg("shop", "update", "orders.tx1", "updates", List.of(doc("q", doc("_id", 1), "u", doc("$set", doc("v", 99)))));
			client.msg("shop", "delete", "orders.tx1", "deletes", List.of(doc("q", doc("_id", 2), "limit", 1)));
			other.msg("shop", "insert", "orders", "documents", List.of(doc("_id", 4)));
			// commit 0, sent here as a legacy insert, discards the second round: 3 is absent, v
			// stays 10 and 2 remains, while the other client's _id 4 is kept.
			client.insert("shop.orders.tx1", 0, doc("commit", 0));
			assertEquals(List.of(doc("_id", 0), doc("_id", 1, "v", 10), doc("_id", 2, "v", 2), doc("_id", 4)), found(client, "shop", "orders"));
			// A commit on a collection with no open transaction still answers ok and changes
			// nothing.
			assertEquals(1.0, other.msg("shop", "insert", "orders", "documents", List.of(doc("commit", 1))).get("ok"), "a collection with no transaction");
			assertEquals(List.of(doc("_id", 0), doc("_id", 1, "v", 10), doc("_id", 2, "v", 2), doc("_id", 4)), found(other, "shop", "orders"));
		}
	}

	@Test
	void findsSeeATemporalCollectionAsItWasAtTheSetTime() throws Exception {
		try (ListenerProcess listener = new ListenerProcess(); WireClient client = listener.client(); WireClient other = listener.client()) {
			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_createTemporal", "prices")));
			client.msg("tt", "insert", "prices", "documents", List.of(doc("_id", "apple", "p", 1)));
			// first falls after the original insert and before the update; second falls after the
			// pear insert and before its delete.
			Date first = pause();
			client.msg("tt", "update", "prices", "updates", List.of(doc("q", doc("_id", "apple"), "u", doc("$set", doc("p", 2)))));
			client.msg("tt", "insert", "prices", "documents", List.of(doc("_id", "pear", "p", 5)));
			Date second = pause();
			client.msg("tt", "delete", "prices", "deletes", List.of(doc("q", doc("_id", "pear"), "limit", 1)));

			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_setTime", first)));
			// At first, the client sees apple at p 1 and no pear, and distinct and aggregate read
			// at the same time.
			assertEquals(List.of(doc("_id", "apple", "p", 1)), found(client, "tt", "prices"));
			assertEquals(List.of(1), client.msg("tt", "distinct", "prices", "key", "p").get("values"), "every read travels");
			assertEquals(List.of(doc("_id", "apple", "p", 1)), ((BSONObject) client.msg("tt", "aggregate", "prices", "pipeline", List.of(doc("$match", doc())), "cursor", doc()).get("cursor")).get("firstBatch"));
			// The other client never set a time, so it sees current data: apple at p 2, with the
			// pear already deleted.
			assertEquals(List.of(doc("_id", "apple", "p", 2)), found(other, "tt", "prices"), "only the client that set the time travels");
			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_setTime", second)));
			// At second, the update and the pear insert are visible, so there are two documents
			// and count gives 2.0.
			assertEquals(List.of(doc("_id", "apple", "p", 2), doc("_id", "pear", "p", 5)), found(client, "tt", "prices"));
			assertEquals(2.0, client.msg("tt", "count", "prices").get("n"));
			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_release", 1)));
			// After _release, the client reads current data again, where the pear is gone.
			assertEquals(List.of(doc("_id", "apple", "p", 2)), found(client, "tt", "prices"));

			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_createId", "rates")));
			client.msg("tt", "insert", "rates", "documents", List.of(doc("_id", 1)));
			client.msg("tt", "insert", "control", "documents", List.of(doc("_id", "db2", "_setTime", first)));
			// rates was set up and written after first, so a read at that time finds no documents.
			assertEquals(List.of(), found(client, "tt", "rates"));
		}
	}

	/**
	 * Sleeping 50 ms before and after taking the time keeps the returned moment apart from the
	 * writes made just before and after the call.
	 */
	private static Date pause() throws InterruptedException {
		Thread.sleep(50);
		Date time = new Date();
		Thread.sleep(50);
		return time;
	}
}
