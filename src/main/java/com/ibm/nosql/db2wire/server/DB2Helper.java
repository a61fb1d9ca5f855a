/*
 * Answers administrative and diagnostic commands from the wire listener by building a BSON reply
 * and appending it to the RequestContext with addToResponse. Some handlers return fixed replies
 * built only from literals, the context and the clock. The others take a DB2Connection from the
 * plugin's connection pool for the context's current transaction and read or change the database
 * through the DB API. Privileged handlers check DB2Security first; on failure they add only the
 * not-authorized reply and return before any connection is taken. getLastError and commit work
 * with the transaction state held in the context: getLastError waits on the stored execution
 * result, and commit briefly switches the context to the collection's transaction to hand back its
 * connection.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.json.api.NoSQLClient;
import com.ibm.nosql.json.internal.ProductLevel;
import com.ibm.nosql.json.tools.NoSQLVersion;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.plugins.ExecutionResult;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class handles helper functions from the DB2 wire listener.
 */
public class DB2Helper {
    /**
     * Trace component shared by every handler; each debug call is guarded by isDebugEnabled so
     * reply documents are only turned into strings when tracing is on.
     */
    private static final TraceComponent tc = Tr.register(DB2Helper.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

    /**
     * Requires collection-admin privilege; the reply is fixed, with db "acmeair" and every count
     * and size field set to 1, and is not read from storage.
     */
    public static void stats(RequestContext context) {

    	if (tc.isDebugEnabled()) Tr.debug(tc, "Query: stats" );
        
		// When the check fails, the not-authorized document is the whole response and nothing
		// below runs.
		if (!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN))	
		{
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}		
		
        // No connection is taken, so this handler never touches the database.
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("db","acmeair");
        obj_out.put("collection", 1);
        obj_out.put("objects", 1);
        obj_out.put("avgObjSize", 1);
        obj_out.put("storageSize", 1);
        obj_out.put("numExtents", 1);
        obj_out.put("indexes", 1);
        obj_out.put("fileSize", 1);
        obj_out.put("nsSizeMB", 1);
        obj_out.put("ok", 1.0);
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        
        context.addToResponse(obj_out); 

    }
    /**
     * Copies every key from db.stats() into the reply and appends ok; the result depends entirely
     * on what the DB layer reports.
     */
    public static void dbstats(RequestContext context) {

    	if (tc.isDebugEnabled()) Tr.debug(tc, "Query: dbstats" );
        
		if (!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_COLL_ADMIN))	
		{
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}		
		
		// The connection is taken only after the privilege check, so a denied request never takes
		// one from the pool.
		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
		DB db = connection.getDB();

        BasicBSONObject obj_out = new BasicBSONObject();
        
        DBObject dbStats = null;
        
