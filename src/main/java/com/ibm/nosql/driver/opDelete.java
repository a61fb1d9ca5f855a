package com.ibm.nosql.driver;

import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

public class opDelete {
  private static final String  CLASS_NAME = opDelete.class.getName();
  private static       TraceHelper th = null;

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }

  /**
   * OP_DELETE: zero, the full collection name, flags (SingleRemove 1) and the selector, handed to
   * the plugin as { q: selector, limit: 1 or 0 }; a delete on db.system.users hands the selector
   * itself, which names the user.
   */
  public static void delete(RequestContext context, byte[] payload, int msglen) {

    int zero = WireFields.readInt(payload, 0);
    if (zero != 0) {
      th.warning("NOSQL_WARNMSG_WIRE_LISTENER_PAYLOAD_VERIFICATION", "opDelete");
    }
    int index = WireFields.readFullName(context, payload);
    int Flags = WireFields.readInt(payload, index);
    context.setFlags(Flags);
    index += 4;

    MongoPlugin plugin = context.getPlugin();
    Object selector = plugin.decode(WireFields.readDocument(payload, index));
    context.setDocumentSize(WireFields.readInt(payload, index));

    if (th.isDebugEnabled()) {
      th.debug("--- Delete Header ---\n" + context.toString() + "\n");
    }
    if (!context.isSystemUserCollection()) {
      BasicDBObject delete = new BasicDBObject("q", selector);
      delete.put("limit", Flags & 1);
      selector = delete;
      context.setDocumentSize(delete.toBSON().length - 1);
    }
    plugin.delete(context, selector);
  }
}
