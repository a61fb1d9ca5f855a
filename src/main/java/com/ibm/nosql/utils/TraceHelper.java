package com.ibm.nosql.utils;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.PrintStream;

/**
 * Trace access for classes that keep a helper instance instead of a TraceComponent.
 */
public class TraceHelper {

	private static PrintStream defaultOut = System.out;
	private static PrintStream defaultErr = System.err;

	private TraceComponent tc;

	public void register(String className, String group, String bundleName) {
		tc = Tr.register(className, group, bundleName);
	}

	public boolean isDebugEnabled() {
		return tc.isDebugEnabled();
	}

	public void debug(String msg) {
		Tr.debug(tc, msg);
	}

	public void warning(String key, Object arg) {
		Tr.warning(tc, key, arg);
	}

	public void error(String key, Object arg) {
		Tr.error(tc, key, arg);
	}

	/**
	 * Keeps the process's own output streams when trace goes to a trace file.
	 */
	public static void storeDefaultStream(PrintStream out, PrintStream err) {
		defaultOut = out;
		defaultErr = err;
	}
}
