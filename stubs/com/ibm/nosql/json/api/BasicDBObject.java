// Stand-in for the JSON document API's BasicDBObject: a com.mongodb.BasicDBObject that the
// in-memory engine behind the stand-in takes as it is.
package com.ibm.nosql.json.api;

import org.bson.BasicBSONEncoder;

import java.util.Map;

public class BasicDBObject extends com.mongodb.BasicDBObject implements DBObject {

	private static final long serialVersionUID = 1L;

	public BasicDBObject() {
	}

	public BasicDBObject(String key, Object value) {
		super(key, value);
	}

	public BasicDBObject(Map map) {
		super(map);
	}

	public void putAll(BasicDBObject o) {
		super.putAll((Map) o);
	}

	public byte[] toBSON() {
		return toBSON(this);
	}

	static byte[] toBSON(org.bson.BSONObject o) {
		byte[] bson = new BasicBSONEncoder().encode(o);
		byte[] out = new byte[bson.length + 1];
		out[0] = 3;
		System.arraycopy(bson, 0, out, 1, bson.length);
		return out;
	}
}
