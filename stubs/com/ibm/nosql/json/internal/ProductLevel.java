// Stand-in for the JSON document API's ProductLevel: the name and version of the database.
package com.ibm.nosql.json.internal;

public class ProductLevel {

	public final String databaseProductName_;
	public final String databaseProductVersion_;

	public ProductLevel(String name, String version) {
		databaseProductName_ = name;
		databaseProductVersion_ = version;
	}
}
