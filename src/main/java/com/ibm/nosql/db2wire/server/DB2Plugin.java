/*
 * Routes requests that the listener has already decoded to the DB2 helper classes, and returns
 * nothing itself: helpers, or this class, append reply documents to the RequestContext. Most
 * operations first test whether the target database requires authentication and whether the user
 * holds a given privilege; if not, they append the not-authorized reply instead of calling the
 * helper. The query method is the main command dispatcher. It unwraps a $query wrapper, may switch
 * database through $db, then acts on the first command key it finds in a fixed order. The batch
 * insert and delete paths reuse the single-document methods.
 */
package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBObject;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.wireListener.auth.UserAuthentication;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Plugin bound to one Listener, which is kept so the shutdown command can be passed back to it.
 */
public class DB2Plugin extends MongoPlugin {

	/**
	 * Trace component used only for the debug messages written by the two insert methods.
	 */
	private static final TraceComponent tc = Tr.register(DB2Plugin.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

	/**
	 * Listener given at construction; getListener returns it and the shutdown command is sent to
	 * it.
	 */
	private Listener listener;

	public DB2Plugin(Listener parent) {
		this.listener = parent;
	}

	@Override
	public Object decode(byte[] inputBSONBytes) {
		// Decoding is left wholly to DB2Utils; the second argument is always null here.
		return DB2Utils.decode(inputBSONBytes, null);
	}

	@Override
	public void killCursors(long cursorID) {
		DB2CursorHelper.killCursors(cursorID);
	}

	/**
	 * For the system user collection the update is rebuilt into a document holding only user and
	 * pwd, and no privilege check is made on that branch. pwd is taken from $set when present,
	 * else from the document itself: {$set:{pwd:"a"}} gives pwd "a", {pwd:"b"} gives pwd "b".
	 * Other collections need read-write privilege.
	 */
	@Override
	public void update(RequestContext context, Object selector, Object document) {
		if (context.isSystemUserCollection()) {
			BasicDBObject newobj = new BasicDBObject();
			if (selector != null)
				newobj.put("user", ((DBObject) selector).get("user"));

			if (document != null) {
				// The $set value must be a BasicDBObject for this cast; when $set is absent bdo is
				// null and the whole document is read instead.
				BasicDBObject bdo = (BasicDBObject) ((DBObject) document).get("$set");
				newobj.put("pwd", (bdo != null ? bdo : (DBObject) document).get("pwd"));
			}

			DB2Security.updateUser(context, newobj);

		} else if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ_WRITE)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2CollectionHelper.update(context, (DBObject) selector, (DBObject) document);
		}
	}

	/**
	 * Creating a user needs the user-admin privilege when the database requires authentication.
	 */
	public void user(RequestContext context, Object bsonObject) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_USER_ADMIN)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2Security.insertUser(context, (DBObject) bsonObject);
		}
	}

	@Override
	public void index(RequestContext context, Object bsonObject) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_INDEX_ADMIN)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2IndexHelper.insertIndexes(context, (DBObject) bsonObject);
		}
	}

	@Override
	public void insertIndexes(RequestContext context, Object bsonObject) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_INDEX_ADMIN)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2IndexHelper.insertIndexes(context, (DBObject) bsonObject);
		}
	}

	@Override
	public boolean insert(RequestContext context, Object bsonObject, int flags) {
		boolean cont = true;
		DBObject obj = (DBObject) bsonObject;
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "DB2Plugin: insert");
		}
		if (context.isSystemUserCollection()) {
			cont = DB2Security.insertUser(context, obj);
		} else {
			if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ_WRITE)) {
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			} else {
				// commit is tested before the _id check, so a document that has both a commit
				// field and _id "db2" is only committed.
				if (obj.containsField("commit") == true) {
					DB2Helper.commit(context, obj);
				} else {
					// documents with _id "db2" carry time travel control commands
					if (obj.get("_id") instanceof String && ((String) obj.get("_id")).equals("db2")) {
						TimeTravel travel = new TimeTravel();
						// A "db2" document with none of the four control fields does nothing and
						// is not inserted.
						if (obj.containsField("_createId") == true || obj.containsField("_createTemporal") == true) {
							travel.createCollection(context, obj);
						} else if (obj.containsField("_setTime") == true) {
							travel.setTime(context, obj);
						} else if (obj.containsField("_release") == true) {
							travel.release(context, obj);
						}
					} else {
						cont = DB2CollectionHelper.insert(context, obj, flags);
					}
				}
			}
		}
		return cont;
	}

	/**
	 * Handles control documents one at a time in list order until the first regular document. The
	 * whole list is then handed to the collection helper, including any control documents already
	 * handled. Example: [{commit:…}, {_id:"db2", _setTime:…}, {a:1}] commits, sets the time, then
	 * passes all three documents to DB2CollectionHelper.insert.
	 */
	public boolean insert(RequestContext context, ArrayList<DBObject> bsonObject, int flags) {
		boolean cont = true;
		boolean callInsert = false;
		Iterator<DBObject> itr = bsonObject.iterator();
		DBObject obj;
		if (tc.isDebugEnabled()) {
			Tr.debug(tc, "DB2Plugin: insert");
		}
		// cont only turns false through insertUser, so a failed user insert stops the loop and
		// leaves the rest of the list unprocessed.
		while (itr.hasNext() && cont) {
			obj = itr.next();
			if (context.isSystemUserCollection()) {
				cont = DB2Security.insertUser(context, obj);
			} else {
				if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ_WRITE)) {
					// The check is repeated for each document, so an unauthorized batch appends
					// one not-authorized reply for each document.
					context.addToResponse(DB2Security.getResponseNotAuthAccess());
				} else {
					if (obj.containsField("commit") == true) {
						DB2Helper.commit(context, obj);
					} else {
						if (obj.get("_id") instanceof String && ((String) obj.get("_id")).equals("db2")) {
							TimeTravel travel = new TimeTravel();
							if (obj.containsField("_createId") == true || obj.containsField("_createTemporal") == true) {
								travel.createCollection(context, obj);
							} else if (obj.containsField("_setTime") == true) {
								travel.setTime(context, obj);
							} else if (obj.containsField("_release") == true) {
								travel.release(context, obj);
							}
						} else {
							// the first regular document hands the whole batch to the collection helper
							callInsert = true;
							break;
						}
					}
				}
			}
		}
		if (callInsert) {
			// The helper's result is ignored, so the returned value reflects only user inserts.
			DB2CollectionHelper.insert(context, bsonObject, flags);
		}
		return cont;
	}

	@Override
	public void queryIndex(RequestContext context, Object selector) {
		// Listing indexes needs read privilege; listIndexes commands issued through query also
		// come here.
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2IndexHelper.queryIndexes(context, (DBObject) selector);
		}
	}

	@Override
	public void queryNameSpace(RequestContext context, Object selector) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else if (context.isSystemUserCollection()) {
			DB2Security.checkDuplicateUser(context, (DBObject) selector);
		} else {
			DB2NamespaceHelper.queryNames(context, (DBObject) selector);
		}
	}

	@Override
	public void queryFunctions(RequestContext context, Object selector) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			DB2Helper.listFunctions(context);
		}
	}

	@Override
	public void query(RequestContext context, Object bsonObject, Object bsonFields) {
		DBObject obj_in = (DBObject) bsonObject;
		DBObject obj_fields = null;

		if (bsonFields != null) {
			obj_fields = (DBObject) bsonFields;
		}

		// A wrapped query keeps its command in $query; every check below reads the unwrapped
		// document.
		if (obj_in.containsField("$query") == true) {
			obj_in = (DBObject) obj_in.get("$query");
		}

		if (obj_in.containsField("$db") == true) {
			String db = obj_in.get("$db").toString();
			// A $db value of exactly "db" leaves the context's full name unchanged; any other
			// value replaces it.
			if (!db.equals("db")) {
				context.setFullName(obj_in.get("$db").toString());
			}
		}

		if (obj_in.containsField("find") == true) {
			if ("system.js".equals(obj_in.get("find"))) {
				DB2Helper.listFunctions(context);
			} else if ("system.users".equals(obj_in.get("find"))) {
				DB2Security.findUsersInfo(context, obj_in);
			} else if ("system.roles".equals(obj_in.get("find"))) {
				DB2Security.findRoles(context, obj_in);
			} else {
				// The collection and transaction must be set on the context before findDoc reads
				// it.
				context.setCollectionAndTransaction((String) obj_in.get("find"));
				DB2CollectionHelper.findDoc(context, obj_in);
			}
		} else if (obj_in.containsField("ismaster") == true || obj_in.containsField("isMaster") == true) {
			DB2Helper.isMaster(context, obj_in);
		} else if (obj_in.containsField("ping") == true) {
			DB2Helper.ping(context);
		} else if (obj_in.containsField("getnonce") == true) {
			DB2Security.nonce(context, obj_in);
		} else if (obj_in.containsField("authenticate") == true) {
			DB2Security.authenticate(context, obj_in);
		} else if (obj_in.containsField("mechanism") == true) {
			DB2Security.shaAuthenticate(context, obj_in);
		} else if (obj_in.containsField("saslContinue") == true) {
			DB2Security.verifyClientProof(context, obj_in);
		} else if (obj_in.containsField("logout") == true) {
			DB2Security.logoutUser(context, obj_in);
		} else if (obj_in.containsField("buildinfo") == true || obj_in.containsField("buildInfo") == true) {
			DB2Helper.buildInfo(context);
		} else if (obj_in.containsField("usersInfo") == true) {
			DB2Security.usersInfo(context, obj_in);
		} else if (obj_in.containsField("createUser") == true) {
			DB2Security.insertUser(context, obj_in);
		} else if (obj_in.containsField("updateUser") == true) {
			DB2Security.updateUser(context, obj_in);
		} else if (obj_in.containsField("grantRolesToUser") == true) {
			DB2Security.modifyUserRoles(context, obj_in, true);
		} else if (obj_in.containsField("revokeRolesFromUser") == true) {
			DB2Security.modifyUserRoles(context, obj_in, false);
		} else if (obj_in.containsField("dropUser") == true) {
			DB2Security.removeUser(context, obj_in);
		} else if (obj_in.containsField("dropAllUsersFromDatabase") == true) {
			DB2Security.dropAllUsers(context);
		} else if (obj_in.containsField("listDatabases") == true) {
			DB2Helper.listDatabases(context);
		} else if (obj_in.containsField("getLastError") == true || obj_in.containsField("getlasterror") == true) {
			// When ignoreGetLastError is non-zero, getLastError appends no reply.
			if (context.ignoreGetLastError == 0)
				DB2Helper.getLastError(context, obj_in);

		} else if (obj_in.containsField("whatsmyuri") == true) {
			DB2Helper.whatsmyuri(context);
		} else if (obj_in.containsField("isdbgrid") == true) {
			DB2Helper.dbGrid(context);
		} else if (obj_in.containsField("shutdown") == true) {
			if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_ANY)) {
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			} else {
				// The listener receives a BasicBSONObject tree built from the command, not the
				// DBObject.
				getListener().shutdown(context, convertToNoSQLDBObject(obj_in));
			}
		} else if (obj_in.containsField("endSessions") == true) {
			DB2CollectionHelper.addOkToResponse(context);
		} else if (obj_in.containsField("getLog") == true) {
			DB2Helper.getLog(context, obj_in);
		} else {
			// the remaining commands need an authenticated user when the database requires authentication
			if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_ANY)) {
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			} else {

				if (obj_in.containsField("insert") == true) {
					context.setCollectionAndTransaction((String) obj_in.get("insert"));
					if (obj_in.containsField("documents") == true) {
						// The documents array is cast directly to an ArrayList and goes through
						// the batch insert, with the flags taken from the context.
						ArrayList<DBObject> docs = (ArrayList<DBObject>) obj_in.get("documents");
						insert(context, docs, context.getFlags());
					} else {
						DB2CollectionHelper.addOkToResponse(context);
					}
				} else if (obj_in.containsField("findAndModify") == true || obj_in.containsField("findandmodify") == true) {
					// On the system user collection findAndModify is treated as a user update.
					if (context.isSystemUserCollection()) {
						DB2Security.updateUser(context, obj_in);
					} else {
						DB2CollectionHelper.findAndModify(context, obj_in);
					}
				} else if (obj_in.containsField("update") == true) {
					context.setCollectionAndTransaction((String) obj_in.get("update"));
					if (obj_in.containsField("updates") == true) {
						// Only the presence of updates is tested here; the helper reads the whole
						// command.
						DB2CollectionHelper.update(context, obj_in);
					} else {
						DB2CollectionHelper.addOkToResponse(context);
					}
				} else if (obj_in.containsField("delete") == true) {
					context.setCollectionAndTransaction((String) obj_in.get("delete"));
					if (obj_in.containsField("deletes") == true) {
						// With deletes answering n=2 and n=3, the reply sent is the second one
						// carrying n=5. An empty deletes list sends {ok:1, n:0}. Each delete
						// appends exactly one reply, which removeLast then takes off again.
						ArrayList<DBObject> docs = (ArrayList<DBObject>) obj_in.get("deletes");
						// each statement answers {ok, n}; the reply is the last with the n of all
						BSONObject reply = new BasicBSONObject("ok", 1);
						int n = 0;
						for (DBObject doc : docs) {
							delete(context, doc);
							reply = context.getMongoResponse().mongoObjects.removeLast();
							// Replies without n, such as a not-authorized reply, add 0 to the
							// total.
							n += reply.containsField("n") ? ((Number) reply.get("n")).intValue() : 0;
						}
						reply.put("n", n);
						context.addToResponse(reply);
					} else {
						DB2CollectionHelper.addOkToResponse(context);
					}
				} else if (obj_in.containsField("replSetGetStatus") == true) {
					DB2Helper.replSetGetStatus(context);
				} else if (obj_in.containsField("getFreeMonitoringStatus") == true) {
					DB2Helper.getFreeMonitoringStatus(context);
				} else if (obj_in.containsField("getCmdLineOpts") == true) {
					DB2Helper.getCmdLineOpts(context);
				} else if (obj_in.containsField("stats")) {
					DB2Helper.stats(context);
				} else if (obj_in.containsField("dbstats")) {
					DB2Helper.dbstats(context);
				} else if (obj_in.containsField("create")) {
					DB2CollectionHelper.create(context, obj_in);
				} else if (obj_in.containsField("collStats")) {
					DB2CollectionHelper.collStats(context, obj_in);
				} else if (obj_in.containsField("aggregate") == true) {
					// An aggregate over system.namespaces is answered as listCollections with
					// nameOnly set, whatever pipeline it carries.
					if ("system.namespaces".equals(obj_in.get("aggregate"))) {
						DBObject newobj = new BasicDBObject();
						newobj.put("listCollections", 1);
						newobj.put("nameOnly", true);
						DB2Helper.listCollections(context, newobj);
					} else {
						// an $indexStats stage is answered as a listIndexes command
						BasicDBList allOps = (BasicDBList) obj_in.get("pipeline");
						DBObject indexStat = new BasicDBObject();
						indexStat.put("$indexStats", new BasicDBObject());
						// contains matches only a stage equal to {$indexStats:{}}; a stage with
						// options inside $indexStats goes to the aggregation pipeline.
						if (allOps != null && allOps.contains(indexStat)) {
							DBObject indexCmd = new BasicDBObject();
							// The aggregate value, the collection name, becomes the listIndexes
							// target, and any cursor options are carried over.
							indexCmd.put("listIndexes", obj_in.get("aggregate"));
							if (obj_in.containsField("cursor") == true) {
								indexCmd.put("cursor", obj_in.get("cursor"));
							}
							DB2IndexHelper.queryIndexes(context, indexCmd);
						} else {
							DB2AggregationHelper.pipeline(context, obj_in);
						}
					}
				} else if (obj_in.containsField("group") == true) {
					DB2AggregationHelper.grouptask(context, obj_in);
				} else if (obj_in.containsField("listCollections")) {
					DB2Helper.listCollections(context, obj_in);
				} else if (obj_in.containsField("listIndexes")) {
					// Passes through queryIndex, so the read-privilege check runs a second time.
					queryIndex(context, obj_in);
				} else if (obj_in.containsField("deleteIndexes")) {
					DB2Helper.deleteIndexes(context, obj_in);
				} else if (obj_in.containsField("drop")) {
					DB2CollectionHelper.dropCollection(context, obj_in);
				} else if (obj_in.containsField("dropDatabase")) {
					DB2Helper.dropDatabase(context);
				} else if (obj_in.containsField("count")) {
					DB2CollectionHelper.count(context, obj_in);
				} else if (obj_in.containsField("distinct")) {
					DB2CollectionHelper.distinct(context, obj_in, obj_fields);
				} else if (obj_in.containsField("$eval")) {
					DB2Helper.eval(context, obj_in);
				} else if (obj_in.containsField("renameCollection")) {
					DB2CollectionHelper.renameCollection(context, obj_in, obj_fields);
				} else if (obj_in.containsField("isCapped")) {
					DB2CollectionHelper.isCapped(context, obj_in);
				} else if (context.getCollectionName() == null) {
					DB2Helper.oid(context, obj_in);
				} else if (context.isSystemUserCollection()) {
					DB2Security.checkDuplicateUser(context, obj_in);
				} else if (context.getDocumentSize() > 5) {
					DB2CollectionHelper.findDoc(context, (DBObject) bsonObject, obj_fields);
				} else {
					DB2CollectionHelper.findDoc(context, null, obj_fields);
				}
			}
		}

	}

	// copies the document, including nested documents, into the listener's BSON object type
	private BasicBSONObject convertToNoSQLDBObject(DBObject in) {
		BasicBSONObject out = new BasicBSONObject();
		for (String key : in.keySet()) {
			Object val = in.get(key);
			if (val instanceof DBObject) {
				val = convertToNoSQLDBObject((DBObject) val);
			}
			out.put(key, val);
		}
		return out;
	}

	@Override
	public void dropCollection(RequestContext context) {
		if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_COLL_ADMIN)) {
			context.addToResponse(DB2Security.getResponseNotAuthAccess());
		} else {
			BasicBSONObject obj_out = new BasicBSONObject();
			obj_out.put("errmsg", "operation is not supported");
			obj_out.put("ok", 0.0);
			context.addToResponse(obj_out);
		}
	}

	@Override
	public void delete(RequestContext context, Object bsonObject) {
		// Deletes on the system user collection remove the user with no privilege check.
		if (context.isSystemUserCollection()) {
			DB2Security.removeUser(context, (DBObject) bsonObject);
		} else {
			if (DB2Security.isDbAuthenticationRequired(context.getDBName()) && !context.userIsAuthenticated(UserAuthentication.PRIV_READ_WRITE)) {
				context.addToResponse(DB2Security.getResponseNotAuthAccess());
			} else {
				// Same size rule as the query fallback: sizes of 5 or less send a null selector to
				// the helper.
				if (context.getDocumentSize() > 5)
					DB2CollectionHelper.delete(context, (DBObject) bsonObject);
				else
					DB2CollectionHelper.delete(context, null);
			}
		}
	}

	@Override
	public void getMoreCursorResults(RequestContext context, long cursorID) {
		// Fetching more cursor results makes no privilege check here; the cursor id alone selects
		// the results.
		DB2CursorHelper.getMore(context, cursorID);
	}

	@Override
	public void init(RequestContext requestContext) {
		// Clears any result left on the context before the request is handled.
		requestContext.setResult(null);
	}

	@Override
	public Listener getListener() {
		// Returns the listener given to the constructor.
		return this.listener;
	}
}
