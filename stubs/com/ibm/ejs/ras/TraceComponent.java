// Stand-in for the trace library's TraceComponent: one registered component, backed by a
// java.util.logging Logger whose level follows the trace spec that Tr was given.
package com.ibm.ejs.ras;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceComponent {

	final Logger logger;
	final String group;
	final ResourceBundle bundle;

	TraceComponent(String name, String group, ResourceBundle bundle) {
		this.logger = Logger.getLogger(name);
		this.group = group;
		this.bundle = bundle;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean isWarningEnabled() {
		return logger.isLoggable(Level.WARNING);
	}

	public static boolean isAnyTracingEnabled() {
		return Tr.anyTracing;
	}
}
