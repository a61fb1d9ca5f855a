/*
 * Runs aggregation requests against a DB2-backed collection and writes each reply into the request
 * context. A group command is first rebuilt as a one-stage $group pipeline, while a pipeline
 * command uses the client's pipeline as sent. Both paths check read privilege, bind the context to
 * the named collection and transaction, and borrow a connection from the plugin's pool. They then
 * call aggregate with the first stage passed apart from the rest. A finally block always adds the
 * reply and returns the connection, even after an exception or an early return.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.db2wire.transactions.DB2Connection;
import com.ibm.nosql.json.api.AggregationOutput;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DB;
import com.ibm.nosql.json.api.DBCollection;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.utils.BSONEncodeDecode;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Helper class for the aggregate commands.
 */
public class DB2AggregationHelper {
    private final static TraceComponent tc = Tr.register(DB2AggregationHelper.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

    /**
     * Called when grouptask command is issued. Format: {"group" : { "ns" : "collection name", "key" : { "state" : 1 }, "$reduce" : "function (curr, result) { }", "initial": {} }}
     *
     * @param context
     * @param dbo
     */
    public static void grouptask(RequestContext context, DBObject dbo) {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "DB2 Query: Group Framework");
        }
        DBObject object = new BasicDBObject();
        BasicDBList pipelineList = new BasicDBList();
        // The group body is cast to BasicDBObject, and ns is moved out of it into the aggregate
        // field. For example, {"ns":"zips","key":{"state":1}} becomes aggregate "zips" with stage
        // {"$group":{"key":{"state":1}}}. Any other fields, such as $reduce and initial, pass into
        // $group unchanged.
        BasicDBObject groupSpec = (BasicDBObject) dbo.get("group");
        object.put("aggregate", groupSpec.get("ns"));
        groupSpec.remove("ns");
        DBObject groupStage = new BasicDBObject("$group", groupSpec);
        pipelineList.add(groupStage);
        object.put("pipeline", pipelineList);
        object.put("cursor", new BasicDBObject());
        // The read check runs only after the command is built, so a reply without access still
        // costs the rebuild.
        boolean authenticated = DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ);
        if (!authenticated) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return;
        } else {
            context.setCollectionAndTransaction((String) object.get("aggregate"));
            DB2Connection connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
            DB db = connection.getDB();
            DBCollection collection = db.getCollection(context.getCollectionName());
            BasicBSONObject obj_out = new BasicBSONObject();
            BasicDBList allOps = (BasicDBList) object.get("pipeline");
            ArrayList<DBObject> results = new ArrayList<DBObject>();
            AggregationOutput agg = null;
            try {
                // Arguments are evaluated left to right, so remove(0) pops the first stage before
                // toArray runs, and the array holds only the stages after it. With the single
                // $group stage, that array is empty.
                agg = collection.aggregate((DBObject) allOps.remove(0),
                        allOps.toArray(new DBObject[allOps.size()]));
                if (agg.getCommandResult().ok()) {
                    Iterator<DBObject> it = agg.results().iterator();
                    while (it.hasNext()) {
                        results.add(it.next());
                    }
                    obj_out.put("retval", results);
                    obj_out.put("ok", 1.0);
                } else {
                    obj_out.put("ok", 0.0);
                }
            } catch (Exception exc) {
                Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
                obj_out.put("result", results);
                obj_out.put("ok", 0.0);
                return;
            } finally {
                context.addToResponse(obj_out);
                connection.returnConnection(3);
            }
        }
    }

    /**
     * Aggregate command for find, group by, aggregate, etc. Format: { "aggregate": collection, <pipeline> }
     * pipeline: { "$limit" : int }, { "$group" : { state : "$crossReference.state", totalPop: { $sum: "$pop" } } }, { "$skip" : int }, { $match : { name :"TEST" } }, { $sort { name : 1} }
     *
     * @param context
     * @param object Object passed by the client used to run aggregation command
     */
    public static void pipeline(RequestContext context, DBObject object) {
        if (tc.isDebugEnabled()) {
            Tr.debug(tc, "DB2 Query: Aggregation Framework");
        }
        // Here the read check comes first, so a rejected request never touches the pool.
        boolean authenticated = DB2Security.isUserAuthenticated(context, UserAuthentication.PRIV_READ);
        if (!authenticated) {
            context.addToResponse(UserAuthentication.getResponseNotAuthAccess());
            return;
        } else {
            context.setCollectionAndTransaction((String) object.get("aggregate"));
        }
        // The connection is taken outside the try. If this call throws, no reply is added and
        // nothing is returned to the pool.
        DB2Connection connection = (DB2Connection) context.getPlugin().getConnectionPool().getConnectionForTransaction(context);
        DB db = connection.getDB();
        DBCollection collection = db.getCollection(context.getCollectionName());
        BasicBSONObject obj_out = new BasicBSONObject();
        BasicBSONObject cursor = new BasicBSONObject();
        BasicBSONDecoder decoder = BSONEncodeDecode.getDecoder();
        BasicDBList allOps = (BasicDBList) object.get("pipeline");
        ArrayList<BSONObject> results = new ArrayList<BSONObject>();
        AggregationOutput agg = null;
        DBObject firstOps = null;
        double ok = 0;
        try {
            //If there are no ops added in the request document, include an empty one
            if (allOps == null) {
                allOps = new BasicDBList();
                firstOps = new BasicDBObject();
            } else if (allOps.equals(new BasicDBList())) {
                firstOps = new BasicDBObject();
            } else {
                firstOps = (DBObject) allOps.remove(0);
            }
            agg = collection.aggregate(firstOps, allOps.toArray(new DBObject[allOps.size()])); //Analyze message sent
            if (agg.getCommandResult().ok()) {
                Iterator<DBObject> it = agg.results().iterator();
                while (it.hasNext()) {
                    DBObject obj_next = it.next();
                    // Each result is encoded and then decoded into a plain BSONObject, with the
                    // first byte of the encoded form skipped before decoding.
                    BSONObject bsonObj = decoder.readObject(Arrays.copyOfRange(obj_next.toBSON(), 1, obj_next.toBSON().length));
                    results.add(bsonObj);
                }
                // If the command result is not ok, ok stays 0 and the reply still goes out with an
                // empty firstBatch.
                ok = 1;
            }
        } catch (Exception exc) {
            Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
            // The finally block still runs after this return, sending a cursor reply with ok 0 and
            // whatever results were gathered.
            return;
        } finally {
            cursor.put("firstBatch", results);
            // Every result is sent in firstBatch, and cursor id 0 marks that no server cursor
            // remains for later batches.
            cursor.put("id", 0L);
            cursor.put("ns", context.getDBName() + "." + object.get("aggregate"));
            obj_out.put("cursor", cursor);
            obj_out.put("ok", ok);
            context.addToResponse(obj_out);
            connection.returnConnection(3);
        }
    }
}
