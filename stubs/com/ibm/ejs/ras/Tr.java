// Stand-in for the trace library's Tr: registers trace components and writes their messages
// through java.util.logging. A message is a key of the component's bundle, formatted with its
// argument, or plain text. What is enabled follows the trace spec set by setTraceSpec, a list
// of "component=level=enabled|disabled" entries separated by ':' (component "*", a class name,
// a prefix ending in "*", or the group name).
package com.ibm.ejs.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Tr {

	private static final List<TraceComponent> components = new ArrayList<TraceComponent>();
	private static String traceSpec = "*=info=enabled";
	private static PrintStream traceFile = null;
	static boolean anyTracing = false;

	private static final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			PrintStream out = traceFile != null ? traceFile : (record.getLevel().intValue() >= Level.WARNING.intValue() ? System.err : System.out);
			out.println("[" + new Date(record.getMillis()) + "] " + record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	public static synchronized TraceComponent register(String name, String group, String bundleName) {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(bundleName);
		} catch (RuntimeException e) {
			// messages of this component are then written as plain text
		}
		TraceComponent tc = new TraceComponent(name, group, bundle);
		tc.logger.setUseParentHandlers(false);
		if (tc.logger.getHandlers().length == 0)
			tc.logger.addHandler(handler);
		applySpec(tc);
		components.add(tc);
		return tc;
	}

	/** Applies a trace spec to every registered component and to those registered later. */
	public static synchronized void setTraceSpec(String spec) {
		traceSpec = spec == null ? "*=info=enabled" : spec;
		anyTracing = false;
		for (TraceComponent tc : components)
			applySpec(tc);
	}

	/** Writes the trace to the named file, appending; null writes to standard output again. */
	public static synchronized void setTraceFile(String fileName) throws IOException {
		traceFile = fileName == null ? null : new PrintStream(new FileOutputStream(fileName, true), true);
	}

	private static void applySpec(TraceComponent tc) {
		Level level = Level.INFO;
		for (String entry : traceSpec.split(":")) {
			String[] parts = entry.trim().split("=");
			if (parts.length < 2 || !matches(parts[0].trim(), tc))
				continue;
			boolean enabled = parts.length < 3 || !parts[2].trim().equalsIgnoreCase("disabled");
			level = enabled ? toLevel(parts[1].trim()) : Level.OFF;
		}
		tc.logger.setLevel(level);
		anyTracing |= level.intValue() < Level.INFO.intValue();
	}

	private static boolean matches(String pattern, TraceComponent tc) {
		String name = tc.logger.getName();
		if (pattern.equals("*") || pattern.equals(name) || pattern.equals(tc.group))
			return true;
		return pattern.endsWith("*") && name.startsWith(pattern.substring(0, pattern.length() - 1));
	}

	private static Level toLevel(String level) {
		switch (level.toLowerCase()) {
		case "all":
		case "finest":
		case "debug":
		case "dump":
		case "entryexit":
			return Level.FINEST;
		case "finer":
		case "event":
		case "fine":
		case "detail":
			return Level.FINE;
		case "warning":
			return Level.WARNING;
		case "error":
		case "severe":
		case "fatal":
			return Level.SEVERE;
		case "off":
			return Level.OFF;
		default:
			return Level.INFO;
		}
	}

	private static void log(TraceComponent tc, Level level, String msg, Object arg) {
		if (!tc.logger.isLoggable(level))
			return;
		String text = msg;
		if (tc.bundle != null && tc.bundle.containsKey(msg))
			text = MessageFormat.format(tc.bundle.getString(msg), arg);
		else if (arg != null)
			text = msg + " " + arg;
		tc.logger.log(level, text);
	}

	public static void debug(TraceComponent tc, String msg) {
		log(tc, Level.FINEST, msg, null);
	}

	public static void debug(TraceComponent tc, String msg, Object arg) {
		log(tc, Level.FINEST, msg, arg);
	}

	public static void info(TraceComponent tc, String msg) {
		log(tc, Level.INFO, msg, null);
	}

	public static void audit(TraceComponent tc, String msg) {
		log(tc, Level.INFO, msg, null);
	}

	public static void warning(TraceComponent tc, String msg) {
		log(tc, Level.WARNING, msg, null);
	}

	public static void warning(TraceComponent tc, String msg, Object arg) {
		log(tc, Level.WARNING, msg, arg);
	}

	public static void error(TraceComponent tc, String msg) {
		log(tc, Level.SEVERE, msg, null);
	}

	public static void error(TraceComponent tc, String msg, Object arg) {
		log(tc, Level.SEVERE, msg, arg);
	}
}
