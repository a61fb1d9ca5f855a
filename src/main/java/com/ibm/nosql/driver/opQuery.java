package com.ibm.nosql.driver;

import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.socket.Listener;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

import java.io.UnsupportedEncodingException;

public class opQuery {
 private static final String  CLASS_NAME = opQuery.class.getName();
 private static       TraceHelper th = null;
 private static       byte EYECATCHER = 3;
 
 // Register this trace component
 static {
   th = new TraceHelper();
   th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
 }

 
  public static void query(RequestContext context, byte[] payload, int msglen) {

    String fullName = "";
    // read the FlagsBit value
    int flags = ((payload[3] & 0XFF) << 24) | ((payload[2] & 0XFF) << 16) | ((payload[1] & 0XFF) << 8) | ((payload[0] & 0XFF));

    // read the full collection name
    int index = 4;
    byte[] name = new byte[msglen];
    for (; payload[index] != 0; index++) {
      name[index - 4] = payload[index];
    }
    try {
      fullName = new String(name, 0, index - 4, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      //using default encoding
      th.warning("NOSQL_WARNMSG_BAD_UTF8_ENCODING", uee.getMessage());
      fullName = new String(name, 0, index - 4);
    }
    
    index++;
    context.setFullName(fullName);
    context.setFlags(flags);
    
    // read numberToSkip
    int numberToSkip = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
    index += 4;
    // read numberToReturn
    int numberToReturn = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
    index += 4;
    // read the query object size
    int queryObjectSize = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));




    context.setNumberToSkip(numberToSkip);
    context.setNumberToReturn(numberToReturn);
    context.setDocumentSize(queryObjectSize);
    
    // Display the query header fields
    if (th.isDebugEnabled()) {
      th.debug("--- Query Header ---\n" + context.toString() + "\n");
    }
    MongoPlugin plugin = context.getPlugin();
    
    byte[] queryObject = new byte[queryObjectSize+1];
    int j = 0;
    // in MODE 1 the decoded buffer starts with the eye-catcher byte
    if(Listener.MODE ==1){
      queryObject[0] = EYECATCHER;
      j=1;
    }
    //need to copy the binary object
    for (int size = 0; size < queryObjectSize; size++) {
      queryObject[j++] = payload[index];

      index += 1;
    }
    
    //---------------------------
    //  do the bson decode
    //--------------------------
    Object bsonObject = plugin.decode(queryObject);
    Object fields = null;
    // if the msg size is greater than the offset to the query field object, then do the following
    if ((msglen-16) > index) {
      int fieldsObjectSize = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
      context.setFieldsSize(fieldsObjectSize);
      
      byte[] fieldsObject = new byte[fieldsObjectSize+1];
      
      // in MODE 1 the decoded buffer starts with the eye-catcher byte
      j=0;
      if (Listener.MODE == 1) {
        fieldsObject[0] = EYECATCHER;
        j=1;
      }
      
      //need to copy the binary object

      for (int fieldsize = 0; fieldsize < fieldsObjectSize; fieldsize++) {
        fieldsObject[j++] = payload[index];
        index += 1;
      }
      //--------------------------------
      // fields(projection) do the bson decode
      //--------------------------------
      fields = plugin.decode(fieldsObject);
    }
    // check if this is a collection or system query
    if (context.getSystem()) {
      if (th.isDebugEnabled()) {
        th.debug("Query - System\n" + bsonObject.toString() + "\n");
      }


      if (context.getIndexes()) {
        // system indexes query
        plugin.queryIndex(context, bsonObject);
      

      } 
      else if (context.getFunctions()) {
        // system functions query
        plugin.queryFunctions(context,bsonObject);

      }
      else {
        plugin.queryNameSpace(context, bsonObject);
      }

    } else {
      if (th.isDebugEnabled()) {
        th.debug("Query - Collection\n" + bsonObject.toString() + "\n");
      }
      plugin.query(context, bsonObject, fields);
    }
  }
}
