// Stand-in for the JSON document API's BasicDBList.
package com.ibm.nosql.json.api;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BasicDBList extends com.mongodb.BasicDBList implements DBObject {

	private static final long serialVersionUID = 1L;

	public byte[] toBSON() {
		return BasicDBObject.toBSON(this);
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
		for (int i = 0; i < size(); i++)
			entries.add(new AbstractMap.SimpleEntry<String, Object>(String.valueOf(i), get(i)));
		return entries;
	}
}
