package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.utils.RequestContext;

import java.util.Date;

/**
 * Time travel control documents ({ _id: "db2", ... }) inserted by a client: temporal collections
 * keep their past states, and a client can read them as they were at a time.
 */
public class TimeTravel {

	/** { _createTemporal: name } or { _createId: name } creates a temporal collection. */
	public void createCollection(RequestContext context, DBObject obj) {
		String name = (String) (obj.containsField("_createTemporal") ? obj.get("_createTemporal") : obj.get("_createId"));
		DB2Connection connection = connection(context);
		connection.getDB().createCollection(name, new BasicDBObject("temporal", true));
		connection.returnConnection(3);
	}

	/** { _setTime: date }: the client's later finds see temporal collections as they were then. */
	public void setTime(RequestContext context, DBObject obj) {
		connection(context).getDB().setSystemTime((Date) obj.get("_setTime"));
	}

	/** { _release: 1 }: the client's finds see the present again. */
	public void release(RequestContext context, DBObject obj) {
		connection(context).getDB().setSystemTime(null);
	}

	// the client's own connection, which keeps the time setting
	private DB2Connection connection(RequestContext context) {
		return (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
	}
}
