/*
 * Runs DB2ListenerVersion.main with given arguments and checks the text it prints. run swaps
 * System.out for an in-memory buffer and restores it in a finally block, so the real stream comes
 * back even if main throws.
 */
package com.ibm.nosql.db2wire.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class DB2ListenerVersionTest {

	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush is on so each printed line reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			DB2ListenerVersion.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void versionPrintsProductNameVersionsAndCopyright() {
		String printed = run("-version");
		assertTrue(printed.contains("Example DB2 NoSQL WIRE LISTENER 1.4.0.0 (build 1.4.0)"), printed);
		assertTrue(printed.contains("(c) Copyright"), printed);
		assertFalse(printed.contains("Usage:"), printed);
	}

	@Test
	void unknownOptionPrintsItsMessageAndTheUsage() {
		String printed = run("-bogus");
		assertTrue(printed.contains("The option -bogus is not recognized."), printed);
		assertTrue(printed.contains("Usage:  java com.ibm.nosql.db2wire.server.DB2ListenerVersion"), printed);
		// With no arguments the usage is printed, including the help options.
		assertTrue(run().contains("[-help | -h | -?]"));
	}
}
