/*
 * Decodes a sectioned message request into one document and routes it to the plugin, and writes
 * replies in the same section format. message reads the flag word and drops a trailing four-byte
 * checksum when flag bit 0 is set. It then walks the sections: body sections are decoded and
 * merged into one BasicDBObject, and document sequence sections become a list stored under their
 * identifier. The merged document takes the same system or collection routes as a query, with no
 * projection. writer encodes the response's queued objects and emits a 20-byte header followed by
 * one body section per document.
 */
package com.ibm.nosql.driver;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.plugins.MongoResponse;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.BSONEncodeDecode;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;
import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class opMessage {

  private static final String  CLASS_NAME = opMessage.class.getName();
  private static       TraceHelper th = null;
  /**
   * Byte placed before the BSON bytes when Listener.MODE is 1. Each copy buffer is one byte longer
   * than its object to leave room for it.
   */
  private static       byte EYECATCHER = 3;
          

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }

  public static void message(RequestContext context, byte[] payload, int msglen) {
    
    if (th.isDebugEnabled()) {
      th.debug("--- Message Header ---\n" + context.toString() + "\n");
    }

    int flags = ((payload[3] & 0XFF) << 24) | ((payload[2] & 0XFF) << 16) | ((payload[1] & 0XFF) << 8) | ((payload[0] & 0XFF));

    context.setFlags(flags);
    
    boolean checksumPresent = false;
    
    if((flags & 1) != 0){
      checksumPresent = true;
    }
    
    // the trailing checksum is not part of the sections
    if(checksumPresent){
      // Shortening msglen makes the section loop stop before the checksum, so the checksum is
      // never parsed as a section.
      msglen -=4;
    }

    context.setDocumentSize(msglen);

    int index = 4;
    MongoPlugin plugin = context.getPlugin();
    
    byte[] sectionObject = null;
    int j = 0;
    int size = 0;
    
    BasicDBObject bsonObject = new BasicDBObject();
    BasicDBObject fields = null; 
    
    boolean emptyObject = true;
    int sectionTypeByte = 0;
    int sectionSize = 0;
    

    // Each pass reads one section kind byte, then reads the little-endian size at the new index
    // without advancing past it.
    while (msglen > index) {
      sectionTypeByte = (payload[index++] & 0XFF);
      sectionSize = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
      sectionObject = new byte[sectionSize+1];
      
      // For a body section the size is the BSON document's own length prefix, so the copy below
      // starts at that prefix and includes it.
      if(sectionTypeByte == 0){
        
        fields = null;
        j=0;
        
        // in MODE 1 the decoded buffer starts with the eye-catcher byte
        if(Listener.MODE == 1){
          sectionObject[0] = EYECATCHER;
          j=1;
        }
        
        // copy the binary object
        for (size=0;size<sectionSize;size++ ) {
          sectionObject[j++] = payload[index++];
        }

        // The first decoded body replaces the empty starting document unless a sequence section
        // came earlier. Later bodies are merged in with putAll, so a duplicate key takes the later
        // value.
        if(emptyObject){
          bsonObject = (BasicDBObject) plugin.decode(sectionObject);
          emptyObject = false;
        }else
        {
          fields = (BasicDBObject) plugin.decode(sectionObject);
          bsonObject.putAll(fields);
        }
      }else{ // document sequence section

        j = 0;
        // Unlike in a body section, the sequence size field is skipped here because it belongs to
        // no document.
        index += 4; // skip the SectionSize
        while (payload[index] != 0) {
          sectionObject[j++] = payload[index++];
        }
        String keyName = null;
        try {
          keyName = new String(sectionObject, 0, j, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
          //using default encoding
          th.warning("NOSQL_WARNMSG_BAD_UTF8_ENCODING", uee.getMessage());
          keyName = new String(sectionObject, 0, j);
        }
        index++;
        
        ArrayList<BasicDBObject> objList = new ArrayList<BasicDBObject>();
        // Bytes left for documents are the section size minus its four-byte size field, the
        // identifier and the identifier's zero terminator. For example, size 40 with identifier
        // "documents" (9 bytes) leaves 26.
        int bytesToRead = sectionSize - 4 - j - 1;
        int objectSize;
        while(bytesToRead > 0){
          
          objectSize = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
          
          fields = null;
          sectionObject = new byte[objectSize+1];
          j=0;
          
          // in MODE 1 the decoded buffer starts with the eye-catcher byte
          if(Listener.MODE == 1){
            sectionObject[0] = EYECATCHER;
            j=1;
          }
          
          //need to copy the binary object
          for (size=0;size<objectSize;size++) {
            sectionObject[j++] = payload[index++];
          }

          fields = (BasicDBObject) plugin.decode(sectionObject);
          objList.add(fields);
          bytesToRead -= objectSize;
        }
        // The list is stored under the identifier, so two sequences with the same identifier leave
        // only the later list.
        bsonObject.put(keyName, objList);
        emptyObject = false;
      }
      
    }

    // check if this is a collection or system query
    if (context.getSystem()) {
      if (th.isDebugEnabled()) {
        th.debug("Message - System\n" + bsonObject.toString() + "\n");
      }

      if (context.getIndexes())
       plugin.queryIndex(context, bsonObject);
     else if (context.getFunctions()) {
       plugin.queryFunctions(context, bsonObject);
     } else {
       plugin.queryNameSpace(context, bsonObject);
     }
    } else {
      if (th.isDebugEnabled()) {
        th.debug("Message - Collection\n" + bsonObject.toString() + "\n");
      }

      plugin.query(context, bsonObject, null);
    }
  }
  
  public void writer(MongoResponse response, OutputStream out) throws IOException {  
    BasicBSONEncoder encoder = BSONEncodeDecode.getEncoder();
    int j = 0;
    BSONObject returnBSON = null;
    int count = (null != response.mongoObjects) ? response.mongoObjects.size() : 0;
    int length = 0;
    byte[][] data = new byte[count][];

    for (j = 0; j < count; j++) {
      // Each document is taken off response.mongoObjects with remove as it is encoded.
      returnBSON = response.mongoObjects.remove();

      data[j] = encoder.encode(returnBSON);
      // Each section costs its encoded size plus one kind byte. For example, documents of 22 and
      // 30 bytes give a length of 54.
      length += data[j].length + 1; // +1 for the section kind byte
    }

    // prepare the msg header
    ByteBuffer outBuffer = ByteBuffer.allocate(20);
    outBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // The total adds the 20 header bytes, which are 16 for the standard header and 4 for the flag
    // word, so the example sends 74.
    outBuffer.putInt(length + 20);
    outBuffer.putInt(response.mongoHeader[1]);
    outBuffer.putInt(response.mongoHeader[1]);
    outBuffer.putInt(Listener.OP_MSG);
    outBuffer.putInt(0);
    byte kind[] = new byte[1];
    kind[0] = 0;

    out.write(outBuffer.array(), 0, 20);
    // Each document is written as a kind 0 byte followed by its BSON bytes. With no documents,
    // only the header is sent.
    for (j = 0; j < count; j++) {
      out.write(kind, 0, 1);
      out.write(data[j], 0, data[j].length);
    }
  }
}
