/*
 * Starts a fresh listener process per test and drives it over raw wire frames. The tests check
 * that the handshake commands answer over both OP_QUERY and OP_MSG, and that debug trace lines
 * appear only when the trace spec or the -debug option enables them.
 */
package com.ibm.nosql.socket;

import static com.ibm.nosql.socket.WireClient.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.BSONObject;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

class ListenerTest {

	@Test
	void handshakeOverOpQuery() throws Exception {
		try (ListenerProcess listener = new ListenerProcess(); WireClient client = listener.client()) {
			BSONObject isMaster = client.command("admin", doc("isMaster", 1));
			assertEquals(true, isMaster.get("ismaster"));
			assertEquals(8, isMaster.get("maxWireVersion"));
			assertEquals(1.0, client.command("admin", doc("ping", 1)).get("ok"));
			BSONObject buildInfo = client.command("admin", doc("buildinfo", 1));
			assertEquals("DB2 stand-in (in memory)", buildInfo.get("db2DatabaseServerName"));
			assertEquals(List.of(1, 4, 0), buildInfo.get("db2NoSQLVersionArray"));
		}
	}

	@Test
	void handshakeOverOpMsg() throws Exception {
		try (ListenerProcess listener = new ListenerProcess(); WireClient client = listener.client()) {
			// OP_MSG names the database in the body's $db field rather than in a namespace; the
			// ismaster and buildInfo spellings here differ from the OP_QUERY test's.
			assertEquals(true, client.msg(doc("ismaster", 1, "$db", "admin")).get("ismaster"));
			assertEquals(1.0, client.msg(doc("ping", 1, "$db", "test")).get("ok"));
			assertEquals("4.2.0", client.msg(doc("buildInfo", 1, "$db", "test")).get("version"));
		}
	}

	@Test
	void debugTraceOnlyWhenTheSpecEnablesIt() throws Exception {
		File folder = Files.createTempDirectory("listener").toFile();
		File properties = new File(folder, "listener.properties");
		// The spec sets every component to info but the socket package to warning, so both the
		// debug line for the ping and the info-level startup line must be absent.
		Files.write(properties.toPath(), "nosql.listener.tracespec=*=info=enabled:com.ibm.nosql.socket.*=warning=enabled\n".getBytes());
		try (ListenerProcess listener = new ListenerProcess(folder, "-propertiesFile", properties.getPath()); WireClient client = listener.client()) {
			client.command("admin", doc("ping", 1));
			assertFalse(listener.trace().contains("Command: ping"));
			assertFalse(listener.trace().contains("Listening on"), "the socket package traces warnings only");
		}
		// -debug goes to the listener's arguments, not the JVM's, because it does not start with
		// -D.
		try (ListenerProcess listener = new ListenerProcess("-debug"); WireClient client = listener.client()) {
			client.command("admin", doc("ping", 1));
			assertTrue(listener.trace().contains("Command: ping"));
		}
	}
}
