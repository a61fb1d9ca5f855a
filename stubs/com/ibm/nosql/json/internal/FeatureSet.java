// Stand-in for the JSON document API's FeatureSet: what the database behind a DB offers.
package com.ibm.nosql.json.internal;

public class FeatureSet {

	public final ProductLevel productLevel_ = new ProductLevel("DB2 stand-in (in memory)", "11.5.0");
}