        try
        {
        	dbStats = db.stats();
        
        	// A null or empty stats document gives a reply holding only ok 0.0.
        	if (dbStats != null && dbStats.size() > 0)
        	{
        		Set<String> dbStatsKeysSet = dbStats.keySet();
        		for (String key: dbStatsKeysSet)
        		{
        			obj_out.put(key, dbStats.get(key));
        		}
        		
                obj_out.put("ok", 1.0);        	
        	}
        	else
        	{
                obj_out.put("ok", 0.0);        	        		
        	}
        	
        }
        catch (Exception exc)
        {
            // Keys copied before the failure stay in the reply, which is then sent with ok 0.0.
            Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
            obj_out.put("ok", 0.0);        	        		
        }
        finally
        {
            // Because this runs in finally, the reply is added and the connection handed back on
            // the success, empty-stats and exception paths alike.
            context.addToResponse(obj_out); 
            connection.returnConnection(3);
        }
    }
    /**
     * Chooses by the value of the "getLog" field: "startupWarnings" may produce four warning
     * lines, while any other value goes through an authorization check and, if that passes,
     * returns an empty log.
     */
    public static void getLog(RequestContext context, DBObject obj_in) {

        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: getLog" );
        BSONObject obj_out = new BasicBSONObject();
        // Default empty log, kept when startupWarnings is asked for while authentication is
        // required.
        Object[] logLines = new Object[0];
        int totalLinesWritten = 0;
        if(obj_in.get("getLog").equals("startupWarnings")) {
        	
            // When authentication is required, startupWarnings returns an empty log with
            // totalLinesWritten 0 and ok 1, and no user check is made.
            if (!DB2Security.isAuthenticationRequired())
            {
            	Object[] startupLines =
            	{
                    new Date().toString() + " I  CONTROL  [initandlisten] \r",
                    new Date().toString() + " I  CONTROL  [initandlisten] ** WARNING: Access control is not enabled for the database.\r",
                    new Date().toString() + " I  CONTROL  [initandlisten] **          Read and write access to data and configuration is unrestricted.\r",
                    new Date().toString() + " I  CONTROL  [initandlisten] \r",                	
            	};
            
            	logLines = startupLines;
                // Set by hand, so it must be kept equal to the length of startupLines, which is 4.
                totalLinesWritten = 4;
            }
            
        }else {

    		// Both parts must hold to refuse: a database that needs no authentication, or a user
    		// with any privilege, falls through to the empty-log reply.
    		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && context.userIsAuthenticated(UserAuthentication.PRIV_ANY) == false) {
    	        obj_out.put("ok", 0);
    			obj_out.put("errmsg","getLog may only be run against the admin database.");
    			obj_out.put("code", 13);
    			obj_out.put("codeName","Unauthorized");    			
    			context.addToResponse(obj_out); 
    			return;
    		}
        }
        
        // ok is sent here as the integer 1, while most other handlers use the double 1.0.
        obj_out.put("totalLinesWritten", totalLinesWritten);
        obj_out.put("log", logLines);
        obj_out.put("ok", 1);

        context.addToResponse(obj_out); 

    }

    /**
     * Always fails with ok 0.0, code 13 and a "not running with --replSet" message; no privilege
     * check is made.
     */
    public static void replSetGetStatus(RequestContext context) {

    	if (tc.isDebugEnabled()) Tr.debug(tc, "Query: replSetGetStatus" );
        
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("ok", 0.0);
        obj_out.put("errmsg","not running with --replSet");
        obj_out.put("code",13);
        obj_out.put("codeName","Unauthorized");
        
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        
        context.addToResponse(obj_out); 

    }

    /**
     * Fixed reply with state "disabled" and empty message, url and reminder strings.
     */
    public static void getFreeMonitoringStatus(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: getFreeMonitoringStatus" );

        BasicBSONObject obj_out = new BasicBSONObject();
        
        obj_out.put("state","disabled");
        obj_out.put("message","");
        obj_out.put("url","");
        obj_out.put("userReminder","");
        obj_out.put("ok", 1.0);
        
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        
        context.addToResponse(obj_out); 

    }

    /**
     * Fixed reply with an empty argv array and an empty parsed document.
     */
    public static void getCmdLineOpts(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: getCmdLineOpts" );

        BasicBSONObject obj_out = new BasicBSONObject();

        Object[] args = new Object[0];
        Object parsedValue = new BasicBSONObject();
        
        obj_out.put("argv", args);
        obj_out.put("parsed", parsedValue);
        obj_out.put("ok", 1.0);
        
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        
        context.addToResponse(obj_out); 

    }

    /**
     * Returns a fixed address string; the reply does not depend on the client's connection.
     */
    static void whatsmyuri(RequestContext context) {

        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: whatsmyuri" );
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("you", "127.0.0.1:123");
        obj_out.put("ok", 1.0);
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );

        context.addToResponse(obj_out);        
    }

    /**
     * Replies ok 1.0 without any privilege check or database access.
     */
    static void ping(RequestContext context) {

        if (tc.isDebugEnabled()) Tr.debug(tc, "Command: ping" );
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("ok", 1.0);
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );

        context.addToResponse(obj_out);        
    }


    /**
     * Builds a fixed description of server limits and wire versions and adds saslSupportedMechs
     * only when the request names a user whose mechanisms can be found.
     */
    static void isMaster(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: isMaster" );
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("ismaster", true);
        // 16*1024*1024 = 16777216 bytes, the same value buildInfo reports.
        obj_out.put("maxBsonObjectSize", 16*1024*1024);	
        // Decimal megabytes: 48*1000*1000 = 48000000 bytes.
        obj_out.put("maxMessageSizeBytes", 48*1000*1000);	
        obj_out.put("maxWriteBatchSize", 100000);
        obj_out.put("localTime", new Date());
        obj_out.put("logicalSessionTimeoutMinutes", 30.0);  
        obj_out.put("minWireVersion", 0);  
        obj_out.put("maxWireVersion", 8);  
        obj_out.put("readOnly", false);  
        
        // Starts empty, so the field is left out unless the lookup below finds mechanisms.
        ArrayList<String> supportedMechs = new ArrayList<String>();
        
        // The value has the form "<db>.<user>".
        if (object.containsField("saslSupportedMechs"))
        {
            String user = (String) object.get("saslSupportedMechs");
            // Splits on a literal dot, so "admin.user1" gives db "admin" and user "user1";
            // "admin.a.b" or a value with no dot gives a length other than 2, and no lookup is
            // made.
            String[] userinfo = user.split("\\.");
            if (userinfo.length == 2)
            {
                String userName = userinfo[1];
                String dbname = userinfo[0];
                supportedMechs = DB2Security.getAuthMechsForUser(context, dbname, userName);
            }
        }
		
        // saslSupportedMechs is left out of the reply entirely, not sent as an empty list.
        if (supportedMechs.size() > 0)        	        
            obj_out.put("saslSupportedMechs", supportedMechs);
        obj_out.put("ok", 1.0);
        
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );

        context.addToResponse(obj_out);        
    }

    /**
     * Reports isdbgrid as an unknown command, echoing {isdbgrid: 1} under "bad cmd" with ok 0.0.
     */
    static void dbGrid(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: dbGrid" );
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("errmsg", "no such cmd: isdbgrid");
        BasicBSONObject isdbgrid = new BasicBSONObject();
        isdbgrid.put("isdbgrid", 1);
        obj_out.put("bad cmd", isdbgrid);
        obj_out.put("ok", 0.0);
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        context.addToResponse(obj_out);        
    }

    /**
     * Lists collections as a single-batch cursor; unless nameOnly is set, each entry also gets
     * empty options, info.readOnly false and the collection's _id index.
     */
    static void listCollections(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: listCollections" );

        boolean moreInfo = true;
        // Compared by reference with Boolean.TRUE, so a numeric nameOnly such as 1 leaves moreInfo
        // true and full details are returned.
        if ( object.containsField("nameOnly") && object.get("nameOnly") == Boolean.TRUE )
        {
        	moreInfo = false;
        }
        
        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB db = connection.getDB();
        
        BasicBSONObject obj_out = new BasicBSONObject();
        BasicBSONObject cursor = new BasicBSONObject();


        try {
            // The DBObjects returned here are changed in place and then added to the batch.
            List<DBObject> dbObjs = NoSQLClient.getCollectionNames(db);
            BasicDBList dbList = new BasicDBList();
            for (DBObject dbObj : dbObjs) {
                dbObj.put("type","collection");            
                if (moreInfo)
                {
                	dbObj.put("options", new BasicBSONObject());
                	
                	// Add "info" key
                	BasicBSONObject info = new BasicBSONObject();
                	info.put("readOnly", false);
                	dbObj.put("info", info);
                	
                	// One index lookup per collection, filtered by index name "_id"; this is the
                	// only per-collection database work.
                	DBCollection collection = db.getCollection((String)dbObj.get("name"));     		
    	    		BasicDBObject filter = new BasicDBObject();
    	    		filter.put("name", "_id");
                	List<DBObject> indexes = collection.getIndexInfo(filter);
                	// Only the first matching index is used; with no match the idIndex key is left
                	// out.
                	if (indexes.isEmpty() == false)
                	{
                		
                		dbObj.put("idIndex", indexes.get(0));
                	}

                }
                dbList.add(dbObj);
            }
            
            // Every entry goes into firstBatch and the cursor id is 0, so there is no further
            // batch to fetch.
            cursor.put("id", 0L);
            // For a database named "test" this gives "test.$cmd.listCollections".
            cursor.put("ns", db.getName() + ".$cmd.listCollections");
            cursor.put("firstBatch", dbList);
            obj_out.put("cursor", cursor);
            obj_out.put("ok", 1.0);
        } catch (Exception e) {
            // The exception object itself is stored as errmsg, and the reply has no cursor.
            obj_out.put("errmsg", e);
            obj_out.put("ok", 0.0);
        }

        context.addToResponse(obj_out);
    } 


    /**
     * Fixed failure with code 59 reporting listIndexes as an unknown command; the local named
     * listCollections holds the echoed {listIndexes: 1}.
     */
    static void listIndexes(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: listIndexes" );
        BasicBSONObject obj_out = new BasicBSONObject();
        obj_out.put("code",59);
        obj_out.put("errmsg", "no such cmd: listIndexes");
        BasicBSONObject listCollections = new BasicBSONObject();
        listCollections.put("listIndexes", 1);
        obj_out.put("bad cmd", listCollections);
        obj_out.put("ok", 0.0);
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        context.addToResponse(obj_out);        
    }


    /**
     * Returns an empty single-batch cursor; no connection is taken.
     */
    static void listFunctions(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: listFunctions" );

        BasicBSONObject obj_out = new BasicBSONObject();
        BasicBSONObject cursor = new BasicBSONObject();


        BasicDBList dbList = new BasicDBList();

        try {
            cursor.put("id", 0L);
            // Namespace built from the context's database name, for example "test.system.js".
            cursor.put("ns", context.getDBName() + ".system.js");
            cursor.put("firstBatch", dbList);
            obj_out.put("cursor", cursor);
            obj_out.put("ok", 1.0);
        } catch (Exception e) {
            obj_out.put("errmsg", e);
            obj_out.put("ok", 0.0);
        }

        context.addToResponse(obj_out);
    } 


    /**
     * Replies with the string form of the request document's last value, for example {oid: 42}
     * gives str "42".
     */
    static void oid(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: oid" );
        // The loop below relies on the map's entry order to find the last field.
        Map<String, Object> myMap = object.toMap();  

        // Use the value of the last entry in the document.
        Iterator<Map.Entry<String, Object>> entries = myMap.entrySet().iterator(); 
        Object value = null;
        while (entries.hasNext()) {   
            Map.Entry<String, Object> thisEntry = entries.next();   
            value = thisEntry.getValue();
        }

        BasicBSONObject obj_out = new BasicBSONObject();

        // An empty document and a last field whose value is null both end up here as an error with
        // ok 0.0.
        if(value != null) {

            obj_out.put("str", value.toString());
            obj_out.put("ok", 1.0);
        }else {
            obj_out.put("Error", "DB2Helper: Input BSON document was empty");
            obj_out.put("ok", 0.0);
        }

        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );
        context.addToResponse(obj_out);        
    }
    /**
     * Waits for pending work on the stored result, reads j, w, fsync and wtimeout from the
     * request, and returns whatever the result's getLastError builds from them.
     */
    static void getLastError(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Get Last Error" );

        // The result of the previous operation, as set on the context, for example by commit on
        // failure.
        ExecutionResult result = context.getResult();
        
        // Wait until all background writes are complete.
        if (result instanceof DB2ExecutionResult)
        	((DB2ExecutionResult)result).waitUntilDone();
        
        BSONObject obj_out = new BasicBSONObject();

        // If responses were already collected, the method returns without adding anything;
        // otherwise the reply is a bare ok 1.0.
        if (result == null) {
        	// Without an execution result, report success only if no response has been collected yet.
        	if ((context.getMongoResponse() == null || context.getMongoResponse().mongoObjects == null || context.getMongoResponse().mongoObjects.size() <= 0) 
        			== false)
        		return;
            obj_out.put("ok", 1.0);
            context.addToResponse(obj_out);
            return;
        }

        // j accepts Boolean, Integer or Long above 0, or Double of at least 1, so j: 0.5 is false
        // and j: 1.0 is true; any other type throws a RuntimeException out of this method.
        boolean j = false;

        if (object.containsField("j"))
        {
        	if (object.get("j") instanceof Boolean)
        		j = (Boolean) object.get("j");
        	else
        	if (object.get("j") instanceof Integer)
        		j = (Integer) object.get("j") > 0;
        	else
        	if (object.get("j") instanceof Double)
        		j = (Double) object.get("j") >= 1;
        	else	
        	if (object.get("j") instanceof Long)
        		j = (Long) object.get("j") > 0;
        	else
        		throw new RuntimeException("Unhandled value of \"j\" in getLastError: " + (object.get("j")).getClass());
        }
        
        // w comes from Integer, Double or Long through intValue, so w: 2.9 becomes 2; a missing w
        // stays 0 and any other type throws.
        int w = 0;
        if (object.containsField("w"))
        {
        	if (object.get("w") instanceof Integer)
        		w = (Integer) object.get("w");
        	else
            if (object.get("w") instanceof Double)
            	w = ((Double) object.get("w")).intValue();
            else	
            if (object.get("w") instanceof Long)
            	w = ((Long) object.get("w")).intValue();
            else
            	throw new RuntimeException("Unhandled value of \"w\" in getLastError: " + (object.get("w")).getClass());
        }
 
        // fsync is read with the same type rules as j and defaults to false.
        boolean fsync = false;
        if (object.containsField("fsync"))
        {
        	if (object.get("fsync") instanceof Boolean)
        		fsync = (Boolean) object.get("fsync");
        	else        	
        	if (object.get("fsync") instanceof Integer)
        		fsync = (Integer) object.get("fsync") > 0;
        	else
        	if (object.get("fsync") instanceof Double)
        		fsync = (Double) object.get("fsync") >= 1;
        	else
        	if (object.get("fsync") instanceof Long)
        		fsync = (Long) object.get("fsync") > 0;
        	else
        		throw new RuntimeException("Unhandled value of \"fsync\" in getLastError: " + (object.get("fsync")).getClass());        	
        }

        // wtimeout is read with the same numeric rules as w and defaults to 0.
        int wtimeout = 0;
        if (object.containsField("wtimeout"))
        {
        	if (object.get("wtimeout") instanceof Integer)
        		wtimeout = (Integer) object.get("wtimeout");
        	else
            if (object.get("wtimeout") instanceof Double)
            	wtimeout = ((Double) object.get("wtimeout")).intValue();
            else	
            if (object.get("wtimeout") instanceof Long)
            	wtimeout = ((Long) object.get("wtimeout")).intValue();
            else
            	throw new RuntimeException("Unhandled value of \"wtimeout\" in getLastError: " + (object.get("wtimeout")).getClass());
        }

        // Replaces the earlier obj_out, so the reply is exactly what the execution result builds.
        obj_out = result.getLastError(j,w,fsync,wtimeout);
        
        // Release the ExecutionResult reference.
        result = null;
        context.addToResponse(obj_out);
    }

    /**
     * Requires database-admin privilege, then drops the database of the current connection.
     */
    static void dropDatabase(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Drop Database" );
        
	    if (!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_DB_ADMIN))	
		{
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}		
	    
        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB db = connection.getDB();
        
        BasicBSONObject obj_out = new BasicBSONObject();
        try {
            db.dropDatabase();
            // The name reported comes from the context, not from the DB object.
            obj_out.put("dropped", context.getDBName());
            obj_out.put("ok", 1.0);
        } catch (Exception e) {
            obj_out.put("errmsg", e);
            obj_out.put("ok", 0.0);
        }

        context.addToResponse(obj_out);
    }

    /**
     * Lists databases with no privilege check; an empty list is replaced by one entry named
     * "test".
     */
    public static void listDatabases(RequestContext context) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: List Databases" );
        
        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB db = connection.getDB();
        
        BasicBSONObject obj_out = new BasicBSONObject();
        
        try {
            List<DBObject> dbObjs = NoSQLClient.getDatabaseNamesEx(db);
            BasicDBList dbList = new BasicDBList();
            for (DBObject dbObj : dbObjs) {
                dbList.add(dbObj);
            }
            
            // So a successful reply never has an empty databases array.
            if (dbList.size() == 0)
            {
            	DBObject dbObj = new BasicDBObject();
            	dbObj.put("name", "test");
            	dbList.add(dbObj);
            }
            	
            obj_out.put("databases", dbList);
            obj_out.put("ok", 1.0);
        } catch (Exception e) {
            obj_out.put("errmsg", e);
            obj_out.put("ok", 0.0);
        }

        context.addToResponse(obj_out);
    }
    
    /**
     * Requires database-admin privilege, works out a timeout, then asks the listener to shut down
     * and wait for it to finish.
     */
    public static void shutdown(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: shutdownServer" );
        
        if (!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_DB_ADMIN))	
		{
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}		
        
        try
        {
        	// Read as a String and passed unchanged to the listener.
        	String authorizationToken = (String) object.get("authorization");
        		
        	Tr.info(tc, "Shutting down Ibm JSON Driver");
        	// Default wait of 10 seconds, used when neither force nor timeoutSecs is given.
        	int timeOutSecs = 10;
        	
    		// A non-zero number or true in force sets the wait to 0 and ignores timeoutSecs; a
    		// force of 0 or false falls through to timeoutSecs.
    		if (object.containsField("force") && (object.get("force") instanceof Number
    				? ((Number) object.get("force")).intValue() != 0 : (Boolean) object.get("force"))) {
    				timeOutSecs = 0;
    			}
    		else
    		if (object.containsField("timeoutSecs")) {
    			timeOutSecs = ((Number) object.get("timeoutSecs")).intValue();
    		}
    		// A null from the listener is replaced by a fixed completion reply with ok 1.0.
    		BasicBSONObject response = (BasicBSONObject) context.getPlugin().getListener().shutdownAndAwaitTermination(timeOutSecs, authorizationToken);
    		if (response == null)
    		{
    			response = new BasicBSONObject();
    			response.put("errmsg", "Ibm Wire Driver - shutdown completed");
    			response.put("ok", 1.0);
    		}

    		context.addToResponse(response);
        }
        catch (Exception exc)
        {
            // Any exception here, including a bad cast of force or timeoutSecs, is logged and then
            // ends the JVM with status 1.
            Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
            System.exit(1);
        }
      
    }
    
    /**
     * Always replies that $eval is not supported, with ok 0.0, whatever code or args are sent.
     */
    public static void eval(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: $eval" );
        BasicBSONObject obj_out = new BasicBSONObject();
        
        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB db = connection.getDB();
        
        String code = (String) object.get("$eval");
        
        Object arguments =  null;
		if (object.containsField("args"))
			arguments = object.get("args");
        
        obj_out.put("errmsg", "$eval is not supported in DB2");
        obj_out.put("ok", 0.0);

        context.addToResponse(obj_out);        
    }

    /**
     * Requires index-admin privilege, then drops the named index from the collection named by the
     * deleteIndexes field.
     */
    public static void deleteIndexes(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) Tr.debug(tc, "DB2 Query: Delete Indexes" );
        BasicBSONObject obj_out = new BasicBSONObject();
        
		if (!DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_INDEX_ADMIN))	
		{
			context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
			return;
		}					
        
        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB    db         = connection.getDB();
        // The collection name comes from "deleteIndexes" and the index name from "index".
        DBCollection collection = db.getCollection((String) object.get("deleteIndexes"));
        String name = (String) object.get("index");
        try {
            DB2IndexHelper.deleteIndex(collection, name);
            // Reported as 1 on every success; it is not counted.
            obj_out.put("nIndexesWas", 1);
            obj_out.put("ok", 1.0);
        } catch (Exception e) {
            // Every failure is reported as "index not found", whatever the exception was.
            obj_out.put("errmsg", "index not found");
            obj_out.put("ok", 0.0);
        }

        // Handed back after the try and catch, so it is returned on both success and failure,
        // before the reply is added.
        connection.returnConnection(3);
        
        context.addToResponse(obj_out);        
    }

    /**
     * Reports a fixed version "4.2.0" and the product version, each as a string and as an array of
     * integers, along with the database server's name and version.
     */
    static void buildInfo(RequestContext context) {

        if (tc.isDebugEnabled()) Tr.debug(tc, "Query: buildInfo" );
        BasicBSONObject obj_out = new BasicBSONObject();

        DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        
		// The product level of the connected server supplies db2DatabaseServerVersion and
		// db2DatabaseServerName below.
		ProductLevel prod = connection.getDB().featureSet_.productLevel_;

    	// Worked through the loop: index 1 adds 4 and leaves "2.0", index 1 adds 2 and leaves "0",
    	// index -1 stops the loop, and the final add gives [4, 2, 0].
    	String nosqlversion = "4.2.0";
		BasicDBList versionArray = new BasicDBList();
		String subversion = nosqlversion;
    	int index = subversion.indexOf('.');
    	try {
	        while (index >= 0)
	        {
	        	versionArray.add(Integer.parseInt(subversion.substring(0, index)));
	        	subversion = subversion.substring(index+1);
	        	index = subversion.indexOf('.');
	        }
	        	
	        versionArray.add(Integer.parseInt(subversion));	       
    	}
    	catch (Exception exc)
    	{
    		// Any non-numeric part empties the whole array instead of keeping the parts already
    		// parsed.
    		versionArray.clear();    		
    	}
		
        // Parsed the same way as above; for example "11.5.8" would become [11, 5, 8], and any
        // non-numeric part leaves the array empty.
        String version = NoSQLVersion.getProductVersion();
		BasicDBList db2versionArray = new BasicDBList();
		subversion = version;
    	index = subversion.indexOf('.');
    	try {
	        while (index >= 0)
	        {
	        	db2versionArray.add(Integer.parseInt(subversion.substring(0, index)));
	        	subversion = subversion.substring(index+1);
	        	index = subversion.indexOf('.');
	        }
	        	
	        db2versionArray.add(Integer.parseInt(subversion));
    	}
    	catch (Exception exc)
    	{
    		db2versionArray.clear();    		
    	}
        
        obj_out.put("version",nosqlversion);
        obj_out.put("versionArray", versionArray);
                
		obj_out.put("db2DatabaseServerVersion", prod.databaseProductVersion_);
        
		obj_out.put("db2DatabaseServerName", prod.databaseProductName_);
	
		obj_out.put("db2NoSQLVersion", version);
		
        obj_out.put("debug", false);
        
		obj_out.put("db2NoSQLVersionArray", db2versionArray);
        
        obj_out.put("maxBsonObjectSize", 16*1024*1024);
        obj_out.put("ok", 1.0);
        
        if (tc.isDebugEnabled())
            Tr.debug(tc, obj_out.toString() );

        context.addToResponse(obj_out);

    }
    
    /**
     * Looks up the connection of the current collection's transaction and passes it the request's
     * commit value, then restores the context's original transaction.
     */
    public static void commit (RequestContext context, DBObject object)
    {
    	// Cast straight to Integer and used as the argument to returnConnection.
    	int commit = (Integer) object.get("commit");
    	
    	// Switch to the current collection's transaction to return its connection.
    	String origTransaction = context.getTransactionName();
    	// Switching to the collection name makes the pool look up the connection held for that
    	// collection's transaction.
    	try {
    		context.setCollectionAndTransaction(context.getCollectionName());
    		DB2Connection connection = (DB2Connection)context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
    		connection.returnConnection(commit);
    	}
    	catch (Exception exc)
    	{
    		Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));    		
    		// On failure the exception is stored as the context's result, which a later
    		// getLastError call reads.
    		context.setResult(new DB2ExecutionResult(exc, 0));
    	}
    	finally
    	{
    		// Restore transaction name to what it was.
    		if (origTransaction != null)
    			context.setCollectionAndTransaction(origTransaction);
    	}
    }
}
