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

	/**
	 * One reply document { name: "db.collection" } for each collection of the database that the
	 * selector's name picks, for every one when the selector names none.
	 */
	public static void queryNames(RequestContext context, DBObject selector) {
		DB2Connection connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();
		Object name = selector.get("name");
		for (DBObject collection : NoSQLClient.getCollectionNames(db)) {
			String fullName = db.getName() + "." + collection.get("name");
			if (!(name instanceof String) || name.equals(fullName))
				context.addToResponse(new BasicBSONObject("name", fullName));
		}
		connection.returnConnection(3);
	}
}
