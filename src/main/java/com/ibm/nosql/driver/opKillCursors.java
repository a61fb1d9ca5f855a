/*
 * Parses a kill-cursors request and asks the request's plugin to close each listed cursor. The
 * payload holds a four-byte reserved word, a little-endian four-byte count at offset 4, and then
 * that many eight-byte little-endian cursor ids starting at offset 8. Each id is passed to
 * killCursors as soon as it is read.
 */
package com.ibm.nosql.driver;

import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

public class opKillCursors {
  private static final String  CLASS_NAME = opKillCursors.class.getName();
  private static       TraceHelper th = null;

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }

  public static void killCursors(RequestContext context, byte[] payload, int msglen) {

    int numberOfCursorsToKill;
    long cursorID;
    // zero is a reserved field, expected to be zero
    int zero = ((payload[3] & 0XFF) << 24) | ((payload[2] & 0XFF) << 16) | ((payload[1] & 0XFF) << 8) | ((payload[0] & 0XFF));

    // Nonzero reserved bytes are only logged, and the request is still processed.
    if (zero != 0) {
      // Log a warning
      th.warning("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "opKillCursors");
    }
    int index = 4;
    // read numberOfCursorsToKill
    numberOfCursorsToKill = ((payload[index + 3] & 0XFF) << 24) | ((payload[index + 2] & 0XFF) << 16) | ((payload[index + 1] & 0XFF) << 8) | ((payload[index + 0] & 0XFF));
    index += 4;

    if (th.isDebugEnabled()) {
      th.debug("--- Kill Cursors Header ---"
               + "\nZero: " + zero + "\n"
               + "Number of Cursors IDS: " + numberOfCursorsToKill + "\n");
    }
    MongoPlugin plugin = context.getPlugin();

    // A count of zero or less skips the loop, so no plugin call is made. Cursor i is read at
    // offset 8 + 8*i; for example, the third id (i = 2) sits at bytes 24 to 31.
    for (int i = 0; i < numberOfCursorsToKill; i++) {
      cursorID = ((payload[index + 7] & 0XFFL) << 56) | ((payload[index + 6] & 0XFFL) << 48) | ((payload[index + 5] & 0XFFL) << 40) | ((payload[index + 4] & 0XFFL) << 32)
          | ((payload[index + 3] & 0XFFL) << 24) | ((payload[index + 2] & 0XFFL) << 16) | ((payload[index + 1] & 0XFFL) << 8) | ((payload[index + 0] & 0XFFL));
      index += 8;
      if (th.isDebugEnabled()) {
        th.debug("Cursor #: " + i + "-> CursorID: " + cursorID);
      }
      plugin.killCursors(cursorID);

    }
  }
}
