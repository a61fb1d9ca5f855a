/*
 * Splits a dotted namespace such as db.collection.extra into a database name, a collection name
 * and either a system sub-collection flag or a transaction name, and fails at construction when a
 * system namespace names an unknown sub-collection; RequestContext builds one on each setFullName
 * call and reads these values back.
 */
package com.ibm.nosql.utils;

import com.ibm.nosql.log.resource.MessageBundle;

public class FullName {

	private static TraceHelper th = null;

	private String dbName;
	private String collectionName;
	private String transaction;
	private boolean system = false;
	private boolean namespaces = false;
	private boolean indexes = false;
	private boolean profile = false;
	private boolean users = false;
	private boolean functions = false;

	static {

		th = new TraceHelper();
		th.register(FullName.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
	}

	public FullName(String name) {
		processNames(name);
	}

	private void processNames(String name) {

		// String.split drops trailing empty parts, so "db." yields only dbName and leaves
		// collectionName null; parts beyond the third are ignored.
		String parts[] = name.split("\\.");

		dbName = parts[0];
		if (parts.length > 1) {
			collectionName = parts[1];

			// Mapping $cmd to null also sends any third part to transaction instead of the system
			// checks, so db.$cmd.x sets transaction to x.
			if (collectionName.equals("$cmd"))
				collectionName = null;
		}

		String systemCollection = null;

		if (parts.length > 2) {

			// Set system collection name like system.indexes and system.js etc,
			//parse after collection name.

			if (collectionName != null && collectionName.equals("system")) {

				system = true;
				systemCollection = parts[2];

				// Only these five names are accepted after system: db.system.indexes sets system
				// and indexes, while db.system.other is logged and thrown as a RuntimeException.
				if (systemCollection.equals("namespaces"))
					namespaces = true;
				else if (systemCollection.equals("indexes"))
					indexes = true;
				else if (systemCollection.equals("profile"))
					profile = true;
				else if (systemCollection.equals("users"))
					users = true;
				else if (systemCollection.equals("js"))
					functions = true;
				else {
					String errmsg = MessageBundle.getMessage("NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME", new Object[]{systemCollection});
					th.error("NOSQL_ERRMSG_INCORRECT_COLLECTION_NAME", systemCollection);
					throw new RuntimeException(errmsg);
				}
			} else
				transaction = parts[2];
		}
	}

	public String getDbName() { return dbName; }
	public String getCollectionName() { return collectionName; }
	public String getTransaction() { return transaction; }
	public boolean isSystem() { return system; }
	public boolean isIndex() { return indexes; }
	public boolean isProfile() { return profile; }
	public boolean isUsers() { return users; }
	public boolean isFunctions() { return functions; }
	public boolean isNamespaces() { return namespaces; }
}
