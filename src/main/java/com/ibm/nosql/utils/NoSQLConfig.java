package com.ibm.nosql.utils;

/**
 * The listener's command line options.
 */
public class NoSQLConfig {

	private int port = 27017;
	private String host = "127.0.0.1";
	private String registryFileName = null;
	private String propertiesFileName = null;
	private boolean debug = false;

	/**
	 * -port n, -host name (loopback by default), -registrationFile file, -propertiesFile file (the
	 * listener properties, with nosql.listener.tracespec) and -debug (the finest trace).
	 */
	public NoSQLConfig(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if (option.equalsIgnoreCase("-debug"))
				debug = true;
			else if (i + 1 >= args.length)
				throw new IllegalArgumentException("The option " + option + " is not recognized or has no value.");
			else if (option.equalsIgnoreCase("-port"))
				port = Integer.parseInt(args[++i]);
			else if (option.equalsIgnoreCase("-host"))
				host = args[++i];
			else if (option.equalsIgnoreCase("-registrationFile"))
				registryFileName = args[++i];
			else if (option.equalsIgnoreCase("-propertiesFile"))
				propertiesFileName = args[++i];
			else
				throw new IllegalArgumentException("The option " + option + " is not recognized.");
		}
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public String getRegistryFileName() {
		return registryFileName;
	}

	public String getPropertiesFileName() {
		return propertiesFileName;
	}

	public boolean isDebug() {
		return debug;
	}
}
