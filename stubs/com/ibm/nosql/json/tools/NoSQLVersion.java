// Stand-in for the JSON document API's NoSQLVersion.
package com.ibm.nosql.json.tools;

public class NoSQLVersion {

	public static String getProductVersion() {
		return "1.4.0";
	}
}
