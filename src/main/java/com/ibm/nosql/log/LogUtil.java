package com.ibm.nosql.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

	/**
	 * The exception with its stack trace and causes, as printed by printStackTrace.
	 */
	public static String getFullTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
