package com.ibm.nosql.utils;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;

/**
 * BSON encoders and decoders for the reply documents; a new one for each use, as they keep state.
 */
public class BSONEncodeDecode {

	public static BasicBSONEncoder getEncoder() {
		return new BasicBSONEncoder();
	}

	public static BasicBSONDecoder getDecoder() {
		return new BasicBSONDecoder();
	}

	public static BSONObject decode(byte[] bson) {
		return getDecoder().readObject(bson);
	}
}
