package com.ibm.nosql.driver;

import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

public class opUpdate {
  private static final String  CLASS_NAME = opUpdate.class.getName();
  private static       TraceHelper th = null;

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }

  /**
   * OP_UPDATE: zero, the full collection name, flags (Upsert 1, MultiUpdate 2), the selector and
   * the update document.
   */
  public static void update(RequestContext context, byte[] payload, int msglen) {

    int zero = WireFields.readInt(payload, 0);
    if (zero != 0) {
      th.warning("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "opUpdate");
    }
    int index = WireFields.readFullName(context, payload);
    context.setFlags(WireFields.readInt(payload, index));
    index += 4;

    MongoPlugin plugin = context.getPlugin();
    Object selector = plugin.decode(WireFields.readDocument(payload, index));
    context.setDocumentSize(WireFields.readInt(payload, index));
    index += WireFields.readInt(payload, index);
    Object update = plugin.decode(WireFields.readDocument(payload, index));

    if (th.isDebugEnabled()) {
      th.debug("--- Update Header ---\n" + context.toString() + "\n");
    }
    plugin.update(context, selector, update);
  }
}
