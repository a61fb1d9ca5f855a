// Stand-in for the JSON document API's DBObject (the DB2 JSON API is not available here).
package com.ibm.nosql.json.api;

import java.util.Map;
import java.util.Set;

public interface DBObject extends com.mongodb.DBObject {

	/** The byte 3, then the document as BSON. */
	byte[] toBSON();

	Set<Map.Entry<String, Object>> entrySet();

	int size();
}
