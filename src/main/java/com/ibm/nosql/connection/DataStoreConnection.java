package com.ibm.nosql.connection;

/**
 * A connection to the data store that the pool hands to requests.
 */
public interface DataStoreConnection {
}
