/*
 * Declares the database operations (query, insert, update, delete, index and cursor handling) that
 * subclasses implement against a shared connection pool. The pool is only stored and returned
 * here, with no null check and no enforced order between setting it and using it.
 */
package com.ibm.nosql.plugins;

import com.ibm.nosql.connection.ConnectionPool;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;

public abstract class MongoPlugin {
	/**
	 * Package-private, so classes in this package can read or replace it without the setter; it
	 * stays null until set.
	 */
	ConnectionPool connectionPool;

	public void setConnectionPool(ConnectionPool connectionPool) {
		this.connectionPool = connectionPool;
	}
	
	public ConnectionPool getConnectionPool() {
		return this.connectionPool;
	}
	
	/**
	 * Returns an untyped Object, so callers and subclasses must agree on its concrete type.
	 */
	public abstract Object decode(byte[] buffer);

	public abstract void init(RequestContext reqContext);

	public abstract void query(RequestContext reqContext, Object decodeQueryObject, Object decodeQueryReturnFieldsobject);

	public abstract void dropCollection(RequestContext reqContext);

	public abstract void delete(RequestContext reqContext, Object decodeDeleteObject);

	public abstract void update(RequestContext reqContext, Object decodedUpdateObject, Object decodedUpdateUpdateObj);

	public abstract boolean insert(RequestContext reqContext, Object decodedInsertObject, int flags);

	public abstract void insertIndexes(RequestContext reqContext, Object decodeIndexObject);

	public abstract void queryIndex(RequestContext reqContext, Object decodedQueryObject);

	public abstract void getMoreCursorResults(RequestContext reqContext, long cursorId);

	/**
	 * Unlike most operations, this takes no RequestContext, only the cursor identifier.
	 */
	public abstract void killCursors(long cursorID);
	
	public abstract void index(RequestContext reqContext, Object decodedQueryObject);

	public abstract Listener getListener();

	public abstract void queryNameSpace(RequestContext reqContext, Object decodedQueryObject);
	
	public abstract void queryFunctions(RequestContext reqContext, Object decodedQueryObject);
}
