package com.ibm.nosql.log.util;

import com.ibm.ejs.ras.Tr;

import java.io.IOException;

/**
 * Hands the trace spec and the trace file, as RasLiteLogInitializer left them in the system
 * properties, to the trace library.
 */
public class RasLiteDelegateImpl {

	public void beginRasInitialization() {
		try {
			Tr.setTraceFile(System.getProperty("com.ibm.ejs.ras.lite.traceFileName"));
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		Tr.setTraceSpec(System.getProperty("nosql.listener.tracespec"));
	}
}
