/*
 * Builds legacy and OP_MSG wire messages by hand, sends them over one loopback socket and decodes
 * the replies, so tests can drive the listener without a driver. Each request body is assembled by
 * the little-endian Body builder. send() prefixes each body with the 16-byte header and a request
 * id that grows by one per call. readMessage() reads one reply frame, whose body reply() or msg()
 * then parses. The methods that expect a reply read it at once; insert, update, delete and
 * killCursors read nothing.
 */
package com.ibm.nosql.socket;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.BasicBSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A client that speaks raw wire frames to the listener.
 */
public class WireClient implements AutoCloseable {

	/** A reply to OP_QUERY or OP_GET_MORE. */
	public static class Reply {
		/**
		 * Cursor id read from the reply header, to be passed back to getMore or killCursors.
		 */
		public long cursorId;
		public int startingFrom;
		public List<BSONObject> documents = new ArrayList<BSONObject>();
	}

	/** The flags of the OP_QUERY requests. */
	public int queryFlags = 0;

	private final Socket socket;
	private final DataInputStream in;
	/**
	 * Incremented before each send, so the first request carries id 1.
	 */
	private int requestId = 0;

	public WireClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// A 20 second read timeout makes a missing reply fail the test with an exception instead
		// of hanging it.
		socket.setSoTimeout(20000);
		in = new DataInputStream(socket.getInputStream());
	}

	/**
	 * Takes alternating String keys and values, e.g. doc("_id", 1); an odd count leaves the last
	 * key without a value and indexes past the array.
	 */
	public static BasicBSONObject doc(Object... keyValues) {
		BasicBSONObject doc = new BasicBSONObject();
		for (int i = 0; i < keyValues.length; i += 2)
			doc.put((String) keyValues[i], keyValues[i + 1]);
		return doc;
	}

	public Reply query(String ns, int skip, int numberToReturn, BSONObject query, BSONObject fields) throws IOException {
		// OP_QUERY layout: flags, namespace, skip, numberToReturn, the query, then the field
		// selector only when one is given.
		Body body = new Body().int32(queryFlags).cstring(ns).int32(skip).int32(numberToReturn).doc(query);
		if (fields != null)
			body.doc(fields);
		send(2004, body);
		return reply();
	}

	/** A command over OP_QUERY on db.$cmd: its one reply document. */
	public BSONObject command(String db, BSONObject command) throws IOException {
		// numberToReturn -1 asks for a single batch; a reply without documents throws from get(0).
		return query(db + ".$cmd", 0, -1, command, null).documents.get(0);
	}

	public Reply getMore(String ns, int numberToReturn, long cursorId) throws IOException {
		// The leading zero fills the reserved int32 that precedes the namespace.
		send(2005, new Body().int32(0).cstring(ns).int32(numberToReturn).int64(cursorId));
		return reply();
	}

	public void killCursors(long cursorId) throws IOException {
		// Reserved zero, then a cursor count of 1 and the single cursor id.
		send(2007, new Body().int32(0).int32(1).int64(cursorId));
	}

	public void insert(String ns, int flags, BSONObject... documents) throws IOException {
		Body body = new Body().int32(flags).cstring(ns);
		for (BSONObject document : documents)
			body.doc(document);
		send(2002, body);
	}

	public void update(String ns, int flags, BSONObject selector, BSONObject update) throws IOException {
		send(2001, new Body().int32(0).cstring(ns).int32(flags).doc(selector).doc(update));
	}

	public void delete(String ns, int flags, BSONObject selector) throws IOException {
		send(2006, new Body().int32(0).cstring(ns).int32(flags).doc(selector));
	}

	/** OP_MSG with a body section and, when given, one document sequence section. */
	public BSONObject msg(BSONObject command, String sequenceName, List<BSONObject> sequence, boolean checksum) throws IOException {
		// Flag value 1 announces a trailing checksum; section kind 0 carries the command document.
		Body body = new Body().int32(checksum ? 1 : 0).int8(0).doc(command);
		if (sequenceName != null) {
			Body section = new Body().cstring(sequenceName);
			for (BSONObject document : sequence)
				section.doc(document);
			// A kind 1 section's size counts its own 4 bytes plus the name and documents: name
			// "documents" (10 bytes with its terminator) and one 16-byte document give 30.
			body.int8(1).int32(section.out.size() + 4).bytes(section.out.toByteArray());
		}
		if (checksum)
			body.int32(0);
		send(2013, body);
		ByteBuffer reply = readMessage();
		// Skips the reply's flag bits and its section kind byte, then decodes the single body
		// document.
		reply.getInt();
		reply.get();
		return new BasicBSONDecoder().readObject(remaining(reply));
	}

	public BSONObject msg(BSONObject command) throws IOException {
		return msg(command, null, null, false);
	}

	/** A command over OP_MSG on the database db, given as its keys and values. */
	public BSONObject msg(String db, Object... command) throws IOException {
		BSONObject document = doc(command);
		document.put("$db", db);
		return msg(document);
	}

	/** The field of each document of a command reply's first batch. */
	public static List<Object> batch(BSONObject reply, String field) {
		List<Object> values = new ArrayList<Object>();
		// Expects reply.cursor.firstBatch to be a list of documents; a reply without a cursor
		// throws.
		for (Object document : (List<?>) ((BSONObject) reply.get("cursor")).get("firstBatch"))
			values.add(((BSONObject) document).get(field));
		return values;
	}

	private Reply reply() throws IOException {
		ByteBuffer message = readMessage();
		Reply reply = new Reply();
		// Skips responseFlags; the cursor id, the starting index and the document count follow in
		// that order.
		message.getInt();
		reply.cursorId = message.getLong();
		reply.startingFrom = message.getInt();
		int count = message.getInt();
		byte[] rest = remaining(message);
		int offset = 0;
		for (int i = 0; i < count; i++) {
			// Each BSON document starts with its own little-endian int32 total length, which gives
			// both the copy size and the next offset.
			int size = ByteBuffer.wrap(rest, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			byte[] document = new byte[size];
			System.arraycopy(rest, offset, document, 0, size);
			reply.documents.add(new BasicBSONDecoder().readObject(document));
			offset += size;
		}
		return reply;
	}

	private ByteBuffer readMessage() throws IOException {
		byte[] header = new byte[16];
		in.readFully(header);
		ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// The first header field is the whole message length including the 16 header bytes;
		// requestId, responseTo and opCode are read but not checked.
		byte[] body = new byte[fields.getInt() - 16];
		in.readFully(body);
		return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] remaining(ByteBuffer buffer) {
		byte[] rest = new byte[buffer.remaining()];
		buffer.get(rest);
		return rest;
	}

	private void send(int opCode, Body body) throws IOException {
		byte[] bytes = body.out.toByteArray();
		ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields: total length, request id, responseTo 0, then the opCode.
		header.putInt(bytes.length + 16).putInt(++requestId).putInt(0).putInt(opCode);
		socket.getOutputStream().write(header.array());
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	private static class Body {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Body int8(int value) {
			out.write(value);
			return this;
		}

		Body int32(int value) {
			return bytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
		}

		Body int64(long value) {
			return bytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
		}

		Body cstring(String value) {
			return bytes(value.getBytes(StandardCharsets.UTF_8)).int8(0);
		}

		Body doc(BSONObject document) {
			return bytes(new BasicBSONEncoder().encode(document));
		}

		Body bytes(byte[] bytes) {
			out.write(bytes, 0, bytes.length);
			return this;
		}
	}
}
