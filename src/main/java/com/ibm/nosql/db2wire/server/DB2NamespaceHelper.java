package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.NoSQLClient;
import com.ibm.nosql.utils.RequestContext;
import org.bson.BasicBSONObject;

/**
 * Queries on db.system.namespaces.
 */
public class DB2NamespaceHelper {

	/** One reply document { name: "db.collection" } for each collection of the database. */
	public static void queryNames(RequestContext context, DBObject selector) {
		DB2Connection connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		for (DBObject collection : NoSQLClient.getCollectionNames(db))
			context.addToResponse(new BasicBSONObject("name", db.getName() + "." + collection.get("name")));
		connection.returnConnection(3);
	}
}
