package com.ibm.nosql.db2wire.transactions;

import com.ibm.nosql.connection.ConnectionPool;
import com.ibm.nosql.connection.DataStoreConnection;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.NoSQLClient;

/**
 * One connection to DB2. A connection of a named transaction keeps its writes open until the
 * transaction is committed or rolled back.
 */
public class DB2Connection implements DataStoreConnection {

	private final ConnectionPool pool;
	private final String transaction;
	private final NoSQLClient client = new NoSQLClient();
	private String schema;

	public DB2Connection(ConnectionPool pool, String transaction) {
		this.pool = pool;
		this.transaction = transaction;
		client.setAutoCommit(transaction == null);
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public DB getDB() {
		return client.getDB(schema);
	}

	/**
	 * 3 hands the connection back after an operation and keeps the transaction open; 1 commits
	 * it and 0 rolls it back, and both end it.
	 */
	public void returnConnection(int commit) {
		if (commit == 3)
			return;
		if (commit == 1)
			client.commit();
		else if (commit == 0)
			client.rollback();
		pool.release(transaction);
	}

	@Override
	public String toString() {
		return "DB2Connection[transaction=" + transaction + ", schema=" + schema + "]";
	}
}
