package com.ibm.nosql.db2wire.server;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.json.api.MongoException;
import com.ibm.nosql.json.api.WriteConcern;
import com.ibm.nosql.json.api.WriteResult;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.plugins.ExecutionResult;
import com.mongodb.BasicDBObject;
import org.bson.BSONObject;

/**
 * Holds either a write result or an exception and renders it as a getLastError reply.
 */
public class DB2ExecutionResult implements ExecutionResult {

	private WriteResult writeResult;
	private int code = 0;
	private Exception lastException;
	private static final TraceComponent tc = Tr.register(DB2ExecutionResult.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

	DB2ExecutionResult(WriteResult result) {
		this.writeResult = result;
	}

	public WriteResult getResult() {
		return this.writeResult;
	}

	public void waitUntilDone() {
		// A null writeResult means there is nothing to wait for. An interruption ends the wait
		// and is kept on the thread.
		try {
			if (writeResult != null) {
				writeResult.waitUntilDone();
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	DB2ExecutionResult(Exception exc, int code) {
		this.lastException = exc;
		//Set error codes based on exception
		if (exc instanceof MongoException.DuplicateKey) {
			// DuplicateKey maps to 11000 whatever code is passed in.
			this.code = 11000;
		} else if (code == 10027) {
			this.code = 10027;
		} else if (code == 16544) {
			this.code = 16544;
		}else {
			// Any other code leaves this.code at 0; the exception is only traced.
			if(tc.isDebugEnabled()) {
				Tr.debug(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(exc));
			}
		}
	}

	@Override
	public BasicDBObject error() {
		BasicDBObject error = new BasicDBObject();
		// ok is 1 even for an error; the failure is signalled through code, err and errmsg. err is
		// the exception itself for codes other than 10027, 11000 and 16544.
		error.put("index", Integer.valueOf(0));
		// Write error message accordingly
		if (code == 10027) {
			error.put("err", "exception: target namespace exists");
		} else if (code == 11000) {
			error.put("err", lastException.toString());
		} else if (code == 16544) {
			error.put("err", "not authorized for insert");
		} else {
			error.put("err", lastException.toString());
		}
		// This requires lastException to be set. getLastError reaches error() only when
		// writeResult is null, which leaves lastException non-null.
		error.put("errmsg", lastException.toString());
		error.put("connectionId", Integer.valueOf(1));
		error.put("code", Integer.valueOf(code));
		error.put("ok", Double.valueOf(1));
		return error;
	}
	/**
	 * @param j whether to use journal or not
	 * @param w the number of replicas to wait for
	 * @param fsync whether to wait for sync to be applied
	 * @param wtimeout the number of milliseconds to wait
	 * @return the last error BSON object
	 */
	@Override
	public BSONObject getLastError(boolean j, int w, boolean fsync, int wtimeout) {
		// Driver wants its last error command to return certain
		// status message
		BasicDBObject lastErrorReply = new BasicDBObject();
		WriteConcern writeConcern = new WriteConcern(w,wtimeout,fsync,j);

		// No error if both objects are null
		if (writeResult == null && lastException == null) {
			lastErrorReply.put("err", null);
			lastErrorReply.put("n", Integer.valueOf(0));
			lastErrorReply.put("connectionId", Integer.valueOf(1));
			lastErrorReply.put("ok", true);
		}
		// If a write to DB2 succeeded
		else if (writeResult != null) {
			lastErrorReply.put("n", Integer.valueOf(writeResult.getN()));
			// This overwrites the field with the write's code. -803 is reported as 11000, the code
			// a DuplicateKey exception gets, and code is sent only when non-zero.
			code = writeResult.getCode();
			if(code == -803) {
				code = 11000;
			}
			if(code != 0)
				lastErrorReply.put("code", code);
			lastErrorReply.put("err", writeResult.getError());
			lastErrorReply.put("connectionId", Integer.valueOf(1));
			// With fsync, wtime carries the w value and waited carries the wtimeout.
			if (fsync == true) {
				lastErrorReply.put("wtime", writeConcern.getW());
				lastErrorReply.put("waited", writeConcern.getWtimeout());
			}
			lastErrorReply.put("ok", true);
		}
		// If a write to DB2 failed
		else {
			lastErrorReply = this.error();
		}

		return lastErrorReply;
	}

	/**
	 * @param j whether to use journal or not
	 * @param ws the write concern mode
	 * @param fsync whether to wait for sync to be applied
	 * @param wtimeout the number of milliseconds to wait
	 * @return the last error BSON object
	 */
	@Override
	public BSONObject getLastError(boolean j, String ws, boolean fsync, int wtimeout) {
		// Driver wants its last error command to return certain
		// status message
		BasicDBObject lastErrorReply = new BasicDBObject();
		WriteConcern writeConcern = new WriteConcern(ws,wtimeout,fsync,j);

		// No error if both objects are null
		if (writeResult == null && lastException == null) {
			lastErrorReply.put("err", null);
			lastErrorReply.put("n", Integer.valueOf(0));
			lastErrorReply.put("connectionId", Integer.valueOf(1));
			lastErrorReply.put("ok", true);
		}
		// If a write to DB2 succeeded
		else if (writeResult != null) {
			lastErrorReply.put("n", Integer.valueOf(writeResult.getN()));
			// As in the int variant, -803 is reported as 11000 and code is sent only when non-zero.
			code = writeResult.getCode();
			if(code == -803) {
				code = 11000;
			}
			if(code != 0)
				lastErrorReply.put("code", code);
			lastErrorReply.put("err", writeResult.getError());
			lastErrorReply.put("connectionId", Integer.valueOf(1));
			if (fsync == true) {
				lastErrorReply.put("wtime", writeConcern.getW());
				lastErrorReply.put("waited", writeConcern.getWtimeout());
			}
			lastErrorReply.put("ok", true);
		}
		// If a write to DB2 failed
		else {
			lastErrorReply = this.error();
		}

		return lastErrorReply;
	}
}
