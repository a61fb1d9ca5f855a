package com.ibm.nosql.socket;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.nosql.connection.ConnectionPool;
import com.ibm.nosql.db2wire.server.DB2CursorAccess;
import com.ibm.nosql.db2wire.server.DB2Helper;
import com.ibm.nosql.db2wire.server.DB2Plugin;
import com.ibm.nosql.db2wire.server.DB2Security;
import com.ibm.nosql.db2wire.server.RasLiteLogInitializer;
import com.ibm.nosql.driver.opDelete;
import com.ibm.nosql.driver.opGetMore;
import com.ibm.nosql.driver.opInsert;
import com.ibm.nosql.driver.opKillCursors;
import com.ibm.nosql.driver.opMessage;
import com.ibm.nosql.driver.opQuery;
import com.ibm.nosql.driver.opReply;
import com.ibm.nosql.driver.opUpdate;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.log.LogUtil;
import com.ibm.nosql.utils.NoSQLConfig;
import com.ibm.nosql.utils.RequestContext;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The wire listener: accepts MongoDB protocol clients on a socket and serves each on its own
 * thread, handing every request to the op handler of its opCode and writing back the reply.
 */
public class Listener {

	/** In MODE 1 the buffers handed to the plugin's decode start with the eye-catcher byte 3. */
	public static int MODE = 1;

	private static final int OP_UPDATE = 2001;
	private static final int OP_INSERT = 2002;
	private static final int OP_QUERY = 2004;
	private static final int OP_GET_MORE = 2005;
	private static final int OP_DELETE = 2006;
	private static final int OP_KILL_CURSORS = 2007;
	public static final int OP_MSG = 2013;

	private static final TraceComponent tc = Tr.register(Listener.class.getName(), "NoSql", "com.ibm.nosql.log.resource.MessageBundle");

	private final NoSQLConfig config;
	private final DB2Plugin plugin;
	private final ExecutorService clients = Executors.newCachedThreadPool();
	private final ScheduledExecutorService cursorCleaner = Executors.newSingleThreadScheduledExecutor();
	private ServerSocket serverSocket;
	private volatile Thread shutdownRequester = null;
	private volatile int shutdownTimeoutSecs = 0;

	public static void main(String[] args) throws IOException {
		NoSQLConfig config = new NoSQLConfig(args);
		new RasLiteLogInitializer("DB2 NoSQL Wire Listener", config.getPropertiesFileName(), config.isDebug());
		DB2Security.setCredentials(config);
		new Listener(config).serve();
	}

	public Listener(NoSQLConfig config) {
		this.config = config;
		plugin = new DB2Plugin(this);
		plugin.setConnectionPool(new ConnectionPool());
	}

	/** Accepts clients until the shutdown command closes the server socket. */
	public void serve() throws IOException {
		serverSocket = new ServerSocket(config.getPort(), 50, InetAddress.getByName(config.getHost()));
		Tr.info(tc, "Listening on " + serverSocket.getLocalSocketAddress());
		cursorCleaner.scheduleAtFixedRate(new Runnable() {
			public void run() {
				DB2CursorAccess.cleanTimedOutCursors();
			}
		}, 1, 1, TimeUnit.MINUTES);
		while (shutdownRequester == null) {
			try {
				final Socket socket = serverSocket.accept();
				clients.execute(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
			} catch (IOException e) {
				if (shutdownRequester == null)
					Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(e));
			}
		}
	}

	/** The request cycle of one client: header, body, handler, reply. */
	private void serve(Socket socket) {
		RequestContext context = new RequestContext(plugin);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			byte[] header = new byte[16];
			while (shutdownRequester == null) {
				in.readFully(header);
				ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				int[] mongoHeader = { fields.getInt(), fields.getInt(), fields.getInt(), fields.getInt() };
				byte[] payload = new byte[mongoHeader[0] - 16];
				in.readFully(payload);
				context.setMongoResponse(null);
				context.setResponseHeader(mongoHeader);
				if (handle(context, mongoHeader, payload, out)) {
					out.flush();
					// a legacy write has no reply, so getLastError still sees its result
					context.reset();
				}
			}
			if (shutdownRequester == Thread.currentThread())
				terminate();
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(e));
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Runs the op handler of the request; writes its reply and returns true for ops that have one. */
	private boolean handle(RequestContext context, int[] mongoHeader, byte[] payload, OutputStream out) throws IOException {
		int msglen = mongoHeader[0];
		int opCode = mongoHeader[3];
		boolean reply = opCode == OP_QUERY || opCode == OP_GET_MORE || opCode == OP_MSG;
		try {
			switch (opCode) {
			case OP_QUERY:
				opQuery.query(context, payload, msglen);
				break;
			case OP_MSG:
				// the command's $db names the database; the plugin reads it after this name
				context.setFullName("db");
				opMessage.message(context, payload, msglen - 16);
				break;
			case OP_GET_MORE:
				opGetMore.getMore(context, payload, msglen);
				break;
			case OP_KILL_CURSORS:
				opKillCursors.killCursors(context, payload, msglen);
				break;
			case OP_INSERT:
				opInsert.insert(context, payload, msglen);
				break;
			case OP_UPDATE:
				opUpdate.update(context, payload, msglen);
				break;
			case OP_DELETE:
				opDelete.delete(context, payload, msglen);
				break;
			default:
				Tr.warning(tc, "NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "opCode " + opCode);
			}
		} catch (RuntimeException e) {
			Tr.error(tc, "NOSQL_GENERIC_EXCEPTION", LogUtil.getFullTrace(e));
			context.setMongoResponse(null);
			context.setResponseHeader(mongoHeader);
			BasicBSONObject error = new BasicBSONObject("$err", String.valueOf(e.getMessage()));
			error.put("errmsg", String.valueOf(e.getMessage()));
			error.put("ok", 0.0);
			context.addToResponse(error);
		}
		if (!reply)
			return false;
		// a command always answers a document
		if (context.getMongoResponse().mongoObjects == null
				&& (opCode == OP_MSG || (context.getFullName() != null && context.getFullName().getCollectionName() == null)))
			context.addToResponse(new BasicBSONObject("ok", 1.0));
		if (opCode == OP_MSG)
			new opMessage().writer(context.getMongoResponse(), out);
		else
			new opReply().writer(context.getMongoResponse(), out);
		return true;
	}

	/** The shutdown command; DB2Helper reads force and timeoutSecs and answers it. */
	public void shutdown(RequestContext context, BSONObject obj) {
		DB2Helper.shutdown(context, new BasicDBObject(obj.toMap()));
	}

	/**
	 * Stops accepting clients. Once the requesting client has its reply, the other clients get
	 * timeoutSecs to finish and the process ends. Returns null: the caller answers with its own
	 * reply.
	 */
	public Object shutdownAndAwaitTermination(int timeoutSecs, String authorizationToken) throws IOException {
		shutdownTimeoutSecs = timeoutSecs;
		shutdownRequester = Thread.currentThread();
		cursorCleaner.shutdown();
		serverSocket.close();
		return null;
	}

	private void terminate() {
		new Thread(new Runnable() {
			public void run() {
				clients.shutdown();
				try {
					clients.awaitTermination(shutdownTimeoutSecs, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// end now
				}
				Tr.info(tc, "Shutdown completed");
				System.exit(0);
			}
		}).start();
	}
}
