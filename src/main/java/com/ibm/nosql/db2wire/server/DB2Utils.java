package com.ibm.nosql.db2wire.server;

import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import org.bson.BSONObject;
import org.bson.BasicBSONCallback;
import org.bson.BasicBSONDecoder;

import java.util.Arrays;

public class DB2Utils {

	/**
	 * Decodes a buffer that starts with the eye-catcher byte 3 followed by a BSON document into
	 * a document of the JSON API, nested documents and arrays included.
	 */
	public static DBObject decode(byte[] bytes, DBCollection collection) {
		BasicBSONCallback callback = new BasicBSONCallback() {
			@Override
			public BSONObject create() {
				return new BasicDBObject();
			}

			@Override
			protected BSONObject createList() {
				return new BasicDBList();
			}
		};
		new BasicBSONDecoder().decode(Arrays.copyOfRange(bytes, 1, bytes.length), callback);
		return (DBObject) callback.get();
	}
}
