/*
 * Parses the body of a get-more request and passes the cursor fetch to the request's plugin. The
 * payload is read as little-endian fields in a fixed order: a four-byte reserved word, a
 * zero-terminated collection name, a four-byte numberToReturn and an eight-byte cursor id. The
 * name and count are stored on the RequestContext before getMoreCursorResults is called with the
 * cursor id.
 */
package com.ibm.nosql.driver;

import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

import java.io.UnsupportedEncodingException;

public class opGetMore {

  private static final String  CLASS_NAME = opGetMore.class.getName();
  private static       TraceHelper th = null;

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }


  public static void getMore(RequestContext context, byte[] payload, int msglen) {

     // zero is a reserved field, expected to be zero
     int zero = ((payload[3] & 0XFF) << 24) | ((payload[2] & 0XFF) << 16) | ((payload[1] & 0XFF) << 8) | ((payload[0] & 0XFF));
     // A nonzero reserved word only logs a warning, and parsing continues.
     if (zero != 0) {
       // Log warning
       th.warning("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "opGetMOre");
     }

     // read the full collection name
     int index;
     byte[] name = new byte[msglen];
     // Copies the name bytes from offset 4 up to the terminating zero byte. Afterwards index
     // points at that zero byte, so index - 4 is the name length.
     for (index = 4; payload[index] != 0; index++) {
       name[index - 4] = payload[index];
     }
     String fullName = "";
    try {
      fullName = new String(name, 0, index - 4, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      //using default encoding
      th.warning("NOSQL_WARNMSG_BAD_UTF8_ENCODING", uee.getMessage());
      fullName = new String(name, 0, index - 4);
    }
    // Steps past the terminator so index points at numberToReturn. For example, the name "db.c"
    // occupies offsets 4 to 7, which leaves index at 8 and then moves it to 9.
    index++;
    context.setFullName(fullName);
    // read numberToReturn
    int numberToReturn = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
    index += 4;
    // read the cursor id
    long cursorID = ((payload[index + 7] & 0XFFL) << 56) | ((payload[index + 6] & 0XFFL) << 48) | ((payload[index + 5] & 0XFFL) << 40) | ((payload[index + 4] & 0XFFL) << 32)
        | ((payload[index + 3] & 0XFFL) << 24) | ((payload[index + 2] & 0XFFL) << 16) | ((payload[index + 1] & 0XFFL) << 8) | ((payload[index + 0] & 0XFFL));
    context.setNumberToReturn(numberToReturn);

    // Display the query header fields
    if (th.isDebugEnabled()) {
      th.debug("\n--- Query Header ---"
               + "\nZero: " + zero + "\n" + context.toString() + "\n"
               + "numberToReturn: " + numberToReturn + "\n"
               + "CursorID: " + cursorID + "\n");
    }


    // The cursor id goes to the plugin as an argument. Only the name and numberToReturn were set
    // on the context.
    context.getPlugin().getMoreCursorResults(context, cursorID);

  }

}
