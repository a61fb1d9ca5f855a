/*
 * Holds the state of one wire request for a plugin: the parsed namespace, the skip, return and
 * size values, the response being built, the data-store connection, and a per-database cache of
 * user authentication. The public constructor calls reset, which clears the request fields and
 * then passes the context to plugin.init, so the plugin must be non-null. setFullName has to run
 * before any method that reads fullName, such as getDBName, getUserAuthentication, the system flag
 * getters and toString, or they throw NullPointerException. reset leaves the auth cache, nonce,
 * connection and response untouched, so they outlive it.
 */
package com.ibm.nosql.utils;

import com.ibm.nosql.connection.DataStoreConnection;
import com.ibm.nosql.plugins.ExecutionResult;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.plugins.MongoResponse;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class RequestContext {

	private static TraceHelper th = null;

	static {

		th = new TraceHelper();
		th.register(RequestContext.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
	}

	MongoPlugin plugin;

	ExecutionResult result;

	FullName fullName;

	MongoResponse response = null;

	DataStoreConnection connection;

	String connectionName;

	String collectionName;

	String transactionName;

	int flags;

	int numberToSkip;

	int numberToReturn;

	int documentSize;

	int fieldsSize;

	/**
	 * Public and not cleared by reset, so its value carries over from one reset to the next.
	 */
	public int ignoreGetLastError = 0;

	/** nonce for current request  **/
	private String nonce = null;

	private String sessionID = null;

	/** track security config of each db **/
	private HashMap<String, UserAuthentication> authCachePerDb = new HashMap<String, UserAuthentication>();

	/**
	 * Seeded from the clock at construction; only getNextRandom draws from it.
	 */
	Random random = new Random(System.currentTimeMillis());

	public RequestContext(MongoPlugin plugin) {

		this.plugin = plugin;
		reset();

		if (authCachePerDb == null)
			authCachePerDb = new HashMap<String, UserAuthentication>();
	}

	/**
	 * Sets the same defaults as reset but leaves plugin null and never calls plugin.init.
	 */
	private RequestContext() {

		plugin = null;
		flags = 0;
		numberToSkip = 0;
		numberToReturn = -1;
		documentSize = 0;
		fieldsSize = 0;
		fullName = null;
		result = null;

		connectionName = null;
		collectionName = null;
		transactionName = null;
	}

	public void reset() {

		flags = 0;
		numberToSkip = 0;
		numberToReturn = -1;
		documentSize = 0;
		fieldsSize = 0;
		fullName = null;
		result = null;

		connectionName = null;
		collectionName = null;
		transactionName = null;

		// Called last so the plugin sees the cleared fields.
		plugin.init(this);
	}

	public MongoPlugin getPlugin() {
		return plugin;
	}

	public void setUserAuthentication(String dbname, UserAuthentication userauth) {
		// Null or empty names are ignored; a second put for the same database replaces the earlier
		// entry, and a null userauth is stored as is.
		if (authCachePerDb != null && dbname != null && dbname.length() > 0) {
			authCachePerDb.put(dbname, userauth);
		}
	}

	public UserAuthentication getUserAuthentication() {
		// The entry is chosen by the database of the current namespace, so after
		// setFullName("admin.x") this returns the admin entry.
		if (authCachePerDb != null && fullName.getDbName() != null && fullName.getDbName().length() > 0) {
			return authCachePerDb.get(fullName.getDbName());
		}
		return null;
	}

	public boolean userIsAuthenticated(int priv) {

		if (getUserAuthentication() == null)
			return false;

		// Delegates both the database match and the privilege check to the cached entry, which
		// returns false unless its own dbname equals the current one.
		return getUserAuthentication().isAuthenticated(fullName.getDbName(), priv);
	}

	public boolean adminIsAuthenticated(int priv) {
		if (authCachePerDb != null) {
			// Reads the admin entry directly, whatever database the current namespace names.
			UserAuthentication adminAuth = authCachePerDb.get("admin");

			if (adminAuth != null) return adminAuth.isAuthenticated("admin", priv);
		}
		return false;
	}

	/** nonce for current request  **/
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getNonce() {
		return this.nonce;
	}

	private String getSessionID() {
		return this.sessionID;
	}

	private void setSessionID(String sid) {
		this.sessionID = sid;
	}

	public void setFullName(String name) {

		fullName = new FullName(name);

		// Copied into separate fields so setCollectionAndTransaction can later override them
		// without rebuilding fullName; after that, getCollectionName may differ from
		// fullName.getCollectionName().
		collectionName = fullName.getCollectionName();
		transactionName = fullName.getTransaction();
	}

	public FullName getFullName() {
		return fullName;
	}

	public String getDBName() {
		return fullName.getDbName();
	}

	public String getCollectionName() {
		return collectionName;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setCollectionAndTransaction(String name) {

		// Here the name has no database prefix: "orders.tx1" gives collection orders and
		// transaction tx1; a single part keeps the previous transaction, and three or more parts
		// set only the collection.
		String parts[] = name.split("\\.");
		collectionName = parts[0];

		if (parts.length == 2)
			transactionName = parts[1];
		
	}

	public void setResult(ExecutionResult result) {
		this.result = result;
	}

	public ExecutionResult getResult() {
		return result;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getNumberToSkip() {
		return numberToSkip;
	}

	public void setNumberToSkip(int numberToSkip) {
		this.numberToSkip = numberToSkip;
	}

	public int getNumberToReturn() {
		return numberToReturn;
	}

	public void setNumberToReturn(int numberToReturn) {
		this.numberToReturn = numberToReturn;
	}

	public int getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(int documentSize) {
		this.documentSize = documentSize;
	}

	public int getFieldsSize() {
		return fieldsSize;
	}

	public void setFieldsSize(int fieldsSize) {
		this.fieldsSize = fieldsSize;
	}

	public boolean getSystem() {
		return fullName.isSystem();
	}

	public boolean getIndexes() {
		return fullName.isIndex();
	}

	public boolean getFunctions() {
		return fullName.isFunctions();
	}

	public boolean getNamespaces() {
		return fullName.isNamespaces();
	}
	
	public MongoResponse getMongoResponse() {
		return response;
	}

	public boolean isSystemUserCollection() {
		return fullName.isUsers();
	}

	public void setMongoResponse(MongoResponse resp) {
		response = resp;
	}

	public void setResponseHeader(int [] mongoHeader) {

		// The response is created lazily, so either this method or addToResponse may come first.
		if (response == null)
			response = new MongoResponse();
			
		response.mongoHeader = mongoHeader;
	}

	public void addToResponse(BSONObject bsonObj) {

		if (response == null)
			response = new MongoResponse();

		// Documents are appended in call order to a linked list created on first use.
		if (response.mongoObjects == null)
			response.mongoObjects = new LinkedList<BSONObject>();
			
		response.mongoObjects.add(bsonObj);
	}

	public void addCursorToResponse(long cursorID) {

		// Unlike the methods above, this does not create the response, so one of them must have
		// run first.
		response.cursorID = cursorID;
	}

	public DataStoreConnection getConnection() {
		return connection;
	}

	public void setConnection(DataStoreConnection connection) {
		this.connection = connection;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();

		// Reads plugin and fullName without null checks, so it needs a plugin and a prior
		// setFullName.
		builder.append("Plugin class=").append(plugin.getClass().toString())
				.append("; dbName=").append(fullName.getDbName()).append("; CollectionName=").append(fullName.getCollectionName())
				.append("; TransactionName=").append(fullName.getTransaction())
				.append("\n")
				.append("; flags=").append(flags).append("; numberToSkip=").append(numberToSkip)
				.append("; numberToReturn=").append(numberToReturn).append("; documentSize=").append(documentSize).append("\n");

		if (connection != null)
			builder.append("connection=").append(connection.toString());
		else
			builder.append("; connection=null");

		if (response != null)
			builder.append("; mongoResponse=").append(response.toString());
		else
			builder.append("; mongoResponse=null");

		return builder.toString();
	}

	public int getNextRandom(int range) {
		// Returns a value from 0 to range - 1; range must be positive or Random throws
		// IllegalArgumentException.
		return random.nextInt(range);
	}
}
