package com.ibm.nosql.connection;

import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.utils.RequestContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the connections to DB2: one per named transaction, shared by every client that names
 * it until it is committed or rolled back, and one per client otherwise.
 */
public class ConnectionPool {

	private final Map<String, DB2Connection> transactions = new ConcurrentHashMap<String, DB2Connection>();

	/**
	 * The connection of the context's transaction, else the client's own connection, kept on its
	 * context.
	 */
	public DataStoreConnection getConnectionForTransaction(RequestContext context) {
		DB2Connection connection;
		String transaction = context.getTransactionName();
		if (transaction != null) {
			synchronized (transactions) {
				connection = transactions.get(transaction);
				if (connection == null) {
					connection = new DB2Connection(this, transaction);
					transactions.put(transaction, connection);
				}
			}
		} else {
			if (context.getConnection() == null)
				context.setConnection(new DB2Connection(this, null));
			connection = (DB2Connection) context.getConnection();
		}
		connection.setSchema(context.getDBName());
		return connection;
	}

	/**
	 * The connection of the context's transaction, else a connection for this operation alone.
	 */
	public DataStoreConnection getTemporaryConnection(RequestContext context) {
		if (context.getTransactionName() != null)
			return getConnectionForTransaction(context);
		DB2Connection connection = new DB2Connection(this, null);
		connection.setSchema(context.getDBName());
		return connection;
	}

	/** Ends a named transaction: its next use starts a new one. */
	public void release(String transaction) {
		if (transaction != null)
			transactions.remove(transaction);
	}
}
