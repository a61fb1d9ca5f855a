/*
 * Serializes a plugin response as a reply message. Each queued document is BSON-encoded first.
 * Then a 36-byte little-endian header carrying the total length, cursor id, starting offset and
 * document count is written, followed by the documents back to back.
 */
package com.ibm.nosql.driver;

import com.ibm.nosql.plugins.MongoResponse;
import com.ibm.nosql.utils.BSONEncodeDecode;
import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//Reply

public class opReply {

  public void writer(MongoResponse response, OutputStream out) throws IOException {
    BasicBSONEncoder encoder = BSONEncodeDecode.getEncoder();
    int j = 0;
    BSONObject returnBSON = null;
    int count = (null != response.mongoObjects) ? response.mongoObjects.size() : 0;
    int length = 0;
    byte[][] data = new byte[count][];

    for (j = 0; j < count; j++) {
      returnBSON = response.mongoObjects.remove();

      data[j] = encoder.encode(returnBSON);
      length += data[j].length;
    }

    // prepare the msg header
    ByteBuffer outBuffer = ByteBuffer.allocate(36);
    outBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // The 36 bytes cover the 16-byte standard header plus the flags, cursor id, startingFrom and
    // count fields. For example, documents of 30 and 50 bytes give 116.
    outBuffer.putInt(length + 36); // messageLength
    outBuffer.putInt(response.mongoHeader[1]); // requestID
    outBuffer.putInt(response.mongoHeader[1]); // responseTo
    outBuffer.putInt(1); // opCode
    outBuffer.putInt(8); // responseFlags
    outBuffer.putLong(response.cursorID); // cursorID
    outBuffer.putInt(response.startingFrom); // startingFrom
    outBuffer.putInt(count); // numberReturned
    // With a null stream, the documents are still encoded and removed from the queue, but nothing
    // is written.
    if (out != null) {
      out.write(outBuffer.array(), 0, 36);
      for (j = 0; j < count; j++) {
        out.write(data[j], 0, data[j].length);
      }
    }
  }
}
