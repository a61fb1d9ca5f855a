package com.ibm.nosql.driver;

import com.ibm.nosql.plugins.MongoPlugin;
import com.ibm.nosql.utils.RequestContext;
import com.ibm.nosql.utils.TraceHelper;

public class opInsert {
  private static final String  CLASS_NAME = opInsert.class.getName();
  private static       TraceHelper th = null;

  // Register this trace component
  static {
    th = new TraceHelper();
    th.register(CLASS_NAME, "NoSql", "com.ibm.nosql.log.resource.MessageBundle");
  }

  /**
   * OP_INSERT: flags, the full collection name, then documents up to the end of the message.
   * Each document goes to the plugin's insert, or to insertIndexes for db.system.indexes; with
   * the ContinueOnError flag a failed document does not stop the others.
   */
  public static void insert(RequestContext context, byte[] payload, int msglen) {

    int Flags = WireFields.readInt(payload, 0);
    int index = WireFields.readFullName(context, payload);
    context.setFlags(Flags);

    if (th.isDebugEnabled()) {
      th.debug("--- Insert Header ---\n" + context.toString() + "\n");
    }
    MongoPlugin plugin = context.getPlugin();
    boolean indexes = context.getIndexes();
    boolean cont = true;

    while (cont && (msglen - 16) > index) {
      byte[] document = WireFields.readDocument(payload, index);
      context.setDocumentSize(WireFields.readInt(payload, index));
      index += WireFields.readInt(payload, index);
      Object bsonObject = plugin.decode(document);
      if (indexes) {
        plugin.insertIndexes(context, bsonObject);
      } else {
        cont = plugin.insert(context, bsonObject, Flags & 1);
      }
    }
  }
}
